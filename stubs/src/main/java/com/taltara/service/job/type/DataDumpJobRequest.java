// Stand-in for the platform's client library: a dataDump job request.
package com.taltara.service.job.type;

import com.taltara.common.libs.aws.stepfunctions.machines.dto.DataDumpRequest;

public class DataDumpJobRequest extends JobRequest<DataDumpRequest, DataDumpJobRequest> {
}
