/*
 * Carries one object's diff as a Jackson JsonNode tree rather than a typed class. Each with method
 * sets one field and returns the same instance, so a DiffDTO is built by chaining calls.
 */
package com.taltara.shell.dto;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * JSON Patch of one metadata object between two projects, with the operation it stands for.
 */
public class DiffDTO {

    /**
     * The three kinds of change one object's patch can stand for.
     */
    public enum Operation {
        ADD,
        MODIFY,
        DELETE
    }

    private String objectName;
    private String objectType;
    private Operation operation;
    private JsonNode diff;

    public String getObjectName() {
        return objectName;
    }

    public String getObjectType() {
        return objectType;
    }

    public JsonNode getDiff() {
        return diff;
    }

    public DiffDTO withObjectName(String objectName) {
        this.objectName = objectName;
        return this;
    }

    public DiffDTO withObjectType(String objectType) {
        this.objectType = objectType;
        return this;
    }

    public DiffDTO withOperation(Operation operation) {
        this.operation = operation;
        return this;
    }

    public DiffDTO withDiff(JsonNode diff) {
        this.diff = diff;
        return this;
    }
}
