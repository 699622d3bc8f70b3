// Stand-in for the platform's client library: content of a data-pull job (CSV from an upload, S3 or HTTPS).
package com.taltara.common.libs.aws.stepfunctions.machines.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonValue;

import java.net.URI;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DataPullRequest {

    public enum Mode {
        FULL("full"), INCREMENTAL("incremental");

        private final String value;

        Mode(String value) {
            this.value = value;
        }

        public static Mode fromValue(String value) {
            for (Mode mode : values()) {
                if (mode.value.equals(value)) {
                    return mode;
                }
            }
            throw new IllegalArgumentException("Unknown mode=" + value);
        }

        @JsonValue
        @Override
        public String toString() {
            return value;
        }
    }

    public enum Type {
        CSV("csv");

        private final String value;

        Type(String value) {
            this.value = value;
        }

        @JsonValue
        @Override
        public String toString() {
            return value;
        }
    }

    private String dataset;
    private Mode mode;
    private Type type;
    private URI upload;
    private S3Upload s3Upload;
    private HttpsUpload httpsUpload;
    private CsvOptions csvOptions;
    private Boolean skipRefreshingMaterializedViews;

    public DataPullRequest withDataset(String dataset) {
        this.dataset = dataset;
        return this;
    }

    public DataPullRequest withMode(Mode mode) {
        this.mode = mode;
        return this;
    }

    public DataPullRequest withType(Type type) {
        this.type = type;
        return this;
    }

    public DataPullRequest withUpload(URI upload) {
        this.upload = upload;
        return this;
    }

    public DataPullRequest withS3Upload(S3Upload s3Upload) {
        this.s3Upload = s3Upload;
        return this;
    }

    public DataPullRequest withHttpsUpload(HttpsUpload httpsUpload) {
        this.httpsUpload = httpsUpload;
        return this;
    }

    public DataPullRequest withCsvOptions(CsvOptions csvOptions) {
        this.csvOptions = csvOptions;
        return this;
    }

    public DataPullRequest withSkipRefreshingMaterializedViews(Boolean skipRefreshingMaterializedViews) {
        this.skipRefreshingMaterializedViews = skipRefreshingMaterializedViews;
        return this;
    }

    public URI getUpload() {
        return upload;
    }

    public S3Upload getS3Upload() {
        return s3Upload;
    }

    public HttpsUpload getHttpsUpload() {
        return httpsUpload;
    }
}
