// Stand-in for the platform's client library: starts a server job and waits for it to finish.
package com.taltara.service.job.client;

import com.taltara.common.client.CanRestClient;
import com.taltara.common.client.ClientSupport;
import com.taltara.common.exception.CleverMapsException;
import com.taltara.service.job.JobDetailResponse;
import com.taltara.service.job.type.JobRequest;

import java.util.function.Supplier;

import org.springframework.web.client.HttpStatusCodeException;

public class JobClient {

    private static final long POLL_INTERVAL_MS = 200;

    private final CanRestClient canRestClient;

    public JobClient(CanRestClient canRestClient) {
        this.canRestClient = canRestClient;
    }

    /** POST /rest/jobs, then polls GET /rest/jobs/{id} every 200 ms while the job is RUNNING. */
    public JobDetailResponse executeJob(JobRequest<?, ?> request) throws InterruptedException {
        JobDetailResponse job = call(() -> canRestClient.postForObject(canRestClient.url("/jobs"), request,
                JobDetailResponse.class));
        while (job.getStatus() == JobDetailResponse.Status.RUNNING) {
            Thread.sleep(POLL_INTERVAL_MS);
            String jobId = job.getId();
            job = call(() -> canRestClient.getForObject(canRestClient.url("/jobs/{id}"), JobDetailResponse.class, jobId));
        }
        return job;
    }

    private static JobDetailResponse call(Supplier<JobDetailResponse> request) {
        try {
            return request.get();
        } catch (HttpStatusCodeException ex) {
            throw new CleverMapsException(ClientSupport.errorMessage(ex), ex.getStatusCode());
        }
    }
}
