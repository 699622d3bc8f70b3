// Stand-in for the platform's client library: a DWH dataset property that references another dataset ("foreignKey").
package com.taltara.service.md.rest.dto.dataset;

public class DwhForeignKeyDTO extends DwhAbstractProperty {

    /** Name of the referenced dataset. */
    private String foreignKey;

    public String getForeignKey() {
        return foreignKey;
    }

    public void setForeignKey(String foreignKey) {
        this.foreignKey = foreignKey;
    }
}
