// Stand-in for the platform's client library: the ref of a dataset stored in the data warehouse (ref type "dwh").
package com.taltara.service.md.rest.dto.dataset;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;

@JsonTypeName("dwh")
@JsonPropertyOrder({"type", "subtype", "primaryKey", "geometry", "h3Geometries", "properties"})
public class DatasetDwhTypeDTO extends DatasetTypeDTO {

    /** One of {@link Subtype}'s values. */
    @JsonProperty
    private String subtype;
    @JsonProperty
    private String primaryKey;
    /** Name of the dataset holding the geometry. */
    private String geometry;
    private List<String> h3Geometries;
    private List<DwhAbstractProperty> properties;

    public String getGeometry() {
        return geometry;
    }

    public void setGeometry(String geometry) {
        this.geometry = geometry;
    }

    public List<String> getH3Geometries() {
        return h3Geometries;
    }

    public void setH3Geometries(List<String> h3Geometries) {
        this.h3Geometries = h3Geometries;
    }

    public List<DwhAbstractProperty> getProperties() {
        return properties;
    }

    public enum Subtype {
        BASIC("basic"),
        GEOMETRY_POINT("geometryPoint"),
        GEOMETRY_POLYGON("geometryPolygon");

        private final String value;

        Subtype(String value) {
            this.value = value;
        }

        /** The subtype of that value; IllegalArgumentException for any other text. */
        public static Subtype fromValue(String value) {
            for (Subtype subtype : values()) {
                if (subtype.value.equals(value)) {
                    return subtype;
                }
            }
            throw new IllegalArgumentException(value);
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
