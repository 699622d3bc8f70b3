/*
 * Pushes locally changed metadata and then DWH data from the current dump to the server, and
 * afterwards runs a project integrity check and logs its result. pushProjectCmd collects modified
 * files through FileTools and passes metadata to pushMetadata, which uploads each file and records
 * its checksum. Data files go to pushData, which loads each one through LoadCsvCommand in FULL
 * mode. All session state comes from the injected ShellContext, and the command is offered only
 * while a dump is selected; any exception is passed to ShellExceptionHandler together with the
 * context's exit-on-error flag.
 */
package com.taltara.shell.commands;

import com.taltara.common.rest.util.UriTool;
import com.taltara.service.dwh.rest.dto.DataPullRequest;
import com.taltara.shell.ExecutionType;
import com.taltara.shell.FileTools;
import com.taltara.shell.client.AbstractShellClient;
import com.taltara.shell.client.DwhShellClient;
import com.taltara.shell.client.MdShellClient;
import com.taltara.shell.config.ShellContext;
import com.taltara.shell.exception.ShellExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.shell.core.CommandMarker;
import org.springframework.shell.core.annotation.CliAvailabilityIndicator;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;
import org.springframework.stereotype.Component;

@Component
public class PushProjectCommand implements CommandMarker {

    /**
     * Progress and result messages in this command are all written at error level through this
     * logger.
     */
    static final Logger logger = LoggerFactory.getLogger(PushProjectCommand.class);

    @Value(value = "${service.name}")
    private String serviceName;

    /**
     * Shared shell session state: current project and dump, dump paths, REST clients and the
     * active shell client.
     */
    private ShellContext context;

    @Autowired
    public PushProjectCommand(ShellContext context) {
        this.context = context;
    }

    @CliAvailabilityIndicator({"pushProject"})
    public boolean isCommandAvailable() {
        // Spring Shell offers pushProject only while a current dump is set, because every step
        // reads paths and names from that dump.
        return context.getCurrentDump() != null;
    }

    /**
     * Push all dump data/metadata files that have been changed into the current project.
     * Check data integrity afterwards.
     */
    @CliCommand(value = "pushProject", help = "Push project DWH data and metadata to a server.")
    public void pushProjectCmd(
            @CliOption(key = "skipData", mandatory = false, specifiedDefaultValue = "true",
                    unspecifiedDefaultValue = "false", help = "Skip DWH data push.") boolean skipData,
            @CliOption(key = "skipMetadata", mandatory = false, specifiedDefaultValue = "true",
                    unspecifiedDefaultValue = "false", help = "Skip metadata push.") boolean skipMetadata,
            @CliOption(key = "execution", mandatory = false, unspecifiedDefaultValue = "async",
                    help = "Project data load execution type. Allowed values=[\"async\", \"sync\"]") String execution
    ) {
        try {
            // Tags the log lines of this run with a fresh request id in the logging MDC so they
            // can be correlated.
            MDC.put("requestId", UriTool.randomId());
            File dataDumpDirectory = context.getDataDumpPath().toFile();
            File metadataDumpDirectory = context.getMetadataDumpPath().toFile();
            List<File> modifiedMetadataToPush;

            // Metadata first
            if (!skipMetadata) {
                List<File> modifiedMetadata =
                        FileTools.findModifiedMetadataInDump(context, metadataDumpDirectory);
                // With an MdShellClient, only the files kept by filterUnwrappedMetadataFiles are
                // pushed; any other client type pushes every modified file.
                if (context.getShellClient() instanceof MdShellClient) {
                    modifiedMetadataToPush = FileTools.filterUnwrappedMetadataFiles(modifiedMetadata);
                } else {
                    modifiedMetadataToPush = modifiedMetadata;
                }
                // An empty list only logs a message and does not abort, so the data push and the
                // integrity check still run.
                if (modifiedMetadataToPush.size() > 0) {
                    pushMetadata(modifiedMetadataToPush);
                } else {
                    logger.error("No metadata objects were changed - nothing to push\n");
                }
            }

            // Then data
            if (!skipData) {
                List<File> modifiedData =
                        FileTools.findModifiedDataInDump(context, dataDumpDirectory);
                // The data push is skipped in the same way when no data file has changed.
                if (modifiedData.size() > 0) {
                    pushData(modifiedData, execution);
                } else {
                    logger.error("No data files were changed - nothing to push\n");
                }
            }

            // Data/model integrity check
            DwhShellClient dwhShellClient = new DwhShellClient(context.getCanRestClient());
            // The integrity check runs even when both skip flags are set or nothing was pushed;
            // its result maps violation types to integers.
            Map<String, Integer> violationTypes = dwhShellClient.checkProjectIntegrity(context.getCurrentProject());
            pushValidationCheck(violationTypes);
        } catch (Exception ex) {
            // Any failure in the push or the check ends the command here, so a metadata failure
            // also prevents the data push.
            ShellExceptionHandler.handle(ex, context.isExitOnError());
        }
    }

    // Report the result of the data integrity check
    public void pushValidationCheck(Map<String, Integer> violationTypes) {
        // An empty map prints OK; a map with one entry prints FAIL, the heading and the map's
        // toString form.
        if (violationTypes.size() > 0) {
            logger.error("FAIL\n");
            logger.error("There are following DWH model/data integrity violations in the project:");
            logger.error(violationTypes.toString() + "\n");
        } else {
            logger.error("OK\n");
        }
    }

    /**
     * Files are pushed one by one in list order, and each checksum entry is updated right after
     * its push. A failure midway leaves the earlier files recorded and the later ones unrecorded,
     * and the exception propagates to pushProjectCmd.
     */
    protected void pushMetadata(List<File> metadataFiles) throws IOException {
        logger.error("Uploading metadata objects to the server...\n");
        AbstractShellClient shellClient = context.getShellClient();
        for (File file : metadataFiles) {
            shellClient.pushObject(context.getCurrentProject(), file);
            shellClient.putMetadataChecksumListElement(context, file);
            logger.error("Uploaded object {}", file.getName());
        }
        logger.error("\nMetadata of project {} successfully updated from dump {}\n",
                context.getCurrentProject(), context.getCurrentDump());
    }

    protected void pushData(List<File> dataFiles, String execution) throws IOException {
        LoadCsvCommand loadCsvCommand = new LoadCsvCommand(context);
        DwhShellClient dwhShellClient = new DwhShellClient(context.getCanRestClient());
        // Converts the execution option string, "async" by default, into an ExecutionType that is
        // passed to every loadData call.
        ExecutionType executionType = dwhShellClient.convertExecutionType(execution);
        if (executionType.equals(ExecutionType.ASYNCHRONOUS)) {
            logger.error("Asynchronous data upload started...\n");
        } else {
            logger.error("Synchronous data upload started...\n");
        }
        for (File file : dataFiles) {
            // The dataset name is the file name without its extension, so orders.csv loads into
            // dataset orders.
            String datasetName = FilenameUtils.removeExtension(file.getName());
            loadCsvCommand.loadData(
                    file.getAbsoluteFile(), datasetName, DataPullRequest.Mode.FULL, executionType
            );
        }
        logger.error("\nDWH data of project {} successfully updated from dump {}\n",
                context.getCurrentProject(), context.getCurrentDump());
    }
}
