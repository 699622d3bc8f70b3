// Stand-in for the platform's client library: values of a dataset's ref type.
package com.taltara.service.md.rest.dto.dataset;

public enum DatasetTypeEnum {
    DWH_TYPE("dwh");

    private final String value;

    DatasetTypeEnum(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
