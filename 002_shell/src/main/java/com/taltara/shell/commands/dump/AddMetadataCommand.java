/*
 * Implements addMetadata, which uploads metadata objects from the open dump that the project does
 * not have yet. It narrows the dump's metadata files in three steps: all of them, then the
 * unwrapped ones, then those missing from the context's checksum list, which are the "new" ones.
 * Without a name it uploads every new file, one DumpFileList group after another. With a name it
 * uploads that single file, or explains why it can't. After each successful upload the file is
 * recorded through putMetadataChecksumListElement, so a later run no longer counts it as new.
 */
package com.taltara.shell.commands.dump;

import com.taltara.common.util.UriTool;
import com.taltara.shell.DumpUtils;
import com.taltara.shell.client.AbstractShellClient;
import com.taltara.shell.client.DumpFileList;
import com.taltara.shell.config.ShellContext;
import com.taltara.shell.exception.CleverMapsShellException;
import com.taltara.shell.exception.ShellExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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
public class AddMetadataCommand implements CommandMarker {
    static final Logger logger = LoggerFactory.getLogger(AddMetadataCommand.class);

    @Value("${service.name}")
    private String serviceName;
    private final ShellContext context;

    @Autowired
    public AddMetadataCommand(ShellContext context) {
        this.context = context;
    }

    @CliAvailabilityIndicator("addMetadata")
    public boolean isCommandAvailable() {
        // The command is offered only while a dump is open in the shell context.
        return context.isOpenDump();
    }

    @CliCommand(
            value = "addMetadata",
            help = "Add new metadata object and upload it to the project. The file must be located in a currently " +
                    "opened dump, and in the correct directory." +
                    "If the --objectName parameter is not specified, addMetadata will add all new objects in the current dump."
    )
    public void addMetadataCmd(
            @CliOption(key = "objectName",
                    mandatory = false,
                    help = "Name of the object (with or without \".json\" extension).") final String inputName
    ) throws Exception {
        try {
            MDC.put("requestId", UriTool.randomId());

            File metadataDumpDirectory = context.getMetadataDumpPath().toFile();
            List<File> metadataFiles = DumpUtils.findAllMetadataInDump(metadataDumpDirectory);
            // Only unwrapped files can count as new.
            List<File> unwrappedMetadataFiles = DumpUtils.filterWrappedMetadataFiles(metadataFiles);
            // Keeps the unwrapped files that are not yet in the context's checksum list.
            List<File> newMetadataFiles = DumpUtils.filterFilesPresentInMd5List(context, unwrappedMetadataFiles);

            String objectName = inputName;
            File foundFile = null;
            // With no --objectName, every new object in the dump is uploaded.
            if (objectName == null) {
                if (!newMetadataFiles.isEmpty()) {
                    addAllFiles(newMetadataFiles);
                } else {
                    logger.error("There are no new objects to add\n");
                    logger.error("No new objects were uploaded to the project\n");
                }
            } else {
                // Gives the name a .json extension so that it can be compared with dump file
                // names; the option help accepts the name with or without it.
                objectName = DumpUtils.appendExtension(objectName, ".json");
                // Searches all metadata files, not just new ones, so an existing object can still
                // be reported as not new; if several files share the name, the last one found
                // wins.
                for (File searchedFile : metadataFiles) {
                    if (searchedFile.getName().equals(objectName)) {
                        foundFile = searchedFile;
                    }
                }
                if (foundFile == null) {
                    logger.error("Object " + FilenameUtils.removeExtension(objectName) + " not found in dump\n");
                    logger.error("No new objects were uploaded to the project\n");
                } else if (newMetadataFiles.contains(foundFile)) {
                    // Uploads the single file with the flag false and no retry passes.
                    addOneFile(foundFile);
                } else if (metadataFiles.contains(foundFile)) {
                    // Reached when the file exists in the dump but was filtered out of the new
                    // list.
                    logger.error("Object " + objectName + " was found in dump, but it's not new (it's already wrapped)\n");
                    logger.error("No new objects were uploaded to the project\n");
                }
            }
        } catch (Exception ex) {
            ShellExceptionHandler.handle(ex, context);
        }
    }

    /**
     * The upload comes before the checksum entry, so a failed upload leaves the file counted as
     * new for the next run.
     */
    protected void addOneFile(File file) throws IOException {
        logger.error("Adding new object {} to the project...", file.getName());
        AbstractShellClient shellClient = context.getShellClient();
        shellClient.addObject(context.getCurrentProject(), file, false);
        shellClient.putMetadataChecksumListElement(context, file);
        logger.error("\nObject {} successfully uploaded to project {}\n", file.getName(), context.getCurrentProject());
    }

    protected void addAllFiles(List<File> files) throws IOException {
        logger.error("Adding all new objects to the project...\n");
        DumpFileList fileList = new DumpFileList();
        fileList.create(files);
        // Stops before any upload if DumpFileList dropped or added files, since the ordered groups
        // must cover exactly the input.
        if (fileList.size() != files.size()) {
            throw new CleverMapsShellException("Failed to create DumpFileList. The input and output sizes differ (" + fileList.size() + " out of " + files.size() + ").");
        }
        // Groups are uploaded in the order getOrder returns them, and each group is finished
        // before the next one starts.
        for (int i = 0; i < fileList.getOrder().size(); i++) {
            List<File> objectType = fileList.getOrder().get(i);
            addObjects(objectType);
        }
        // Chooses the wording by count: 1 gives "1 new object has been", 3 gives "3 new objects
        // have been".
        logger.error("\n{} new {} successfully uploaded to project {}\n", files.size(), files.size() == 1 ? "object has been" : "objects have been", context.getCurrentProject());
    }

    // Tries to add every remaining object in repeated passes; objects that fail are retried in the next pass.
    // If a whole pass adds nothing, the last attempted object is added once more with the flag set to false.
    private void addObjects(List<File> objects) throws IOException {
        AbstractShellClient shellClient = context.getShellClient();
        // Holds the objects still to be added; after each success, objects is replaced by a copy
        // of it for the next pass.
        List<File> workingArray = new ArrayList<>(objects);
        File latestDatasetToAdd = null;
        while (!workingArray.isEmpty()) {
            boolean iterationSuccessful = false;
            for (File datasetFile : objects) {
                try {
                    // Remembered so that the fallback call after a fruitless pass knows which
                    // object was tried last.
                    latestDatasetToAdd = datasetFile;
                    shellClient.addObject(context.getCurrentProject(), datasetFile, true);
                    logger.error("Added object {}", datasetFile.getName());
                    shellClient.putMetadataChecksumListElement(context, datasetFile);
                    // Removed only after both the upload and the checksum entry succeeded; any
                    // exception leaves the object for the next pass.
                    workingArray.remove(datasetFile);
                    objects = new ArrayList<>(workingArray);
                    iterationSuccessful = true;
                } catch (Exception e) {

                }
            }
            if (!iterationSuccessful) {
                // Sits outside any try, so an exception here leaves addObjects and ends the
                // command through the outer handler.
                shellClient.addObject(context.getCurrentProject(), latestDatasetToAdd, false);
            }
        }
    }
}
