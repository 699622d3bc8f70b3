package com.taltara.shell.dto;

import java.util.List;

/**
 * The versions document read by the banner: the latest version and the older ones, newest first.
 */
public class VersionInfoDTO {

    private LatestVersionDTO latestVersion;
    private List<OlderVersionDTO> olderVersions;

    public LatestVersionDTO getLatestVersion() {
        return latestVersion;
    }

    public List<OlderVersionDTO> getOlderVersions() {
        return olderVersions;
    }
}
