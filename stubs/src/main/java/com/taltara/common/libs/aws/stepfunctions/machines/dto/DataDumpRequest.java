// Stand-in for the platform's client library: content of a data-dump job.
package com.taltara.common.libs.aws.stepfunctions.machines.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DataDumpRequest {

    private String dataset;

    public DataDumpRequest withDataset(String dataset) {
        this.dataset = dataset;
        return this;
    }
}
