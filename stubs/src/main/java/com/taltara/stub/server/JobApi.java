// Stand-in for the platform server: jobs. A POSTed job runs in the background and is polled by id; each job type
// is computed by the runner another API class registers for it.
package com.taltara.stub.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class JobApi {

    public interface Runner {
        /** Computes the job's result from the project id, the request's content and the caller's account. */
        JsonNode run(String projectId, JsonNode content, String accountId) throws Exception;
    }

    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "stub-job");
        thread.setDaemon(true);
        return thread;
    });

    void register(Router router, Store store) {
        router.add("POST", "/rest/jobs", ex -> {
            JsonNode request = ex.json();
            String type = request.path("type").asText();
            String projectId = request.path("projectId").asText();
            Runner runner = store.jobRunners.get(type);
            if (runner == null) {
                throw new HttpError(400, "Unknown job type=" + type);
            }
            store.role(projectId, ex.accountId());
            ObjectNode job = store.json.createObjectNode();
            String id = store.newId();
            job.put("id", id);
            job.put("type", type);
            job.put("projectId", projectId);
            job.put("status", "RUNNING");
            store.jobs.put(id, job);
            String accountId = ex.accountId();
            executor.submit(() -> {
                ObjectNode done = job.deepCopy();
                try {
                    JsonNode result = runner.run(projectId, request.path("content"), accountId);
                    done.set("result", result);
                    done.put("status", "SUCCEEDED");
                } catch (Exception failure) {
                    done.put("status", "FAILED");
                    done.put("message", String.valueOf(failure.getMessage()));
                }
                store.jobs.put(id, done);
            });
            ex.sendJson(201, job);
            return null;
        });
        router.add("GET", "/rest/jobs/([a-z0-9]+)", ex -> {
            ObjectNode job = store.jobs.get(ex.path(1));
            if (job == null) {
                throw new HttpError(404, "Job " + ex.path(1) + " not found");
            }
            return job;
        });
    }
}
