// Stand-in for the platform's client library: HTTPS source of a data-pull job.
package com.taltara.common.libs.aws.stepfunctions.machines.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.net.URI;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class HttpsUpload {

    private URI url;

    public HttpsUpload withUrl(URI url) {
        this.url = url;
        return this;
    }

    public URI getUrl() {
        return url;
    }
}
