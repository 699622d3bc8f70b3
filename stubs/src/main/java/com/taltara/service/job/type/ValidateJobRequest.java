// Stand-in for the platform's client library: a validate job request.
package com.taltara.service.job.type;

import com.taltara.common.libs.aws.stepfunctions.machines.dto.ValidateRequest;

public class ValidateJobRequest extends JobRequest<ValidateRequest, ValidateJobRequest> {
}
