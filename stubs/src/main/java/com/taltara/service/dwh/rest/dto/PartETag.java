// Stand-in for the platform's client library: the ETag of one uploaded part of a multipart upload.
package com.taltara.service.dwh.rest.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PartETag {

    private int partNumber;
    private String eTag;

    public PartETag withPartNumber(int partNumber) {
        this.partNumber = partNumber;
        return this;
    }

    public PartETag witheTag(String eTag) {
        this.eTag = eTag;
        return this;
    }
}
