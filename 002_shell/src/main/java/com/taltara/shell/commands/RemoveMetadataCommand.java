/*
 * Removes a named metadata object from the server and from the local dump. removeObject looks the
 * name up in the server's object list to learn the object's type. It then deletes the object
 * remotely through the shell client, deletes the matching local file and drops its checksum entry.
 * If the server does not list the object, nothing is deleted locally or remotely. The command is
 * offered only while a dump is selected, and exceptions go to ShellExceptionHandler.
 */
package com.taltara.shell.commands;

import com.taltara.common.rest.util.UriTool;
import com.taltara.service.metadata.rest.dto.FileList;
import com.taltara.shell.FileTools;
import com.taltara.shell.client.AbstractShellClient;
import com.taltara.shell.config.ShellContext;
import com.taltara.shell.exception.ShellExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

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
import org.springframework.util.FileSystemUtils;

@Component
public class RemoveMetadataCommand implements CommandMarker {

    static final Logger logger = LoggerFactory.getLogger(RemoveMetadataCommand.class);

    @Value(value = "${service.name}")
    private String serviceName;

    private ShellContext context;

    @Autowired
    public RemoveMetadataCommand(ShellContext context) {
        this.context = context;
    }

    @CliAvailabilityIndicator({"removeMetadata"})
    public boolean isCommandAvailable() {
        return context.getCurrentDump() != null;
    }

    /**
     * Remove metadata object from the server and from the local metadata dump.
     *
     * @param inputName Name of the object to be removed
     */
    @CliCommand(value = "removeMetadata", help = "Remove metadata object from the server and current dump.")
    public void removeMetadataCmd(
            @CliOption(key = "objectName", mandatory = true,
                       help = "Name of the metadata object to be removed from the server and the current dump (with or without \".json\" extension).")
            String inputName) {
        try {
            MDC.put("requestId", UriTool.randomId());
            // The request id put into the MDC above tags every log line written during the
            // removal.
            removeObject(inputName);
        } catch (Exception ex) {
            ShellExceptionHandler.handle(ex, context.isExitOnError());
        }
    }

    protected void removeObject(String objectName) throws IOException {
        logger.error("Removing object {} from project {}...\n", objectName, context.getCurrentProject());
        AbstractShellClient shellClient = context.getShellClient();
        // The server's object list is the authority here; a file that exists only in the local
        // dump is not removed.
        FileList fileList = shellClient.getObjectsList(context.getCurrentProject());
        // Stripping the extension lets "sales.json" and "sales" match the same entry; contains
        // returns the object's type, or null when it is absent.
        objectName = FilenameUtils.removeExtension(objectName);
        String objectType = fileList.contains(objectName);
        if (objectType != null) {
            // The .json extension is put back because both the remote delete and the local lookup
            // work with file names.
            objectName = FileTools.appendExtension(objectName, ".json");
            // Remote removal comes first, so if it throws, the local file and its checksum entry
            // stay untouched.
            removeObjectRemotely(shellClient, objectName, objectType);
            removeObjectLocally(objectName);
            // The checksum key is the file path built as metadata dump path, then type folder,
            // then name, for example dump/type/sales.json.
            File metadataObjectFile = Paths.get(context.getMetadataDumpPath().toString(), objectType, objectName).toFile();
            shellClient.removeMetadataChecksumListElement(context, metadataObjectFile);
        } else {
            logger.error("Object {} not found on the server", objectName);
            logger.error("No local files deleted\n", objectName);
        }
    }

    protected void removeObjectLocally(String objectName) throws IOException {
        File fileToDelete = FileTools.findMetadataInDump(context, objectName);
        if (fileToDelete.exists()) {
            // Deletes a file or a whole directory; success is judged by checking existence again
            // rather than by a return value.
            FileSystemUtils.deleteRecursively(fileToDelete);
            if (!fileToDelete.exists()) {
                logger.error("Local file {} successfully deleted\n", fileToDelete.getName());
            } else {
                logger.error("Failed to delete local file {}\n", fileToDelete.getName());
            }
        } else {
            logger.error("File {} was not found in dump {}\n", fileToDelete.getName(), context.getCurrentDump());
        }
    }

    protected void removeObjectRemotely(AbstractShellClient shellClient, String objectName, String type)
            throws IOException {
        shellClient.removeObject(context.getCurrentProject(), type, objectName);
        // Logs the object name without its .json extension.
        logger.error("Object {} successfully deleted from the server", FilenameUtils.removeExtension(objectName));
    }
}
