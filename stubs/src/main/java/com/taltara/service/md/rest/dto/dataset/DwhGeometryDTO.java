// Stand-in for the platform's client library: a DWH dataset property that links to a geometry dataset ("geometry").
package com.taltara.service.md.rest.dto.dataset;

public class DwhGeometryDTO extends DwhAbstractProperty {

    /** Name of the geometry dataset. */
    private String geometry;

    public String getGeometry() {
        return geometry;
    }

    public void setGeometry(String geometry) {
        this.geometry = geometry;
    }
}
