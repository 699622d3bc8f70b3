// Stand-in for the platform's client library: request to generate a dataset definition from a table's columns.
package com.taltara.service.md.rest.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class GenerateDatasetRequestDTO {

    private String tableName;
    @JsonProperty
    private String primaryKey;
    @JsonProperty
    private List<ColumnDTO> columns;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }

    public void setColumns(List<ColumnDTO> columns) {
        this.columns = columns;
    }
}
