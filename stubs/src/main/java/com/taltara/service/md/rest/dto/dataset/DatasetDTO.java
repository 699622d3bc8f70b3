// Stand-in for the platform's client library: a metadata object of type "dataset", with its properties and its ref (storage).
package com.taltara.service.md.rest.dto.dataset;

import com.taltara.service.md.rest.dto.MdObjectDTO;
import com.taltara.service.metadata.rest.dto.dataset.IDatasetDTO;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonPropertyOrder({"id", "name", "type", "title", "description", "origin", "properties", "ref", "accessInfo", "content",
        "version"})
// read as a DatasetDTO also when the file lacks "type"
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type",
        visible = true, defaultImpl = DatasetDTO.class)
public class DatasetDTO extends MdObjectDTO implements IDatasetDTO {

    private Object properties;
    private DatasetTypeDTO ref;

    public Object getProperties() {
        return properties;
    }

    public void setProperties(Object properties) {
        this.properties = properties;
    }

    public DatasetTypeDTO getRef() {
        return ref;
    }

    public void setRef(DatasetTypeDTO ref) {
        this.ref = ref;
    }
}
