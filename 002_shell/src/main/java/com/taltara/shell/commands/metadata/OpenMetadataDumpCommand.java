package com.taltara.shell.commands.metadata;

import com.taltara.common.rest.util.UriTool;
import com.taltara.shell.config.ShellContext;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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
 * <b>Open dump of metadata in a defined directory.</b>
 * <p>The command expects a valid path of a directory, where the dumps are located, and particular dump ID.
 * When no dump ID is specified, latest dump in given directory is set as the current one, which enables pushing
 * of files to the TaltaRa server.</p>
 * <p>TaltaRa dumps can be created by the @dumpMetadata command.</p>
 *
 */
@Component
public class OpenMetadataDumpCommand implements CommandMarker {
    final static Logger logger = LoggerFactory.getLogger(OpenMetadataDumpCommand.class);

    @Value("${service.name}")
    private String serviceName;

    private ShellContext context;

    @Autowired
    public OpenMetadataDumpCommand(ShellContext context) {
        this.context = context;
    }

    /**
     * Indicate availability of the command
     */
    @CliAvailabilityIndicator({"openMetadataDump"})
    public boolean isCommandAvailable() {
        // Dumps are looked up under the current project's folder, so a project must be selected.
        return (context.getConnectedServer() != null && context.getLoggedUser() != null && context.getCurrentProject() != null);
    }

    /**
     * Command definition
     * @param dumpDirectory
     * @param dumpId
     */
    @CliCommand(value = "openMetadataDump", help = "Set a dump as current (e.g. working directory).")
    public void openMetadataDumpCmd(@CliOption(key = { "directory" }, mandatory = false, help = "Path to a dump directory, where the dumps are located. E.g. /var/local/metadata") final String dumpDirectory,
                           @CliOption(key = { "dump" }, mandatory = false, help = "DumpId of TaltaRa project. E.g. 2016-02-08_10-36-19") final String dumpId) {
        String dumpDir = dumpDirectory;

        // The working-directory default is not stored here. openMetadataDump stores whichever
        // directory ends up being used.
        if(dumpDir == null){
            if(context.getDumpDirectory() == null){
                dumpDir = System.getProperty("user.dir");
                System.out.println("No directory specified, setting " + dumpDir + " as dump directory");
            } else {
                dumpDir = context.getDumpDirectory();
            }
        }
        try {
            // Each run gets a new request id in the MDC so that the failure message below can
            // quote it.
            MDC.put("requestId", UriTool.randomId());
            openMetadataDump(dumpDir, dumpId);
        } catch (Exception ex) {
            logger.error("Error message={}", ex.getMessage());
            logger.error("Execution failed. Please contact support for assistance with requestId={}", MDC.get("requestId"));

        }
    }

    /**
     * Set current dump
     * @param dumpDirectory path to a parent directory containing TaltaRa dumps
     * @param dumpId Id of a TaltaRa dump
     */
    protected void openMetadataDump(String dumpDirectory, String dumpId) throws ParseException{
        // Dumps of a project sit in dumpDirectory/projectId/dumpId.
        String projectPath = dumpDirectory + File.separator + context.getCurrentProject();
        // With no dump id, the newest timestamped folder is used, and failures from that search
        // end in the catch of the command method.
        if(dumpId == null){
            dumpId = findLatestDump(projectPath); // picks latest directory/dump by timestamp in name
        }
        // An explicit dump id is not checked against the timestamp pattern, so any existing
        // subfolder name is accepted.
        projectPath = projectPath + File.separator + dumpId;
        File dump = new File(projectPath);

        // set Shell context
        context.setDumpDirectory(dumpDirectory);

        // The directory has already been stored in the context even if the dump turns out to be
        // missing. On failure only the current dump is left unchanged.
        if(dump.exists()) {
            context.setCurrentDump(dumpId);

            System.out.println("Dump " + dumpId + " opened and set as current");
            System.out.println("Full path: " + context.getDumpPath() + "\n");
        } else
            throw new IllegalArgumentException("Dump " + dumpId + " could not be found in directory " + context.getProjectPath());
    }

    /**
     * Find and return id of the TaltaRa dump with the highest timestamp (e.g. the latest one)
     * @param projectPath path to specific project directory
     * @return latest found dump in specific directory
     * @throws ParseException
     */
    protected String findLatestDump(String projectPath) throws ParseException{
        File projectDirectory = new File(projectPath);
        List<File> dumpFolders = new ArrayList<>();

        try {
            // listFiles returns null when the path is not a directory. The resulting
            // NullPointerException is rethrown below with a clearer message.
            for (File dump : projectDirectory.listFiles()) {
                // This is the same folder-name pattern the listing command uses for valid dumps.
                if (dump.isDirectory() && dump.getName().matches("\\d*-\\d*-\\d*_\\d*-\\d*-\\d*")) {
                    dumpFolders.add(dump);
                }
            }
            DateFormat directoryDateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            // The first folder seeds the maximum. An empty list throws IndexOutOfBoundsException,
            // which is rethrown below as "no valid dump directories".
            Date lastDumpDate = directoryDateFormat.parse(dumpFolders.get(0).getName());
            String lastDumpName = dumpFolders.get(0).getName();

            for(File dump : dumpFolders){
                Date date = directoryDateFormat.parse(dump.getName());
                // With >=, equal timestamps don't change the result, because the same date is
                // kept.
                if(date.compareTo(lastDumpDate) >= 0) {
                    lastDumpDate = date;
                    lastDumpName = dump.getName();
                }
            }
            // The id is the folder name itself, e.g. 2016-2-8_10-36-19 stays as it is.
            return lastDumpName;

        } catch (IndexOutOfBoundsException ex){
            throw new IndexOutOfBoundsException("No valid dump directories found in: " + projectPath + ", please make a dump first");
        } catch (NullPointerException ex){
            throw new NullPointerException("No directories found in: " + projectPath + ", please make a dump first");
        }
    }
}
