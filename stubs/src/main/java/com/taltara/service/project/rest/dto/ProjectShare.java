// Stand-in for the platform's client library: how a project is shared.
package com.taltara.service.project.rest.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum ProjectShare {
    PRIVATE("private"), DEMO("demo"), DIMENSION("dimension"), TEMPLATE("template");

    private final String value;

    ProjectShare(String value) {
        this.value = value;
    }

    @JsonCreator
    public static ProjectShare fromValue(String value) {
        for (ProjectShare share : values()) {
            if (share.value.equals(value)) {
                return share;
            }
        }
        throw new IllegalArgumentException("Unknown project share=" + value);
    }

    @JsonValue
    @Override
    public String toString() {
        return value;
    }
}
