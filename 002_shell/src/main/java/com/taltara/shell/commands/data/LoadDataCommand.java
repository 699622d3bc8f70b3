/*
 * Provides the Spring Shell command "loadData", which uploads a CSV file into a dataset of the
 * current project. The command is offered only once the shared ShellContext has a server, user and
 * project. It tags log output with a request ID, parses the mode, resolves the file either as
 * given or inside the open dump's data directory, and then calls loadData. loadData sends the file
 * through a DwhClient built on the context's REST client. Any failure along the way goes to
 * ShellExceptionHandler instead of reaching the shell.
 */
package com.taltara.shell.commands.data;

import com.taltara.common.rest.util.UriTool;
import com.taltara.service.dwh.client.DwhClient;
import com.taltara.service.dwh.rest.dto.DataPullRequest;
import com.taltara.shell.config.ShellContext;
import com.taltara.shell.exception.ShellExceptionHandler;

import java.io.File;
import java.nio.file.Paths;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.shell.core.CommandMarker;
import org.springframework.shell.core.annotation.CliAvailabilityIndicator;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;
import org.springframework.stereotype.Component;

@Component
public class LoadDataCommand implements CommandMarker {
    static final Logger logger = LoggerFactory.getLogger(LoadDataCommand.class);

    @Value("${service.name}")
    private String serviceName;

    private ShellContext context;

    @Autowired
    public LoadDataCommand(ShellContext context) {
        this.context = context;
    }

    /**
     * Spring Shell hides loadData until all three context values are set. loadDataCmd relies on
     * this because it passes getCurrentProject() on without a null check.
     */
    @CliAvailabilityIndicator({"loadData"})
    public boolean isCommandAvailable() {
        return context.getConnectedServer() != null
                && context.getLoggedUser() != null
                && context.getCurrentProject() != null;
    }

    @CliCommand(value = "loadData", help = "Load data into existing TaltaRa dataset.")
    public void loadDataCmd(
            @CliOption(key = "dataset", mandatory = true,
                    help = "Name of the dataset where the data will be loaded. E.g. restaurants") final String datasetName,
            @CliOption(key = "mode", mandatory = true,
                    help = "Load data mode. Supported modes are 'full' that truncates the data in existing dataset " +
                            "and loads given data and 'incremental' for adding new rows into existing dataset.") final String stringMode,
            @CliOption(key = "file", mandatory = true,
                    help = "Path to a CSV file to be loaded. If a dump is opened and contains some CSV files, file can be " +
                            "specified by using just the filename ('restaurants.csv') instead of full path") final String pathName) {

        File csvFile = null;

        // Mode parsing, file lookup and upload errors all land in the single catch below, so the
        // shell prints them instead of aborting.
        try {
            // generate Request-ID for the duration of the command
            MDC.put("requestId", UriTool.randomId());

            // The mode is parsed before the file is resolved, so a bad mode is reported even when
            // the file is also missing.
            DataPullRequest.Mode mode = convertMode(stringMode);

            // a) full path if no dump is currently open,
            // b) a filename ('restaurants.csv') if a dump is opened and already contains the CSV files
            if (context.getCurrentDump() == null) {
                csvFile = getCsvFile(pathName);
            } else {
                // With a dump open, the argument is always joined under the dump's data directory.
                // For example, dump path /tmp/d and "restaurants.csv" give
                // /tmp/d/data/restaurants.csv.
                csvFile = getCsvFile(Paths.get(context.getDumpPath().toString(), "data", pathName).toString());
            }

            // execute command
            logger.error("Data upload started...", datasetName);
            loadData(context.getCurrentProject(), csvFile, datasetName, mode);

        } catch (Exception ex) {
            ShellExceptionHandler.handle(ex);
        }
    }

    /**
     * This method is public and skips the availability check. Each call builds a fresh client and
     * refreshes the access token right before the upload.
     */
    public void loadData(String projectId, File csvFile, String datasetName, DataPullRequest.Mode mode) {
        final DwhClient dwhClient = new DwhClient(context.getCanRestClient());
        dwhClient.loadCsvData(projectId, csvFile, datasetName, mode, context.getCanRestClient().refreshAccessToken());
        logger.error("CSV file \"{}\" was successfully loaded into dataset \"{}\"\n", csvFile.getName(), datasetName);
    }

    /**
     * The rethrow keeps the exception type but swaps the message for the list of supported values.
     * The original exception is not attached as the cause.
     */
    protected DataPullRequest.Mode convertMode(String mode) throws IllegalArgumentException {
        try {
            return DataPullRequest.Mode.fromValue(mode);
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException(
                    "Invalid 'mode' parameter value. Supported values are: " + Arrays.toString(DataPullRequest.Mode.values()));
        }
    }

    protected File getCsvFile(String pathName) throws IllegalArgumentException {
        // canRead() is false both for a missing file and for an existing file without read
        // permission. Both cases produce the same "not found" message.
        File csvFile = new FileSystemResource(pathName).getFile();

        if (!csvFile.canRead()) {
            throw new IllegalArgumentException("File specified by parameter 'file' was not found: " + pathName);
        }
        return csvFile;
    }
}
