/*
 * Uploads a local dump back to the server: modified metadata files first, then modified CSV data
 * files, then a model integrity check whose violations are logged grouped by type. The push
 * command reads the dump path and dump id from ShellContext and turns the id back into the Date it
 * was formatted from, which FileTools uses to select files from the dump. Every failure goes to
 * ShellExceptionHandler, so an error while pushing metadata means the data is not pushed.
 */
package com.taltara.shell.commands;

import com.taltara.common.rest.util.UriTool;
import com.taltara.service.dwh.client.DwhClient;
import com.taltara.service.dwh.rest.dto.DataPullRequest;
import com.taltara.service.dwh.rest.dto.DwhValidateResponse;
import com.taltara.service.dwh.rest.dto.DwhValidateViolation;
import com.taltara.service.metadata.client.MetadataDatasetClientNew;
import com.taltara.service.metadata.util.FileTools;
import com.taltara.shell.config.ShellContext;
import com.taltara.shell.exception.ShellExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
public class PushCommand implements CommandMarker {

    final static Logger logger = LoggerFactory.getLogger(PushCommand.class);

    @Value("${service.name}")
    private String serviceName;

    private ShellContext context;

    @Autowired
    public PushCommand(ShellContext context) {
        this.context = context;
    }

    @CliAvailabilityIndicator("push")
    public boolean isCommandAvailable() {
        // Available only once a current dump is set in the shared context, for example after the
        // dump command has run.
        return context.getCurrentDump() != null;
    }

    @CliCommand(value = "push", help = "Push project DWH data and metadata to a server.")
    public void pushCmd(
            @CliOption(key = "skipData", mandatory = false, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Skip DWH data push.") boolean skipData,
            @CliOption(key = "skipMetadata", mandatory = false, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Skip metadata push.") boolean skipMetadata) {

        try {
            MDC.put("requestId", UriTool.randomId());

            File projectDump = context.getDumpPath().toFile();
            // Parsing with the same FileTools.DUMP_ID_FORMAT used to name the dump recovers its
            // creation time, the reference date given to the FileTools finders; a malformed id
            // throws and is caught below.
            Date dumpDate = FileTools.DUMP_ID_FORMAT.parse(context.getCurrentDump());

            //Metadata
            if (!skipMetadata) {
                List<File> modifiedMetadata = FileTools.findModifiedMetadataInDump(projectDump, dumpDate);
                pushMetadata(modifiedMetadata);
            }

            //Data
            if (!skipData) {
                List<File> modifiedData = FileTools.findModifiedDataInDump(projectDump, dumpDate);
                pushData(modifiedData);
            }

            // Check model integrity
            checkModelIntegrity();


        } catch (Exception ex) {
            ShellExceptionHandler.handle(ex);
        }
    }

    protected void pushMetadata(List<File> metadataFiles) throws IOException {
        logger.error("Uploading metadata files to the server...\n");
        MetadataDatasetClientNew metadataClient = new MetadataDatasetClientNew(this.context.getCanRestClient());

        // Files are uploaded one at a time in list order; an IOException ends the loop, and the
        // files sent before it remain updated on the server.
        for (File file : metadataFiles) {
            metadataClient.updateObject(file, this.context.getCurrentProject());
            logger.error("File {} successfully uploaded", file.getName());
        }
        logger.error("Metadata of project {} successfully updated from dump: {}\n", this.context.getCurrentProject(), this.context.getCurrentDump());
    }

    protected void pushData(List<File> dataFiles) {
        logger.error("Uploading CSV files to the server...\n");
        LoadCsvCommand loadCsvCommand = new LoadCsvCommand(this.context);

        for (File file : dataFiles) {
            // The dataset name is the file name with every ".csv" occurrence removed, e.g.
            // sales.csv gives sales; each file is loaded in FULL mode through a LoadCsvCommand
            // that shares this context.
            String datasetName = file.getName().replace(".csv", "");
            loadCsvCommand.loadCsv(this.context.getCurrentProject(), file.getAbsoluteFile(), datasetName, DataPullRequest.Mode.FULL);
        }
        logger.error("DWH data of project {} successfully updated from dump: {}\n", this.context.getCurrentProject(), this.context.getCurrentDump());
    }

    protected void checkModelIntegrity() {
        logger.error("Checking model integrity of project {}...\n", this.context.getCurrentProject());
        DwhClient dwhClient = new DwhClient(this.context.getCanRestClient());
        DwhValidateResponse validateResponse = dwhClient.validateDataIntegrity(this.context.getCurrentProject(), false, true);
        // Counts violations per type: types A, A and B give {A=2, B=1}, while an empty list leaves
        // the map empty and logs OK; HashMap ordering leaves the printed order of the types
        // unspecified.
        Map<String, Integer> violationTypes = new HashMap<>();
        Integer violationCount;

        for (DwhValidateViolation violation : validateResponse.getViolations()) {
            if (violationTypes.containsKey(violation.getViolationType())) {
                violationCount = violationTypes.get(violation.getViolationType());
                violationCount++;
                violationTypes.put(violation.getViolationType(), violationCount);
            } else {
                violationTypes.put(violation.getViolationType(), 1);
            }
        }

        if (violationTypes.size() > 0) {
            logger.error("There are following model integrity violations:");
            logger.error(violationTypes.toString());
        } else {
            logger.error("OK");
        }
    }
}
