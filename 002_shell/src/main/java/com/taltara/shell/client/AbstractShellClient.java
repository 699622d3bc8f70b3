/*
 * Holds the dump bookkeeping shared by shell clients and leaves the server-specific work abstract:
 * listing, fetching, adding, pushing, removing and restoring objects and datasets. The concrete
 * methods maintain one JSON file, the one returned by ShellContext.getDumpMetadataFile().
 * createMetadataDumpFile writes that file fresh. Each later update loads the file, changes the
 * dump time or one entry of a checksum map, and saves the whole object back. Checksum maps go from
 * a file name to the MD5 of that file's contents, with metadata objects and data files kept in
 * separate maps.
 */
package com.taltara.shell.client;

import com.taltara.service.md.rest.dto.MdObjectTypeEnum;
import com.taltara.service.md.rest.dto.MdObjectsList;
import com.taltara.service.md.rest.dto.dataset.DatasetDTO;
import com.taltara.service.project.client.ProjectClient;
import com.taltara.shell.DumpUtils;
import com.taltara.shell.MdRestoreCollection;
import com.taltara.shell.config.ShellContext;
import com.taltara.shell.dto.DumpMetadataDTO;
import com.taltara.shell.exception.CleverMapsShellException;
import com.taltara.shell.exception.DumpFileWriteException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Abstract parent for shell clients.
 *
 */
public abstract class AbstractShellClient {

	public abstract MdObjectsList getObjectsList(ShellContext context) throws IOException;
	public abstract void dumpObjectsLocal(ShellContext context) throws IOException;

	/**
	 * Calls the server through ProjectClient to get the current project's title, stamps the
	 * current time in DUMP_ID_FORMAT, and overwrites any existing metadata file. Checksum maps are
	 * not carried over from an older file.
	 */
	public void createMetadataDumpFile(ShellContext shellContext) throws Exception {
		ProjectClient projectClient = new ProjectClient(shellContext.getCanRestClient());
		String projectTitle = projectClient.getProject(shellContext.getCurrentProject())
			.getTitle();
		String dumpTime = DumpUtils.DUMP_ID_FORMAT.format(new Date());

		DumpMetadataDTO dumpMetadataDTO = new DumpMetadataDTO();
		dumpMetadataDTO.setServer(shellContext.getConnectedServer());
		dumpMetadataDTO.setProjectId(shellContext.getCurrentProject());
		dumpMetadataDTO.setProjectTitle(projectTitle);
		dumpMetadataDTO.setDumpTime(dumpTime);
		dumpMetadataDTO.setUser(shellContext.getUserEmail());

		File metadataDumpFile = shellContext.getDumpMetadataFile();
		DumpUtils.saveObjectToJson(dumpMetadataDTO, metadataDumpFile.getAbsolutePath());

		// check file to avoid 'silent errors'
		if (!metadataDumpFile.exists()) {
			// The existence check turns a save that returned without producing the file into an
			// explicit DumpFileWriteException.
			throw new DumpFileWriteException("Failed to to create dumpMetadata.json file=" + metadataDumpFile.getAbsolutePath());
		}
	}

	/**
	 * Keeps every other field, including both checksum maps, and replaces only the dump time with
	 * the current time.
	 */
	public void updateDumpTimeInMetadataDumpFile(ShellContext shellContext) throws IOException {

		File metadataDumpFile = shellContext.getDumpMetadataFile();

		DumpMetadataDTO dumpMetadataDTO = DumpUtils.loadFileAsDumpMetadataFile(metadataDumpFile);

		String dumpTime = DumpUtils.DUMP_ID_FORMAT.format(new Date());
		dumpMetadataDTO.setDumpTime(dumpTime);

		DumpUtils.saveObjectToJson(dumpMetadataDTO, metadataDumpFile.getAbsolutePath());

		// check file to avoid 'silent errors'
		if (!metadataDumpFile.exists()) {
			throw new DumpFileWriteException("Failed to to create dumpMetadata.json file=" + metadataDumpFile.getAbsolutePath());
		}
	}

	/**
	 * Adds or replaces the entry keyed by the file's on-disk name with its MD5, so re-dumping the
	 * same file overwrites the old checksum. When no metadata file is set in the context, nothing
	 * is recorded.
	 */
	public void putMetadataChecksumListElement(ShellContext shellContext, File mdObjectFile) throws IOException {
		File dumpMetadataFile = shellContext.getDumpMetadataFile();
		if (dumpMetadataFile != null) {
			DumpMetadataDTO dumpMetadataDTO = DumpUtils.loadFileAsDumpMetadataFile(dumpMetadataFile);
			Map<String, String> content;
			if (dumpMetadataDTO.getMetadataContent() == null) {
				// A LinkedHashMap is created for the first entry, so entries keep the order in
				// which files were added.
				content = new LinkedHashMap<String, String>();
			}
			else {
				content = dumpMetadataDTO.getMetadataContent();
			}
			content.put(mdObjectFile.getName(), DumpUtils.calculateMD5(mdObjectFile));
			dumpMetadataDTO.setMetadataContent(content);

			DumpUtils.saveObjectToJson(dumpMetadataDTO, dumpMetadataFile.getAbsolutePath());
		}
	}

