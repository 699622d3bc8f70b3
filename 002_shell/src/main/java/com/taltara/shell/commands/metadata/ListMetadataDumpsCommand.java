/*
 * Shell command that prints the metadata dumps of the current project found under a dump
 * directory, with each dump's parsed date and object counts by type, followed by entries that are
 * not valid dumps. The command method picks the directory and builds the project path from it. It
 * hands that path to listMetadataDumps, which builds the text, and then stores the directory back
 * in the shared ShellContext as the default. Each run puts a fresh request id in the MDC so that
 * failure logs cite it.
 */
package com.taltara.shell.commands.metadata;

import com.taltara.common.rest.util.UriTool;
import com.taltara.service.metadata.util.FileTools;
import com.taltara.shell.config.ShellContext;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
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
 * <b>List metadata dumps found in a define directory.</b>
 * <p>For each dump, object type counts are listed. Non-valid dump files are listed also.</p>
 *
 */
@Component
public class ListMetadataDumpsCommand implements CommandMarker {
    final static Logger logger = LoggerFactory.getLogger(ListMetadataDumpsCommand.class);

    @Value("${service.name}")
    private String serviceName;

    private ShellContext context;

    @Autowired
    public ListMetadataDumpsCommand(ShellContext context) {
        this.context = context;
    }

    @CliAvailabilityIndicator({"listMetadataDumps"})
    public boolean isCommandAvailable() {
        // Offered only when server, user and project are all set in the shared context; the
        // project id is part of the scanned path.
        return (context.getConnectedServer() != null && context.getLoggedUser() != null && context.getCurrentProject() != null);
    }

    /**
     * Command definition
     * @param destinationDir
     */
    @CliCommand(value = "listMetadataDumps", help = "List all metadata dumps in a local directory.")
    public void listMetadataDumpsCmd(@CliOption(key = { "directory" }, mandatory = false, help = "Path to a dump directory, where the metadata dumps are located.") final String destinationDir)  {
        // Put before any work so that the failure messages logged in the catch below quote this
        // run's id.
        MDC.put("requestId", UriTool.randomId());
        String dumpDir = destinationDir;

        // Fallback order is the directory option, then the context's stored dump directory, then
        // the process working directory.
        if(dumpDir == null){
            if(context.getDumpDirectory() == null){
                dumpDir = System.getProperty("user.dir");
                System.out.println("No directory specified, setting " + dumpDir + " as dump directory");
                // Set configured directory to current working directory as default
                context.setDumpDirectory(dumpDir);
            } else {
                dumpDir = context.getDumpDirectory();
            }
        }

        // Dumps are kept per project, e.g. dumpDir /var/local/metadata and project p1 give
        // /var/local/metadata/p1.
        File projectDir = new File(dumpDir + File.separator + context.getCurrentProject());

        try{
            // A missing path, or one that is not a directory, becomes an exception so it reaches
            // the same error logging as any other failure.
            if(projectDir.exists() && projectDir.isDirectory()){
                logger.error("Listing metadata dumps of project " + context.getCurrentProject() + "...");

                System.out.println(listMetadataDumps(projectDir));

                // Set valid input directory as default
                context.setDumpDirectory(dumpDir);

            } else throw new IllegalArgumentException("Directory specified by 'directory' parameter could not be found: " + dumpDir);

        } catch (Exception ex) {
            logger.error("Error message={}", ex.getMessage());
            logger.error("Execution failed. Please contact support for assistance with requestId={}", MDC.get("requestId"));
        }
    }

    /**
     * Scan for valid dumps, identify number and type of objects in each dump.
     * @param projectDumpsFolder
     * @return
     */
    public String listMetadataDumps(File projectDumpsFolder) throws ParseException{
        File[] dumpFolders = projectDumpsFolder.listFiles();
        // Files sort by path name, so dumps are printed in name order rather than by parsed date.
        Arrays.sort(dumpFolders);
        List<String> invalidFiles = new ArrayList<>();
        StringBuilder output = new StringBuilder();
        try {
            for(File dump : dumpFolders) {
                // Only directories named like 2016-02-08_10-36-19 count as dumps; the pattern
                // allows any number of digits per field, including none, and every other entry
                // goes to the invalid list.
                if (dump.isDirectory() && dump.getName().matches("\\d*-\\d*-\\d*_\\d*-\\d*-\\d*")) {
                    HashMap<String, Integer> content = FileTools.findMetadataObjectsInDump(dump);

                    DateFormat directoryDateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
                    // The name is parsed with the layout the pattern mirrors; a name that matches
                    // the pattern but has empty fields throws ParseException here.
                    Date date = directoryDateFormat.parse(dump.getName());

                    output.append("\n" + dump.getName());
                    output.append("\n\tDump date: " + date.toString());
                    // Reads the five type keys from the map the dump scan returns; the text per
                    // dump is name, date, then one content line.
                    output.append("\n\tContent: " + content.get("datasets").toString() + " datasets, " +
                            content.get("featureCollections").toString() + " featureCollections, " +
                            content.get("uicomponents").toString() + " uicomponents, " +
                            content.get("details").toString() + " details, " +
                            content.get("mapOptions").toString() + " mapOptions\n");

                } else {
                    invalidFiles.add(dump.getAbsolutePath());
                }
            }
            // Invalid entries come after all valid dumps, one absolute path per line.
            if(invalidFiles.size() > 0) {
                output.append("\nInvalid dump directory/files:\n");
                for (String file : invalidFiles) {
                    output.append(file + "\n");
                }

            }

        } catch(ParseException ex){
            // Rethrown with a generic message; the original error offset is kept but its message
            // is dropped.
            throw new ParseException("Error parsing directory structure", ex.getErrorOffset());
        }
        return output.toString();
    }

}
