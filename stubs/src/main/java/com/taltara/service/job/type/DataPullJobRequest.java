// Stand-in for the platform's client library: a dataPull job request.
package com.taltara.service.job.type;

import com.taltara.common.libs.aws.stepfunctions.machines.dto.DataPullRequest;

public class DataPullJobRequest extends JobRequest<DataPullRequest, DataPullJobRequest> {
}
