// Stand-in for the platform's client library: content of an importProject job (source, options, type flags).
package com.taltara.common.libs.aws.stepfunctions.machines.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ImportProjectRequest {

    private String sourceProjectId;
    private boolean force;
    private String prefix;
    private boolean skipData;
    private String cascadeFrom;
    private Boolean attributeStyles;
    @JsonProperty("dashboards")
    private Boolean dashboard;
    private Boolean dataPermissions;
    private Boolean datasets;
    private Boolean exports;
    private Boolean indicators;
    private Boolean indicatorDrills;
    private Boolean maps;
    private Boolean markers;
    private Boolean markerSelectors;
    private Boolean metrics;
    private Boolean projectSettings;
    private Boolean views;

    public ImportProjectRequest withSourceProjectId(String sourceProjectId) {
        this.sourceProjectId = sourceProjectId;
        return this;
    }

    public ImportProjectRequest withForce(boolean force) {
        this.force = force;
        return this;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setSkipData(boolean skipData) {
        this.skipData = skipData;
    }

    public void setCascadeFrom(String cascadeFrom) {
        this.cascadeFrom = cascadeFrom;
    }

    public void setAttributeStyles(Boolean attributeStyles) {
        this.attributeStyles = attributeStyles;
    }

    public void setDashboard(Boolean dashboard) {
        this.dashboard = dashboard;
    }

    public void setDataPermissions(Boolean dataPermissions) {
        this.dataPermissions = dataPermissions;
    }

    public void setDatasets(Boolean datasets) {
        this.datasets = datasets;
    }

    public void setExports(Boolean exports) {
        this.exports = exports;
    }

    public void setIndicators(Boolean indicators) {
        this.indicators = indicators;
    }

    public void setIndicatorDrills(Boolean indicatorDrills) {
        this.indicatorDrills = indicatorDrills;
    }

    public void setMaps(Boolean maps) {
        this.maps = maps;
    }

    public void setMarkers(Boolean markers) {
        this.markers = markers;
    }

    public void setMarkerSelectors(Boolean markerSelectors) {
        this.markerSelectors = markerSelectors;
    }

    public void setMetrics(Boolean metrics) {
        this.metrics = metrics;
    }

    public void setProjectSettings(Boolean projectSettings) {
        this.projectSettings = projectSettings;
    }

    public void setViews(Boolean views) {
        this.views = views;
    }
}
