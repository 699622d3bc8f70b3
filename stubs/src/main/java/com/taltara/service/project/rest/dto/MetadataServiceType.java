// Stand-in for the platform's client library: the metadata service of a project, named by its key in ProjectServices.
package com.taltara.service.project.rest.dto;

public enum MetadataServiceType {
    MD("md"), METADATA("metadata");

    private final String key;

    MetadataServiceType(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key;
    }
}
