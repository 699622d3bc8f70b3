// Stand-in for the platform's client library: one violation found by a validate job.
package com.taltara.common.libs.aws.stepfunctions.machines.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Violation {

    private String violationType;
    private String message;

    public String getViolationType() {
        return violationType;
    }

    public String getMessage() {
        return message;
    }
}
