// Stand-in for the platform's client library: result of a data-pull job.
package com.taltara.service.job.type;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DataPullJobResponse {

    private Long numberOfRowsLoaded;

    public Long getNumberOfRowsLoaded() {
        return numberOfRowsLoaded;
    }
}
