// Stand-in for the platform's client library: S3 source of a data-pull job.
package com.taltara.common.libs.aws.stepfunctions.machines.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class S3Upload {

    private String uri;
    private String accessKeyId;
    private String secretAccessKey;

    public S3Upload withUri(String uri) {
        this.uri = uri;
        return this;
    }

    public S3Upload withAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
        return this;
    }

    public S3Upload withSecretAccessKey(String secretAccessKey) {
        this.secretAccessKey = secretAccessKey;
        return this;
    }

    public String getUri() {
        return uri;
    }
}
