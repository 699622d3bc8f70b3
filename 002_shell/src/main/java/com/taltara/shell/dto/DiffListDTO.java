/*
 * Groups DiffDTO entries into added, modified and deleted lists. The chaining with methods store
 * each list as passed and return this. Any list never set stays null.
 */
package com.taltara.shell.dto;

import java.util.List;

/**
 * Diffs of added, modified and deleted metadata objects between two projects.
 */
public class DiffListDTO {

    private List<DiffDTO> added;
    private List<DiffDTO> modified;
    private List<DiffDTO> deleted;

    public List<DiffDTO> getAdded() {
        return added;
    }

    public List<DiffDTO> getModified() {
        return modified;
    }

    public List<DiffDTO> getDeleted() {
        return deleted;
    }

    public DiffListDTO withAdded(List<DiffDTO> added) {
        this.added = added;
        return this;
    }

    public DiffListDTO withModified(List<DiffDTO> modified) {
        this.modified = modified;
        return this;
    }

    public DiffListDTO withDeleted(List<DiffDTO> deleted) {
        this.deleted = deleted;
        return this;
    }
}
