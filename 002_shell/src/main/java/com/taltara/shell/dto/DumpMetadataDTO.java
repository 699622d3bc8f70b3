/*
 * Plain bean with a getter and setter for each field of the dump's metadata file. It holds no
 * logic, so checksum comparison and time parsing are left to its callers. Fields never set stay
 * null.
 */
package com.taltara.shell.dto;

import java.util.Map;

/**
 * Content of a dump's dumpMetadata.json: where and when the dump was made, and the MD5 checksum
 * of each dumped metadata and data file, keyed by file name.
 */
public class DumpMetadataDTO {

    private String server;
    private String projectId;
    private String projectTitle;
    /**
     * Kept as a string, so its format is whatever the writer put into the file.
     */
    private String dumpTime;
    private String user;
    /**
     * Maps each metadata file name to its checksum. Like dataContent, the map is stored as given.
     */
    private Map<String, String> metadataContent;
    private Map<String, String> dataContent;

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getProjectTitle() {
        return projectTitle;
    }

    public void setProjectTitle(String projectTitle) {
        this.projectTitle = projectTitle;
    }

    public String getDumpTime() {
        return dumpTime;
    }

    public void setDumpTime(String dumpTime) {
        this.dumpTime = dumpTime;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public Map<String, String> getMetadataContent() {
        return metadataContent;
    }

    public void setMetadataContent(Map<String, String> metadataContent) {
        this.metadataContent = metadataContent;
    }

    public Map<String, String> getDataContent() {
        return dataContent;
    }

    public void setDataContent(Map<String, String> dataContent) {
        this.dataContent = dataContent;
    }
}
