// Stand-in for the platform's client library: an importProject job request.
package com.taltara.service.job.type;

import com.taltara.common.libs.aws.stepfunctions.machines.dto.ImportProjectRequest;

public class ImportProjectJobRequest extends JobRequest<ImportProjectRequest, ImportProjectJobRequest> {
}
