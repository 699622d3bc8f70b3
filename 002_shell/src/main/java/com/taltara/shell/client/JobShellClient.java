/*
 * Runs project jobs against the shell context's current project, using a JobClient built from the
 * context's REST client. It can truncate that project, or import another project into it, either
 * as a full clone or with chosen metadata types. Each public method builds a typed job request and
 * executes it. Any status other than SUCCEEDED becomes a shell exception carrying the status,
 * message and job id; success only logs. The two import paths share the request builders and one
 * failure formatter.
 */
package com.taltara.shell.client;

import com.taltara.common.libs.aws.stepfunctions.machines.dto.ImportProjectRequest;
import com.taltara.service.job.JobDetailResponse;
import com.taltara.service.job.client.JobClient;
import com.taltara.service.job.type.ImportProjectJobRequest;
import com.taltara.service.job.type.TruncateJobRequest;
import com.taltara.shell.config.ShellContext;
import com.taltara.shell.exception.CleverMapsShellException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobShellClient {
    private static final Logger logger = LoggerFactory.getLogger(JobShellClient.class);

    /**
     * An InterruptedException from the job call propagates to the caller here, while the import
     * methods wrap it instead. Any status that is not SUCCEEDED throws, not only an explicit
     * failure.
     */
    public void truncateProject(ShellContext context) throws InterruptedException {
        logger.error("Truncation of project started...\n");
        TruncateJobRequest truncateJobRequest = new TruncateJobRequest();
        truncateJobRequest.setType("truncate");
        truncateJobRequest.setProjectId(context.getCurrentProject());

        JobClient jobClient = new JobClient(context.getCanRestClient());

        JobDetailResponse jobResponse = jobClient.executeJob(truncateJobRequest);
        if (!jobResponse.getStatus().equals(JobDetailResponse.Status.SUCCEEDED)) {
            throw new CleverMapsShellException("Project truncate operation failed with status=" + jobResponse.getStatus() + "\n" + "message=" + jobResponse.getMessage() + "\n" + "job_id=" + jobResponse.getId() + "\n");
        }
        logger.error("Project was successfully truncated.\n");
    }

    /**
     * Clones with force set to true and sets no type flags, prefix, skipData or cascadeFrom, so
     * those request fields keep whatever defaults the request type has.
     */
    public void cloneProject(ShellContext context, String sourceProject) {
        ImportProjectRequest importProjectRequest = createImportProjectRequest(sourceProject, true);
        ImportProjectJobRequest importProjectJobRequest = createImportProjectJobRequest(importProjectRequest, context.getCurrentProject());
        logger.error("Starting cloning of project {}...", sourceProject);
        JobDetailResponse jobResponse = startImportProjectJob(context, importProjectJobRequest);
        if (jobResponse.getStatus().equals(JobDetailResponse.Status.SUCCEEDED)) {
            handleImportProjectResponse(sourceProject, "Cloning");
        } else {
            handleImportProjectFailedResponse(jobResponse, sourceProject, "Cloning");
        }
    }

    /**
     * Import options come straight from the caller. typesToImport is read only by the fixed keys
     * in addMetadataToImportProjectRequest, so any other key is ignored.
     */
    public void importProjectServerSide(ShellContext context, String sourceProject, Map<String, Boolean> typesToImport, String prefix, boolean force, boolean skipData, String cascadeFrom) {
        ImportProjectRequest importProjectRequest = createImportProjectRequestWithAllParams(sourceProject, typesToImport, prefix, force, skipData, cascadeFrom);
        ImportProjectJobRequest importProjectJobRequest = createImportProjectJobRequest(importProjectRequest, context.getCurrentProject());
        logger.error("Importing project {}...\n", sourceProject);
        JobDetailResponse jobResponse = startImportProjectJob(context, importProjectJobRequest);
        if (jobResponse.getStatus().equals(JobDetailResponse.Status.SUCCEEDED)) {
            handleImportProjectResponse(sourceProject, "Importing");
        } else {
            handleImportProjectFailedResponse(jobResponse, sourceProject, "Importing");
        }
    }

    private ImportProjectRequest createImportProjectRequestWithAllParams(String sourceProject, Map<String, Boolean> typesToImport, String prefix, boolean force, boolean skipData, String cascadeFrom) {
        ImportProjectRequest importProjectRequest = createImportProjectRequest(sourceProject, force);
        importProjectRequest.setCascadeFrom(cascadeFrom);
        importProjectRequest.setPrefix(prefix);
        importProjectRequest.setSkipData(skipData);
        addMetadataToImportProjectRequest(importProjectRequest, typesToImport);
        return importProjectRequest;
    }

    /**
     * Every flag falls back to false when its key is absent, so an empty map sends all types as
     * false. For example, {"datasets": true, "maps": false} turns on only datasets. The key
     * "dashboards" feeds setDashboard.
     */
    private void addMetadataToImportProjectRequest(ImportProjectRequest request, Map<String, Boolean> typesToImport) {
        request.setAttributeStyles(typesToImport.getOrDefault("attributeStyles", false));
        request.setDashboard(typesToImport.getOrDefault("dashboards", false));
        request.setDataPermissions(typesToImport.getOrDefault("dataPermissions", false));
        request.setDatasets(typesToImport.getOrDefault("datasets", false));
        request.setExports(typesToImport.getOrDefault("exports", false));
        request.setIndicators(typesToImport.getOrDefault("indicators", false));
        request.setIndicatorDrills(typesToImport.getOrDefault("indicatorDrills", false));
        request.setMaps(typesToImport.getOrDefault("maps", false));
        request.setMarkers(typesToImport.getOrDefault("markers", false));
        request.setMarkerSelectors(typesToImport.getOrDefault("markerSelectors", false));
        request.setMetrics(typesToImport.getOrDefault("metrics", false));
        request.setProjectSettings(typesToImport.getOrDefault("projectSettings", false));
        request.setViews(typesToImport.getOrDefault("views", false));
    }

    private ImportProjectRequest createImportProjectRequest(String sourceProject, boolean force) {
        return new ImportProjectRequest()
                .withSourceProjectId(sourceProject)
                .withForce(force);
    }

    /**
     * The target project goes on the job request, while the source project travels inside the
     * content. The type string "importProject" selects the job kind.
     */
    private ImportProjectJobRequest createImportProjectJobRequest(ImportProjectRequest request, String targetProject) {
        return new ImportProjectJobRequest()
                .withType("importProject")
                .withProjectId(targetProject)
                .withContent(request);
    }

    /**
     * A new JobClient is created on every call; nothing is cached between jobs.
     */
    private JobDetailResponse startImportProjectJob(ShellContext context, ImportProjectJobRequest request) {
        JobClient jobClient = new JobClient(context.getCanRestClient());

        try {
            return jobClient.executeJob(request);
        } catch (InterruptedException ex) {
            // The interrupt flag is restored before rethrowing unchecked, so callers further up
            // can still see the interruption even though the import methods do not declare
            // InterruptedException.
            Thread.currentThread().interrupt();
            throw new RuntimeException("Sleep thread interrupted.");
        }
    }

    private void handleImportProjectResponse(String sourceProject, String jobDesc) {
        logger.error(jobDesc + " of project {} was successful.", sourceProject);
    }

    /**
     * Always throws. The null-or-empty check comes first, so buildJobDetailFailedErrorResponse can
     * split the message without its own null check.
     */
    private void handleImportProjectFailedResponse(JobDetailResponse jobResponse, String sourceProject, String jobDesc) {
        if (jobResponse.getMessage() == null || jobResponse.getMessage().isEmpty()) {
            throw new CleverMapsShellException(jobDesc + " of project " + sourceProject + " failed with status=" + jobResponse.getStatus() + "\n" + "with no message, please try again or contact support.\n" + "job_id=" + jobResponse.getId());
        } else {
            throw new CleverMapsShellException(buildJobDetailFailedErrorResponse(jobResponse, sourceProject, jobDesc));
        }
    }

    /**
     * Splits the message at the first newline only. The first line becomes message=, and
     * everything after it is wrapped in SERVER LOG markers. For "Dataset missing\nat step 3\n" the
     * parts are "Dataset missing" and "at step 3\n". A message with no newline is used whole.
     * "abc\n" splits into "abc" and "", which gives an empty log block.
     */
    private String buildJobDetailFailedErrorResponse(JobDetailResponse jobResponse, String sourceProject, String jobDesc) {
        String message;
        String[] parts = jobResponse.getMessage().split("\n", 2);
        if (parts.length < 2) {
            message = jobDesc + " of project " + sourceProject + " failed with status=" + jobResponse.getStatus() + "\n" + "message=" + jobResponse.getMessage() + "\n" + "job_id=" + jobResponse.getId();
        } else {
                message = jobDesc + " of project " + sourceProject + " failed with status=" + jobResponse.getStatus() + "\n" + "message=" + parts[0] + "\n" + "job_id=" + jobResponse.getId() + "\n\n------SERVER LOG------\n" + parts[1] + "------END OF SERVER LOG------\n";
        }
        return message;
    }
}
