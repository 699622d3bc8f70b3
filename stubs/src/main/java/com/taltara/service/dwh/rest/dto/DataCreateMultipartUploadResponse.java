// Stand-in for the platform's client library: a created multipart upload (one presigned URL per part, self link).
package com.taltara.service.dwh.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.springframework.hateoas.Link;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DataCreateMultipartUploadResponse {

    @JsonProperty("id")
    private String id;
    @JsonProperty("uploadId")
    private String uploadId;
    @JsonProperty("uploadUrls")
    private List<String> uploadUrls;
    @JsonProperty("links")
    private List<Link> links;

    public String getId() {
        return id;
    }

    public String getUploadId() {
        return uploadId;
    }

    /** The presigned part URLs in part order, already encoded: use them as they are. */
    public List<String> getUploadUrlsEncoded() {
        return uploadUrls;
    }

    public List<Link> getLinks() {
        return links;
    }
}
