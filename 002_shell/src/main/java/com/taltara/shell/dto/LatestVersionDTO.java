package com.taltara.shell.dto;

/**
 * The latest released Shell version and its message, from the versions document.
 */
public class LatestVersionDTO {

    private String version;
    private String message;

    public String getVersion() {
        return version;
    }

    public String getMessage() {
        return message;
    }
}
