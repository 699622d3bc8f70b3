// Stand-in for the platform's client library: a property (column) of a DWH dataset; one with "foreignKey" or "geometry" maps to its subclass.
package com.taltara.service.md.rest.dto.dataset;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.LinkedHashMap;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"name", "title", "column", "type"})
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION, defaultImpl = DwhAbstractProperty.class)
@JsonSubTypes({@JsonSubTypes.Type(DwhForeignKeyDTO.class), @JsonSubTypes.Type(DwhGeometryDTO.class)})
public class DwhAbstractProperty {

    @JsonProperty
    private String name;
    @JsonProperty
    private String title;
    @JsonProperty
    private String column;
    /** Value type, e.g. "string", "integer", "decimal". */
    @JsonProperty
    private String type;
    /** Every other field of the property, kept as read. */
    private final Map<String, Object> additionalProperties = new LinkedHashMap<>();

    @JsonAnyGetter
    Map<String, Object> getAdditionalProperties() {
        return additionalProperties;
    }

    @JsonAnySetter
    void setAdditionalProperty(String name, Object value) {
        additionalProperties.put(name, value);
    }
}
