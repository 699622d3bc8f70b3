// Stand-in for the platform's client library: metadata object types, declared in dependency order (referenced types first), views last (the shell prints them last).
package com.taltara.service.md.rest.dto;

import com.fasterxml.jackson.annotation.JsonValue;

public enum MdObjectTypeEnum {
    DATASET("dataset", "datasets"),
    MARKER("marker", "markers"),
    MARKER_SELECTOR("markerSelector", "markerSelectors"),
    METRIC("metric", "metrics"),
    ATTRIBUTE_STYLE("attributeStyle", "attributeStyles"),
    INDICATOR("indicator", "indicators"),
    INDICATOR_DRILL("indicatorDrill", "indicatorDrills"),
    DASHBOARD("dashboard", "dashboards"),
    MAP("map", "maps"),
    EXPORT("export", "exports"),
    DATA_PERMISSION("dataPermission", "dataPermissions"),
    PROJECT_SETTINGS("projectSettings", "projectSettings"),
    VIEW("view", "views");

    private final String singular;
    private final String plural;

    MdObjectTypeEnum(String singular, String plural) {
        this.singular = singular;
        this.plural = plural;
    }

    /** The "type" value in JSON, e.g. "attributeStyle". */
    @JsonValue
    @Override
    public String toString() {
        return singular;
    }

    /** The path segment and dump folder name, e.g. "attributeStyles". */
    public String toStringPlural() {
        return plural;
    }
}
