// Stand-in for the platform's client library: the dump wrapper of a metadata object (metadata/<types>/<name>.json).
package com.taltara.service.md.rest.dto;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.validation.constraints.NotNull;

@JsonPropertyOrder({"url", "dumpTime", "version", "content"})
public class MdObjectDumpDTO {

    /** Where the object lives on the server. */
    @NotNull
    private String url;
    /** ISO-8601 time of the dump, "yyyy-MM-dd'T'HH:mm:ss'Z'". */
    @NotNull
    private String dumpTime;
    /** The object's version (ETag) on the server when dumped. */
    @NotNull
    private String version;
    @NotNull
    private MdObjectDTO content;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDumpTime() {
        return dumpTime;
    }

    public void setDumpTime(String dumpTime) {
        this.dumpTime = dumpTime;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public MdObjectDTO getContent() {
        return content;
    }

    public void setContent(MdObjectDTO content) {
        this.content = content;
    }
}
