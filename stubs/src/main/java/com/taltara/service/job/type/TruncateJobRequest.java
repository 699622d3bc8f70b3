// Stand-in for the platform's client library: a truncate job request (no content).
package com.taltara.service.job.type;

public class TruncateJobRequest extends JobRequest<Void, TruncateJobRequest> {
}
