/*
 * Implements pushProject, which uploads modified dump contents to the current project in three
 * stages, each of which a flag can skip. The stages run in a fixed order: metadata, then data,
 * then an integrity check. Modified metadata is pushed in DumpFileList group order and recorded in
 * the checksum list, and unmappable metadata files are pushed after it. Modified data files are
 * loaded one by one in full mode through a LoadCsvCommand created directly. Datasets with
 * calculated columns are moved to the end of that load. The check asks a DwhShellClient for
 * violation counts per type and prints OK or FAIL, and any exception goes to
 * ShellExceptionHandler.
 */
package com.taltara.shell.commands.dump;

import com.taltara.common.libs.aws.stepfunctions.machines.dto.DataPullRequest;
import com.taltara.common.util.UriTool;
import com.taltara.shell.DumpUtils;
import com.taltara.shell.client.AbstractShellClient;
import com.taltara.shell.client.DumpFileList;
import com.taltara.shell.client.DwhShellClient;
import com.taltara.shell.client.MdShellClient;
import com.taltara.shell.commands.project.LoadCsvCommand;
import com.taltara.shell.config.ShellContext;
import com.taltara.shell.exception.ShellExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.shell.core.CommandMarker;
import org.springframework.shell.core.annotation.CliAvailabilityIndicator;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;
import org.springframework.stereotype.Component;

@Component
public class PushProjectCommand implements CommandMarker {
    private static final Logger logger = LoggerFactory.getLogger(PushProjectCommand.class);
    /**
     * Shared shell state supplying the dump paths, the shell client, the REST client, proxy
     * settings and the current project.
     */
    private final ShellContext context;

    /**
     * Spring injects the context through this single constructor.
     */
    public PushProjectCommand(ShellContext context) {
        this.context = context;
    }

    @CliAvailabilityIndicator("pushProject")
    public boolean isCommandAvailable() {
        // The command is offered only while a dump is open.
        return context.isOpenDump();
    }

    /**
     * Giving a skip, verbose or multipart flag with no value sets it to true, and leaving it out
     * gives false; gzip is true when omitted.
     */
    @CliCommand(
            value = "pushProject",
            help = "Upload all modified files (data & metadata) to the project." +
                    "It collects all modified metadata to upload, and performs full load of CSV files."
    )
    public void pushProjectCmd(
            @CliOption(key = "skipData",
                    mandatory = false,
                    specifiedDefaultValue = "true",
                    unspecifiedDefaultValue = "false",
                    help = "Skip data push.") final boolean skipData,
            @CliOption(key = "skipMetadata",
                    mandatory = false,
                    specifiedDefaultValue = "true",
                    unspecifiedDefaultValue = "false",
                    help = "Skip metadata push.") final boolean skipMetadata,
            @CliOption(key = "skipValidate",
                    mandatory = false,
                    specifiedDefaultValue = "true",
                    unspecifiedDefaultValue = "false",
                    help = "Skip the run of validate after push") final boolean skipValidate,
            @CliOption(key = "verbose",
                    mandatory = false,
                    specifiedDefaultValue = "true",
                    unspecifiedDefaultValue = "false",
                    help = "Enables more verbose output.") final boolean verbose,
            @CliOption(key = "multipart",
                    mandatory = false,
                    specifiedDefaultValue = "true",
                    unspecifiedDefaultValue = "false",
                    help = "Enables multipart file upload (recommended for files larger than 2 GB)") final boolean multipart,
            @CliOption(key = "gzip",
                    mandatory = false,
                    unspecifiedDefaultValue = "true",
                    help = "Enables gzip compression.") final boolean gzip
    ) throws Exception {
        try {
            MDC.put("requestId", UriTool.randomId());

            // Both directories are resolved up front because pushData also reads the metadata
            // directory, even when the metadata push is skipped.
            File dataDumpDirectory = context.getDataDumpPath().toFile();
            File metadataDumpDirectory = context.getMetadataDumpPath().toFile();
            if (!skipMetadata) {
                List<File> allMetadataFiles = DumpUtils.findAllMetadataInDump(metadataDumpDirectory);
                // Built from all metadata files, not only the modified ones, so unmappable files
                // are pushed on every run that includes metadata.
                List<File> unmappableMetadataFiles = DumpUtils.filterMappableMetadataFiles(allMetadataFiles);
                List<File> modifiedMetadata = DumpUtils.findModifiedMetadataInDump(context, metadataDumpDirectory);
                List<File> modifiedMetadataToPush;
                // With MdShellClient only wrapped modified files are pushed. Any other client
                // pushes every modified file.
                if (context.getShellClient() instanceof MdShellClient) {
                    modifiedMetadataToPush = DumpUtils.filterUnwrappedMetadataFiles(modifiedMetadata);
                } else {
                    modifiedMetadataToPush = modifiedMetadata;
                }
                // The metadata stage is skipped only when both lists are empty.
                if (modifiedMetadataToPush.isEmpty() && unmappableMetadataFiles.isEmpty()) {
                    logger.error("No metadata objects were modified - nothing to push\n");
                } else {
                    pushMetadata(modifiedMetadataToPush, unmappableMetadataFiles);
                }
            }
            if (!skipData) {
                // Modified data files are taken from the data dump directory through the shell
                // context.
                List<File> modifiedData = DumpUtils.findModifiedDataInDump(context, dataDumpDirectory);
                if (!modifiedData.isEmpty()) {
                    pushData(modifiedData, verbose, multipart, gzip, metadataDumpDirectory);
                } else {
                    logger.error("No data files were modified - nothing to push\n");
                }
            }
            if (!skipValidate) {
                // A new DWH client is built for each validation, using the context's REST client
                // and proxy settings.
                DwhShellClient dwhShellClient = new DwhShellClient(context.getCanRestClient(), context.getProxyHost(), context.getProxyPort());
                // Maps each violation type to a count; an empty map means the project passed.
                Map<String, Integer> violationTypes = dwhShellClient.simpleProjectIntegrityCheck(context.getCanRestClient(), context.getCurrentProject());
                printValidationCheck(violationTypes);
            }
        } catch (Exception ex) {
            ShellExceptionHandler.handle(ex, this.context);
        }
    }

