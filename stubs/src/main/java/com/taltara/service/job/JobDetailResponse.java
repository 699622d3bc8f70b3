// Stand-in for the platform's client library: state of a server job, with its result once finished.
package com.taltara.service.job;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JobDetailResponse {

    public enum Status {
        RUNNING, SUCCEEDED, FAILED
    }

    private String id;
    private Status status;
    private String message;
    private Map<String, Object> result;

    public String getId() {
        return id;
    }

    public Status getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Map<String, Object> getResult() {
        return result;
    }
}
