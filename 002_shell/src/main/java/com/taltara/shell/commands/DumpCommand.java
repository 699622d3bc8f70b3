/*
 * Copies the current project's DWH data and metadata from the connected server into a local
 * directory tree and records the result as the session's current dump. The dump command delegates
 * to dump(), which creates the directories in a fixed order before calling any client: shell
 * directory, then shell/project/dumpId, then its data and metadata subdirectories. Directory
 * choices and the new dump id are written into the shared ShellContext, where later steps and
 * other commands in the same session read them.
 */
package com.taltara.shell.commands;

import com.taltara.common.rest.util.UriTool;
import com.taltara.service.metadata.client.MetadataDatasetClient;
import com.taltara.service.metadata.client.MetadataDatasetClientNew;
import com.taltara.service.metadata.rest.dto.dataset.DatasetDwhTypeDTO;
import com.taltara.service.metadata.rest.dto.dataset.Datasets;
import com.taltara.service.metadata.util.FileTools;
import com.taltara.service.project.client.ProjectClient;
import com.taltara.shell.clients.DwhShellClient;
import com.taltara.shell.config.ShellContext;
import com.taltara.shell.exception.ShellExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Date;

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
public class DumpCommand implements CommandMarker {

    final static Logger logger = LoggerFactory.getLogger(DumpCommand.class);

    @Value("${service.name}")
    private String serviceName;

    /**
     * Session state shared with the other commands: connected server, logged user, current
     * project, shell directory and current dump, which this class both reads and updates.
     */
    private ShellContext context;

    @Autowired
    public DumpCommand(ShellContext context) {
        this.context = context;
    }

    @CliAvailabilityIndicator("dump")
    public boolean isCommandAvailable() {
        // The command is offered only when a server, a logged user and a current project are all
        // set, because every dump step reads them from the context.
        return context.getConnectedServer() != null &&
               context.getLoggedUser() != null &&
               context.getCurrentProject() != null;
    }

