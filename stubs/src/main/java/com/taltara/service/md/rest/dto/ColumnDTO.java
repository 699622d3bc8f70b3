// Stand-in for the platform's client library: one table column of a dataset generation request.
package com.taltara.service.md.rest.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ColumnDTO {

    @JsonProperty
    private Integer index;
    @JsonProperty
    private String name;
    /** Java class name of the column values, e.g. "java.lang.Integer". */
    @JsonProperty
    private String typeClass;
    /** Name of the referenced table, when the column is a foreign key. */
    @JsonProperty
    private String foreignKey;

    public ColumnDTO withIndex(int index) {
        this.index = index;
        return this;
    }

    public ColumnDTO withName(String name) {
        this.name = name;
        return this;
    }

    public ColumnDTO withTypeClass(String typeClass) {
        this.typeClass = typeClass;
        return this;
    }

    public ColumnDTO withForeignKey(String foreignKey) {
        this.foreignKey = foreignKey;
        return this;
    }
}
