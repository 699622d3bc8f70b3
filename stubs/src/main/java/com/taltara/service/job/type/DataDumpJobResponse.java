// Stand-in for the platform's client library: result of a data-dump job (link to the dumped CSV).
package com.taltara.service.job.type;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import org.springframework.hateoas.Link;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DataDumpJobResponse {

    private String dataset;
    private Long numberOfRows;
    private List<Link> links;

    public String getDataset() {
        return dataset;
    }

    public Long getNumberOfRows() {
        return numberOfRows;
    }

    public List<Link> getLinks() {
        return links;
    }
}
