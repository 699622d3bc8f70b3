/*
 * Shell command that uploads changed metadata files from the current dump to the connected server.
 * It works on the dump that the shared ShellContext marks as current, which the dump and open
 * commands set. The command asks FileTools for the modified files under that dump's path, then
 * pushes either all of them or only those whose name equals the file option. Each upload builds a
 * metadata client from the context's REST client and sends the file under the current project id.
 */
package com.taltara.shell.commands.metadata;

import com.taltara.common.rest.util.UriTool;
import com.taltara.service.metadata.client.MetadataDatasetClientNew;
import com.taltara.service.metadata.util.FileTools;
import com.taltara.shell.config.ShellContext;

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

/**
 * <b>Push metadata from the defined dump to the server</b>
 * <p>Specific file or all files of a particular metadata dump can be pushed at once to the current server.</p>
 *
 */
@Component
public class PushMetadataCommand implements CommandMarker {
    final static Logger logger = LoggerFactory.getLogger(PushMetadataCommand.class);

    @Value("${service.name}")
    private String serviceName;

    private ShellContext context;

    @Autowired
    public PushMetadataCommand(ShellContext context) {
        this.context = context;
    }

    /**
     * Indicate availability of the command
     */
    @CliAvailabilityIndicator({"push"})
    public boolean isCommandAvailable() {
        // Availability depends only on a current dump; the dump path and project are read from the
        // context when the command runs.
        return (context.getCurrentDump() != null);
    }

    /**
     * Command definition
     * @param file
     */
    @CliCommand(value = "push", help = "Push updated metadata files from a local directory.")
    public void pushMetadataCmd(@CliOption(key = { "file" }, mandatory = false, help = "Path to a dump directory, where all the metadata will be iterated over and updated, if changed.") final String file) {
        try {
            MDC.put("requestId", UriTool.randomId());

            File projectDump = new File(context.getDumpPath());

            // Only files that FileTools reports as modified are candidates, so a named file that
            // has not changed is reported as not found.
            List<File> filesUnderProject = FileTools.findModifiedFilesInProject(projectDump);

            boolean fileNotFound = true;

            if(file == null){
                pushAllFiles(filesUnderProject);
            } else {
                for (File newFile : filesUnderProject) {
                    // Matches by bare file name, not by path; if several modified files share the
                    // name, each one is pushed.
                    if(newFile.getName().equals(file)) {
                        pushOneFile(newFile);
                        fileNotFound = false;

                    }
                }
                // A missing file is only reported on the console; nothing is thrown and nothing is
                // uploaded.
                if(fileNotFound){
                    System.out.println("File " + file + " could not be found in dump " + context.getCurrentDump());
                    System.out.println("No files were updated on the server");
                }
            }

        } catch (Exception ex) {
            logger.error("Error message={}", ex.getMessage());
            logger.error("Execution failed. Please contact support for assistance with requestId={}", MDC.get("requestId"));

        }
    }

    /**
     * Update metadata of a particular object
     * @param file
     * @throws IOException
     */
    protected void pushOneFile(File file) throws IOException{
        logger.error("Uploading file " + file.getName() + " to the server...\n");

        // A new client is built for each call, wrapping the REST client held in the context.
        MetadataDatasetClientNew metadataClient = new MetadataDatasetClientNew(context.getCanRestClient());
        metadataClient.updateObject(file, context.getCurrentProject());

        logger.error("File " + file.getName() + " successfully uploaded from dump: " + context.getCurrentDump());
    }

    /**
     * Update metadata of all objects found in a folder
     * @param filesInProject
     * @throws IOException
     */
    protected void pushAllFiles(List<File> filesInProject) throws IOException{

        logger.error("Uploading all updated files to the server...\n");

        MetadataDatasetClientNew metadataClient = new MetadataDatasetClientNew(context.getCanRestClient());
        // Files go up in list order; an IOException stops the loop, so earlier files stay updated,
        // later ones are not sent, and the error reaches the command's catch.
        for(File file : filesInProject) {
            metadataClient.updateObject(file, context.getCurrentProject());
        }
        logger.error("Metadata of project " + context.getCurrentProject() + " successfully updated from dump: " + context.getCurrentDump());
    }
}
