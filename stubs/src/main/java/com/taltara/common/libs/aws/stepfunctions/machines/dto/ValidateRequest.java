// Stand-in for the platform's client library: content of a validate job; a null validator is skipped.
package com.taltara.common.libs.aws.stepfunctions.machines.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ValidateRequest {

    private ModelValidator modelValidator;
    private DataValidator dataValidator;

    public void setModelValidator(ModelValidator modelValidator) {
        this.modelValidator = modelValidator;
    }

    public void setDataValidator(DataValidator dataValidator) {
        this.dataValidator = dataValidator;
    }
}
