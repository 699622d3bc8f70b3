// Stand-in for the platform's client library: a created single-file upload (presigned URL and self link).
package com.taltara.service.dwh.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.springframework.hateoas.Link;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DataCreateUploadResponse {

    @JsonProperty("uploadUrl")
    private String uploadUrl;
    @JsonProperty("links")
    private List<Link> links;

    /** The presigned URL, already encoded: use it as is. */
    public String getUploadUrlEncoded() {
        return uploadUrl;
    }

    public List<Link> getLinks() {
        return links;
    }
}
