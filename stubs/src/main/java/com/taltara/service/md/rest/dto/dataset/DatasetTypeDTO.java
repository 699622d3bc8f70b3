// Stand-in for the platform's client library: a dataset's "ref" (where its data lives); ref type "dwh" maps to DatasetDwhTypeDTO.
package com.taltara.service.md.rest.dto.dataset;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.LinkedHashMap;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type",
        visible = true, defaultImpl = DatasetTypeDTO.class)
@JsonSubTypes({@JsonSubTypes.Type(DatasetDwhTypeDTO.class)})
public class DatasetTypeDTO {

    private String type;
    /** Every other property of the ref, kept as read. */
    private final Map<String, Object> additionalProperties = new LinkedHashMap<>();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @JsonAnyGetter
    Map<String, Object> getAdditionalProperties() {
        return additionalProperties;
    }

    @JsonAnySetter
    void setAdditionalProperty(String name, Object value) {
        additionalProperties.put(name, value);
    }
}