	public void removeMetadataChecksumListElement(ShellContext shellContext, File mdObjectFile) throws IOException {
		File dumpMetadataFile = shellContext.getDumpMetadataFile();
		if (dumpMetadataFile != null) {
			// The key is built with appendExtension(name, ".json") so it can match the names that
			// putMetadataChecksumListElement stored from .json object files.
			String nameWithExtension = DumpUtils.appendExtension(mdObjectFile.getName(), ".json");

			DumpMetadataDTO dumpMetadataDTO = DumpUtils.loadFileAsDumpMetadataFile(dumpMetadataFile);
			Map<String, String> content = dumpMetadataDTO.getMetadataContent();
			// When no metadata map exists there is nothing to remove, and the file is left
			// unwritten.
			if (dumpMetadataDTO.getMetadataContent() != null) {
				content.remove(nameWithExtension);
				dumpMetadataDTO.setMetadataContent(content);

				DumpUtils.saveObjectToJson(dumpMetadataDTO, dumpMetadataFile.getAbsolutePath());
			}
		}
	}

	/**
	 * Works the same way as putMetadataChecksumListElement, but for data files, recording them in
	 * dataContent instead of metadataContent.
	 */
	public void putDataChecksumListElement(ShellContext shellContext, File csvFile) throws IOException {
		File dumpMetadataFile = shellContext.getDumpMetadataFile();
		if (dumpMetadataFile != null) {
			DumpMetadataDTO dumpMetadataDTO = DumpUtils.loadFileAsDumpMetadataFile(dumpMetadataFile);
			Map<String, String> content;
			if (dumpMetadataDTO.getDataContent() == null) {
				content = new LinkedHashMap<String, String>();
			}
			else {
				content = dumpMetadataDTO.getDataContent();
			}
			content.put(csvFile.getName(), DumpUtils.calculateMD5(csvFile));
			dumpMetadataDTO.setDataContent(content);

			DumpUtils.saveObjectToJson(dumpMetadataDTO, dumpMetadataFile.getAbsolutePath());
		}
	}

	public File createMetadataSubfolder(File metadataDumpDirectory, MdObjectTypeEnum objectType) {
		// subfolder named by the plural form of the object type
		File directory = Paths.get(metadataDumpDirectory.getAbsolutePath(), objectType.toStringPlural())
			.toFile();

		// mkdirs returns false when the folder already exists, so isDirectory accepts an existing
		// folder. The result is null only when the path could not be created as a directory, for
		// example when a regular file already sits there.
		if (directory.mkdirs() || directory.isDirectory()) {
			return directory;
		}
		else {
			return null;
		}
	}

	public abstract void addObject(String objectType, File objectToAdd, boolean keepOldObjectId) throws IOException;
	public abstract void pushObject(String objectType, File objectToPush) throws IOException;
	public abstract void removeObjectByName(ShellContext shellContext, String objectType, String objectName) throws IOException;
	public abstract void removeObjectById(String objectType, String objectId, String projectId) throws IOException;
	public abstract List<DatasetDTO> loadDatasetsFromPath(File file, List<String> listOfDatasets) throws IOException;
	public abstract void saveDatasetsToPath(List<DatasetDTO> datasetsToDump, File file) throws IOException;
	public abstract File getCurrentDatasetsPath(ShellContext shellContext);

	public void mdObjectNameCheck(String objectName) {
		// name must start with a lowercase letter, followed by lowercase letters, digits, '-' or '_'
		Pattern namePattern = Pattern.compile("^[a-z][a-z0-9_-]*$");
		// matches() requires the whole name to fit the pattern: "my_view-2" passes, while
		// "MyView", "2view" or an empty name throws CleverMapsShellException.
		Matcher matcher = namePattern.matcher(objectName);
		if (!matcher.matches()) {
			throw new CleverMapsShellException("Object name=" + objectName + " does not match the regular expression="
				+ namePattern.pattern());
		}
	}

	public abstract void fetchSingleObject(ShellContext shellContext, String objectName, boolean recursive) throws IOException;
	public abstract void fetchAllObjects(ShellContext shellContext, boolean all) throws IOException;
	public abstract MdRestoreCollection restoreSingleObject(ShellContext shellContext, String objectName) throws IOException;
	public abstract MdRestoreCollection restoreAllObjects(ShellContext shellContext) throws IOException;

}
