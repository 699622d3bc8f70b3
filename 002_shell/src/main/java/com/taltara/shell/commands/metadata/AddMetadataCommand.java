/*
 * Adds the Spring Shell command "addMetadata", which uploads the metadata files a dump marks as
 * new to the current project. The shell offers the command only while ShellContext holds a current
 * dump. The command reads the dump path, REST client and project from that same context. Without
 * the file option it uploads every new file; with it, it uploads only the new files whose name
 * matches exactly. Each run puts a random requestId into the MDC, and any exception goes to
 * ShellExceptionHandler instead of leaving the command method.
 */
package com.taltara.shell.commands.metadata;

import com.taltara.common.rest.util.UriTool;
import com.taltara.service.metadata.client.MetadataDatasetClientNew;
import com.taltara.service.metadata.util.FileTools;
import com.taltara.shell.config.ShellContext;
import com.taltara.shell.exception.ShellExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.util.List;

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
public class AddMetadataCommand implements CommandMarker {

    static final Logger logger = LoggerFactory.getLogger(AddMetadataCommand.class);

    @Value("${service.name}")
    private String serviceName;

    private ShellContext context;

    @Autowired
    public AddMetadataCommand(ShellContext context) {
        this.context = context;
    }

    /**
     * Spring Shell calls this to decide whether to offer addMetadata, so the command body can
     * count on a dump already being selected in the context.
     */
    @CliAvailabilityIndicator(value = "addMetadata")
    public boolean isCommandAvailable() {
        return (context.getCurrentDump() != null);
    }

    @CliCommand(value = "addMetadata", help = "Post new metadata object from a dump directory.")
    public void addMetadataCmd(
            @CliOption(key = "file", mandatory = false,
                    help = "Path to a dump directory, where the new metadata object is located.") final String file
    ) {

        try {
            // A fresh random id goes into the MDC under requestId, so all log lines from this run
            // carry the same request id.
            MDC.put("requestId", UriTool.randomId());

            // get list of new files of the project from this dump
            File projectDump = context.getDumpPath().toFile();
            List<File> newFiles = FileTools.findNewFilesInProject(projectDump);
            // The flag starts true and is set to false only when a new file's name matches the
            // option, and the failure message depends on that.
            boolean fileNotFound = true;

            if (file == null)
                addAllNewFiles(newFiles);

            else {
                for (File newFile : newFiles) {
                    // Only the bare file name is compared, not the path, so if several new files
                    // share that name, each of them is uploaded.
                    if (newFile.getName().equals(file)) {
                        addOneNewFile(newFile);
                        fileNotFound = false;
                    }
                }
                // This message is printed only in single-file mode; in all-files mode an empty
                // list of new files uploads nothing and prints nothing.
                if (fileNotFound) {
                    System.out.println("File " + file + " could not be found in dump " + context.getCurrentDump());
                    System.out.println("No new files were uploaded to the server");
                }
            }
        } catch (Exception ex) {
            ShellExceptionHandler.handle(ex);
        }
    }

    protected void addOneNewFile(File file) throws IOException {
        logger.error("Adding new file {} to the server...\n", file.getName());
        // use MetadataClient to upload the file
        MetadataDatasetClientNew metadataClient = new MetadataDatasetClientNew(context.getCanRestClient());
        metadataClient.addObject(file, context.getCurrentProject());
        logger.error("File {} successfully uploaded to project: {}", file.getName(), context.getCurrentProject());
    }

    protected void addAllNewFiles(List<File> newFiles) throws IOException {
        logger.error("Adding all new files to the server...\n");
        // use MetadataClient to upload the files
        MetadataDatasetClientNew metadataClient = new MetadataDatasetClientNew(context.getCanRestClient());
        // Files are uploaded in list order, and an IOException stops the loop, so the files before
        // the failing one have already been sent and the rest are skipped.
        for (File file : newFiles) {
            metadataClient.addObject(file, context.getCurrentProject());
            logger.error("File {} successfully uploaded to project: {}", file.getName(), context.getCurrentProject());
        }
    }
}