    /**
     * A non-empty map is printed through Map.toString, for example as {type=count}, followed by a
     * hint to run validate.
     */
    public void printValidationCheck(Map<String, Integer> violationTypes) {
        if (!violationTypes.isEmpty()) {
            logger.error("FAIL\n");
            logger.error("There are following DWH model/data integrity violations in the project:");
            logger.error(violationTypes + "\n");
            logger.error("Run \"validate\" command to see more details.");
        } else {
            logger.error("OK\n");
        }
    }

    protected void pushMetadata(List<File> metadataFiles, List<File> unmappableMetadataFiles) throws IOException {
        logger.error("Uploading modified metadata objects to the project...\n");
        AbstractShellClient shellClient = context.getShellClient();
        // The success message further down also prints when this list is empty but unmappable
        // files are present.
        if (!metadataFiles.isEmpty()) {
            DumpFileList fileList = new DumpFileList();
            fileList.create(metadataFiles);
            // Pushes one group at a time in DumpFileList order, so objects in earlier groups reach
            // the server before later ones.
            for (List<File> objectType : fileList.getOrder()) {
                for (File file : objectType) {
                    shellClient.pushObject(context.getCurrentProject(), file);
                    // Recorded only after pushObject returns, so a failed push leaves the file
                    // counted as modified for the next run.
                    shellClient.putMetadataChecksumListElement(context, file);
                    logger.error("Uploaded object {}", file.getName());
                }
            }
            logger.error("");
        }
        // Unmappable files are pushed without a checksum entry or log line, and the success
        // message appears only when there are none.
        if (!unmappableMetadataFiles.isEmpty()) {
            for (File errorFile : unmappableMetadataFiles) {
                shellClient.pushObject(context.getCurrentProject(), errorFile);
            }
        } else {
            logger.error("Metadata of project {} successfully updated from dump\n", context.getCurrentProject());
        }
    }

    // Data is loaded into the DWH through the LoadCsv command; a new instance of it is created here so that its
    // method can be called directly instead of through spring shell.
    protected void pushData(List<File> dataFiles, boolean verbose, boolean multipart, boolean gzip, File dumpMetadataDirectory) throws IOException {

        // Dataset names are compared with data file names without their extension, so orders.csv
        // matches the dataset orders.
        List<String> datasetsWithCalculated = DumpUtils.findDatasetsWithCalculated(dumpMetadataDirectory);
        if (!datasetsWithCalculated.isEmpty()) {
            // Reorders the caller's list in place, so it must be a mutable list.
            moveLoadingOfDatasetsWithCalculatedToLast(dataFiles, datasetsWithCalculated);
        }
        LoadCsvCommand loadCsvCommand = new LoadCsvCommand(context);
        logger.error("Asynchronous data upload started...\n");
        // Indexed loop so the verbose separator can be left out after the last file.
        for (int i = 0; i < dataFiles.size(); i++) {
            File file = dataFiles.get(i);
            String datasetName = FilenameUtils.removeExtension(file.getName());
            // The dataset name comes from the file name, so orders.csv is loaded into orders;
            // every file is loaded in full mode.
            loadCsvCommand.loadData(file.getName(), datasetName, DataPullRequest.Mode.FULL, null, verbose, multipart, gzip, null);
            // With three files and verbose on, blank lines go after the first and second loads
            // only.
            if (verbose && (i < dataFiles.size() - 1)) {
                logger.error("");
            }
        }
        logger.error("\nDWH data of project {} successfully updated from dump\n", context.getCurrentProject());
    }


    // Method gets a list of datasets which contains calculated columns, and move it's load to the end of the
    // list of datasets to push
    private void moveLoadingOfDatasetsWithCalculatedToLast(List<File> dataFilesToLoad, List<String> datasetsWithCalculated) {
        List<File> filesToMove = new ArrayList<>();
        // Removing through the iterator avoids a ConcurrentModificationException while the list is
        // being scanned.
        for (Iterator<File> iterator = dataFilesToLoad.iterator(); iterator.hasNext(); ) {
            File file = iterator.next();
            String fileNameWithoutExtension = FilenameUtils.removeExtension(file.getName());
            if (datasetsWithCalculated.contains(fileNameWithoutExtension)) {
                filesToMove.add(file);
                iterator.remove();
            }
        }
        // Relative order is kept in both parts: [a, b, c] with b calculated becomes [a, c, b].
        dataFilesToLoad.addAll(filesToMove);
    }

}
