package com.taltara.shell;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper object including 3 different collections - list of objects that should be added, objects that should be overwritten and objects that
 * should be deleted. This object is result of restore operation of md objects
 *
 */
public class MdRestoreCollection {
	/**
	 * Additions and restores are kept as files, deletions only as object names. Each list keeps
	 * insertion order and accepts duplicates.
	 */
	private final List<File> mdObjectsToAdd;
	private final List<File> mdObjectsToRestore;
	private final List<String> mdObjectsToDelete;

	public MdRestoreCollection() {
		mdObjectsToAdd = new ArrayList<>();
		mdObjectsToRestore = new ArrayList<>();
		mdObjectsToDelete = new ArrayList<>();
	}

	/**
	 * The getters return the live lists, so callers' changes alter this collection.
	 */
	public List<File> getMdObjectsToAdd() {
		return mdObjectsToAdd;
	}

	public List<File> getMdObjectsToRestore() {
		return mdObjectsToRestore;
	}

	public List<String> getMdObjectsToDelete() {
		return mdObjectsToDelete;
	}

	public void addMdObjectToAdd(File mdObject) {
		mdObjectsToAdd.add(mdObject);
	}

	public void addMdObjectToRestore(File mdObject) {
		mdObjectsToRestore.add(mdObject);
	}

	public void addMdObjectToDelete(String mdObjectName) {
		mdObjectsToDelete.add(mdObjectName);
	}

	/**
	 * Each of the has* methods is true once at least one entry of its kind has been added.
	 */
	public boolean hasMdObjectsToAdd() {
		return !mdObjectsToAdd.isEmpty();
	}

	public boolean hasMdObjectsToRestore() {
		return !mdObjectsToRestore.isEmpty();
	}

	public boolean hasMdObjectsToDelete() {
		return !mdObjectsToDelete.isEmpty();
	}

}
