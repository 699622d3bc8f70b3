// Stand-in for the platform's client library: result of a validate job.
package com.taltara.common.libs.aws.stepfunctions.machines.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ValidateResponse {

    private List<Violation> violations;

    public List<Violation> getViolations() {
        return violations;
    }
}
