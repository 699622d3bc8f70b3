// Stand-in for the platform's client library: a metadata object as the md service sends it; objects of type "dataset" map to DatasetDTO.
package com.taltara.service.md.rest.dto;

import com.taltara.service.md.rest.dto.dataset.DatasetDTO;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.LinkedHashMap;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"id", "name", "type", "title", "description", "origin", "accessInfo", "content", "version"})
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type",
        visible = true, defaultImpl = MdObjectDTO.class)
@JsonSubTypes({@JsonSubTypes.Type(value = DatasetDTO.class, name = "dataset")})
public class MdObjectDTO {

    private String id;
    private String name;
    private MdObjectTypeEnum type;
    private String title;
    private String description;
    private String origin;
    private Object accessInfo;
    private Object content;
    private Long version;
    /** Every other property of the object (e.g. "links"), kept in the order read. */
    private Map<String, Object> additionalProperties = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public MdObjectTypeEnum getType() {
        return type;
    }

    public void setType(MdObjectTypeEnum type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public Object getAccessInfo() {
        return accessInfo;
    }

    public void setAccessInfo(Object accessInfo) {
        this.accessInfo = accessInfo;
    }

    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return additionalProperties;
    }

    public void setAdditionalProperties(Map<String, Object> additionalProperties) {
        this.additionalProperties = additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        additionalProperties.put(name, value);
    }
}
