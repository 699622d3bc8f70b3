package com.taltara.shell.commands.metadata;

import com.taltara.common.rest.util.UriTool;
import com.taltara.service.metadata.client.MetadataDatasetClientNew;
import com.taltara.shell.config.ShellContext;

import java.io.File;
import java.io.IOException;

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
 * <b>Dump metadata to a local directory</b>
 * <p>The created dump is set as current, which enables pushing of metadata.</p>
 *
 */
@Component
public class DumpMetadataCommand implements CommandMarker {
    final static Logger logger = LoggerFactory.getLogger(DumpMetadataCommand.class);

    @Value("${service.name}")
    private String serviceName;

    private ShellContext context;

    @Autowired
    public DumpMetadataCommand(ShellContext context) {
        this.context = context;
    }

    /**
     * Indicate availability of the command
     */
    @CliAvailabilityIndicator({"dumpMetadata"})
    public boolean isCommandAvailable() {
        // The command is offered only when a server, a logged-in user and a current project are
        // all set, because the dump is always taken from the current project.
        return (context.getConnectedServer() != null && context.getLoggedUser() != null && context.getCurrentProject() !=null);
    }

    /**
     * Command definition
     * @param destinationDir
     */
    @CliCommand(value = "dumpMetadata", help = "Dump metadata files to a local directory.")
    public void dumpMetadataCmd(@CliOption(key = { "directory" }, mandatory = false, help = "Path to a dump directory, where all the metadata will be saved in a defined directory structure.") final String destinationDir){
        File directory;

        // The directory is chosen in this order: the option, then the directory remembered in the
        // context, then the working directory.
        if(destinationDir == null){
            if(context.getDumpDirectory() == null){
                directory = new File(System.getProperty("user.dir"));
                System.out.println("No directory specified, setting " + directory.toString() + " as dump directory");
            } else
                directory = new File(context.getDumpDirectory());
        } else {
            directory = new File(destinationDir);
        }

        try {
            // Each run gets a new request id in the MDC, first, so that the failure message below
            // quotes it whatever fails.
            MDC.put("requestId", UriTool.randomId());
            if (!directory.exists()) {
                // mkdirs also creates missing parent directories. A false result means the path
                // still doesn't exist, so the command stops before anything is downloaded.
                if(directory.mkdirs())
                    logger.error("Creating dump directory " + directory.toString());
                else {
                    //If created directory does not exist, the local file system probably can't handle it
                    //We should not allow to continue any longer
                    throw new IllegalArgumentException("Directory " + directory.toString() + " could not be created");
                }
            }
            // The directory is remembered before the dump runs. Later dump commands without a
            // directory option reuse it, even if this dump fails.
            context.setDumpDirectory(directory.toString());
            dumpMetadata(context.getCurrentProject(), directory.toString());
        } catch (Exception ex) {
            // Every failure ends here and is only logged, so nothing is thrown back to the shell.
            logger.error("Error message={}", ex.getMessage());
            logger.error("Execution failed. Please contact support for assistance with requestId={}", MDC.get("requestId"));

        }
    }

    /**
     * Backup metadata of a defined project to a local directory, along with the dump timestamp and important server-related info
     * @param projectId
     * @param destinationDir
     * @throws IOException
     */
    protected void dumpMetadata(String projectId, String destinationDir) throws IOException{
        MetadataDatasetClientNew metadataClient = new MetadataDatasetClientNew(context.getCanRestClient());

        logger.error("Metadata dump started...\n");

        String dumpDate = metadataClient.dumpMetadataLocal(projectId, destinationDir);
        // The returned timestamp names the dump folder. Storing it as the current dump is what
        // makes the push command available.
        context.setCurrentDump(dumpDate);
        // Example: destinationDir/projectId/2016-02-08_10-36-19.
        String dumpPath = destinationDir + File.separator + projectId + File.separator + dumpDate;

        metadataClient.dumpMetadataDumpFile(dumpPath, context.getCurrentDump(), context.getConnectedServer(), context.getCurrentProject(), context.getLoggedUser());

        logger.error("Project metadata successfully dumped to: " + context.getDumpPath());
        logger.error("Dump " + context.getCurrentDump() + " opened and set as current");
    }
}