    @CliCommand(value = "dump", help = "Dump project DWH data and metadata to a local directory.")
    public void dumpCmd(@CliOption(key = "directory", mandatory = false, help = "Path to a dump directory, where the project will be saved in a defined directory structure.") String inputDirectory,
                        @CliOption(key = "skipData", mandatory = false, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Skip DWH data dump.") boolean skipData,
                        @CliOption(key = "skipMetadata", mandatory = false, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Skip metadata dump.") boolean skipMetadata,
                        @CliOption(key = "nativeDatasetsOnly", mandatory = false, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Import only native project datasets (those without origin attribute).") boolean nativeDatasetsOnly) {

        dump(inputDirectory, skipData, skipMetadata, nativeDatasetsOnly, true);
    }

    //boolean createNewDir = true so that if it is called separately it always creates a new dir
    protected void dump(String inputDirectory, boolean skipData, boolean skipMetadata, boolean nativeDatasetsOnly, boolean createNewDirectory) {
        try {
            // A fresh request id in the logging MDC tags every log line of this run; nothing here
            // removes it afterwards, so it stays in the MDC until it is next overwritten.
            MDC.put("requestId", UriTool.randomId());

            // The order matters: each directory is built from the previous one, and
            // createDumpDirectory stores the new dump id that createMetadataDumpFile and the final
            // log line read later; all directories are created even when both skip flags are set.
            File shellDirectory = createShellDirectory(inputDirectory, this.context);
            File dumpDirectory = createDumpDirectory(shellDirectory, this.context, createNewDirectory);
            File dataDumpDirectory = createDataDumpDirectory(dumpDirectory, this.context);
            File metadataDumpDirectory = createMetadataDumpDirectory(dumpDirectory, this.context);

            logger.error("");
            if (!skipData) {
                dumpData(dataDumpDirectory, nativeDatasetsOnly);
            } else {
                logger.error("Skipping data dump of project {}\n", this.context.getCurrentProject());
            }

            if (!skipMetadata) {
                dumpMetadata(metadataDumpDirectory);
            } else {
                logger.error("Skipping metadata dump of project {}\n", this.context.getCurrentProject());
            }

            // The dump file is written only if at least one part ran; with both flags set, the new
            // directories and dump id still remain in the context but no dump file is produced.
            if (!skipData || !skipMetadata) {
                createMetadataDumpFile(this.context);
            }

            logger.error("Dump {} opened and set as current", this.context.getCurrentDump());

        } catch (Exception ex) {
            ShellExceptionHandler.handle(ex);
        }
    }

    protected void dumpData(File dataDumpPath, boolean nativeDatasetsOnly) throws IOException {
        logger.error("Data dump started...");
        MetadataDatasetClient metadataClient = new MetadataDatasetClient(this.context.getCanRestClient());
        DwhShellClient dwhShellClient = new DwhShellClient(this.context.getCanRestClient());
        Datasets dwhDatasets;

        // Native datasets come from a dedicated call; otherwise every dataset of the DWH type is
        // fetched, and either list is passed to the DWH client, which writes the data under the
        // data directory.
        if (nativeDatasetsOnly) {
            dwhDatasets = metadataClient.getNativeDatasets(this.context.getCurrentProject());
        } else {
            dwhDatasets = metadataClient.getDatasetsByType(this.context.getCurrentProject(), DatasetDwhTypeDTO.class);
        }

        dwhShellClient.dumpDataLocal(this.context.getCurrentProject(), dataDumpPath.getPath(), dwhDatasets);
        logger.error("Project DWH data successfully dumped to: {}\n", dataDumpPath.getPath());
    }

    protected void dumpMetadata(File metadataDumpPath) throws IOException {
        //Metadata
        logger.error("Metadata dump started...");
        MetadataDatasetClientNew metadataClient = new MetadataDatasetClientNew(this.context.getCanRestClient());
        metadataClient.dumpMetadataLocal(this.context.getCurrentProject(), metadataDumpPath.getPath());
        logger.error("Project metadata successfully dumped to: {}\n", metadataDumpPath.getPath());
    }

    /**
     * Makes a separate project call to get the title, then hands it to the metadata client
     * together with the dump path, dump id, server, project and user taken from the context.
     * Because it is static and reads only the context, the current dump must already be set when
     * it is called.
     */
    protected static void createMetadataDumpFile(ShellContext context) throws IOException {
        ProjectClient projectClient = new ProjectClient(context.getCanRestClient());
        MetadataDatasetClientNew metadataClient = new MetadataDatasetClientNew(context.getCanRestClient());

        String projectTitle = projectClient.getProject(context.getCurrentProject()).getTitle();

        metadataClient.dumpMetadataDumpFile(context.getDumpPath().toString(), context.getCurrentDump(), context.getConnectedServer(), context.getCurrentProject(), projectTitle, context.getLoggedUser());
    }

    /**
     * Precedence for the directory: explicit argument, then the one remembered in the context,
     * then the JVM working directory (user.dir). The choice is stored back in the context, so a
     * later call without an argument reuses it; a missing directory that mkdirs cannot create
     * raises IllegalArgumentException.
     */
    protected static File createShellDirectory(String inputDirectory, ShellContext context) {
        File shellDirectory;
        if (inputDirectory == null) { //no directory
            // set directory
            if (context.getShellDirectory() == null) {
                shellDirectory = new File(System.getProperty("user.dir"));
                System.out.println("No directory specified, setting " + shellDirectory.toString() + " as shell directory");
            } else {
                shellDirectory = new File(context.getShellDirectory());
            }
        } else {
            shellDirectory = new File(inputDirectory);
        }

        // create directory
        if (!shellDirectory.exists()) {
            if (!shellDirectory.mkdirs()) {
                throw new IllegalArgumentException("Directory " + shellDirectory.toString() + " could not be created");
            }
            logger.error("Creating shell directory {}", shellDirectory.toString());
        }

        context.setShellDirectory(shellDirectory.toString());
        return shellDirectory;
    }

    /**
     * Resolves shellDirectory/currentProject and creates it if absent; a failed mkdirs only skips
     * the log line, and the File is returned either way.
     */
    protected static File createProjectDirectory(File shellDirectory, ShellContext context) {
        File projectDirectory = Paths.get(shellDirectory.getAbsolutePath(), context.getCurrentProject()).toFile();
        if (!projectDirectory.exists()) {
            if (projectDirectory.mkdirs()) {
                logger.error("Creating project directory {}", projectDirectory.toString());
            }
        }
        return projectDirectory;
    }

    protected static File createDumpDirectory(File shellDirectory, ShellContext context, boolean createNewDirectory) {
        if (context.getCurrentDump() != null && !createNewDirectory) { //if import in progress, dump into current dir
            logger.error("Import in progress, dumping into actual directory: {}", context.getCurrentDump());
            return context.getDumpPath().toFile();

        } else {
            // The dump id is the current time rendered with FileTools.DUMP_ID_FORMAT; it becomes
            // both the context's current dump and the last path segment, giving
            // shellDirectory/project/dumpId, and PushCommand later parses this same id back into a
            // Date.
            String dumpDate = FileTools.DUMP_ID_FORMAT.format(new Date());
            context.setCurrentDump(dumpDate);

            File dumpDirectory = Paths.get(shellDirectory.getAbsolutePath(), context.getCurrentProject(), dumpDate).toFile();
            if (!dumpDirectory.exists()) {
                if (!dumpDirectory.mkdirs()) {
                    throw new IllegalArgumentException("Directory " + dumpDirectory.toString() + " could not be created");
                }
                logger.error("Creating dump directory {}", dumpDirectory.toString());
            }
            return dumpDirectory;
        }
    }

    protected static File createDataDumpDirectory(File dumpDirectory, ShellContext context) {
        // An existing data path from the context wins and the dumpDirectory argument is then
        // ignored; only otherwise is dumpDirectory/data created, with IllegalArgumentException if
        // that fails.
        if (context.getDataDumpPath().toFile().exists()) {
            return context.getDataDumpPath().toFile();

        } else {
            File dataDumpDirectory = Paths.get(dumpDirectory.getAbsolutePath(), "data").toFile();
            if (!dataDumpDirectory.exists()) {
                if (!dataDumpDirectory.mkdirs()) {
                    throw new IllegalArgumentException("Directory " + dataDumpDirectory.toString() + " could not be created");
                }
                logger.error("Creating data dump directory {}", dataDumpDirectory.toString());
            }
            return dataDumpDirectory;
        }
    }

    protected static File createMetadataDumpDirectory(File dumpDirectory, ShellContext context) {
        // Same rule as for the data directory: an existing metadata path from the context is
        // reused, otherwise dumpDirectory/metadata is created.
        if (context.getMetadataDumpPath().toFile().exists()) {
            return context.getMetadataDumpPath().toFile();

        } else {
            File metadataDumpDirectory = Paths.get(dumpDirectory.getAbsolutePath(), "metadata").toFile();
            if (!metadataDumpDirectory.exists()) {
                if (!metadataDumpDirectory.mkdirs()) {
                    throw new IllegalArgumentException("Directory " + metadataDumpDirectory.toString() + " could not be created");
                }
                logger.error("Creating metadata dump directory {}", metadataDumpDirectory.toString());
            }
            return metadataDumpDirectory;
        }
    }
}
