package com.taltara.shell.dto;

import java.util.List;

/**
 * An older Shell version and its change notes, from the versions document.
 */
public class OlderVersionDTO {

    private String version;
    private List<String> messages;

    public String getVersion() {
        return version;
    }

    public List<String> getMessages() {
        return messages;
    }
}
