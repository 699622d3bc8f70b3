/*
 * Implements a Spring Shell command that prints a summary of each dump folder found under the
 * current project's dump directory. The command method resolves the directories with
 * DumpProjectCommand's static helpers and calls listDumps, which builds one text report from each
 * folder's dumpMetadata.json and the FileTools data and metadata counts. If the listing succeeds,
 * the parent directory is stored back in the shared ShellContext. Errors are passed to
 * ShellExceptionHandler rather than thrown to the shell.
 */
package com.taltara.shell.commands.project;

import com.taltara.common.util.UriTool;
import com.taltara.shell.FileTools;
import com.taltara.shell.config.ShellContext;
import com.taltara.shell.dto.DumpMetadataDTO;
import com.taltara.shell.exception.ShellExceptionHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
public class ListDumpsCommand implements CommandMarker {
    final static Logger logger = LoggerFactory.getLogger(ListDumpsCommand.class);

    @Value("${service.name}")
    private String serviceName;

    private ShellContext context;

    @Autowired
    public ListDumpsCommand(ShellContext context) {
        this.context = context;
    }

    /**
     * Spring Shell offers listDumps only when a server is connected, a user email is set and a
     * project is selected.
     */
    @CliAvailabilityIndicator({"listDumps"})
    public boolean isCommandAvailable() {
        return context.getConnectedServer() != null && context.getUserEmail() != null && context.getCurrentProject() != null;
    }

    @CliCommand(value = "listDumps", help = "List all project dumps in a local directory.")
    public void listDumpsCmd(
            @CliOption(key = "directory", mandatory = false, help = "Path to a parent directory of a specific project's dumps.") final String inputDirectory
    ) throws Exception {
        // Each run gets a fresh random requestId in the logging MDC, so its log lines can be
        // grouped together.
        MDC.put("requestId", UriTool.randomId());
        File shellDirectory = DumpProjectCommand.createShellDirectory(inputDirectory, context);
        File projectDirectory = DumpProjectCommand.createProjectDirectory(shellDirectory, context);
        try {
            // A missing project folder, or a path that is a plain file, raises
            // FileNotFoundException here so the catch below reports it through the shared handler.
            if (!projectDirectory.exists() || !projectDirectory.isDirectory()) {
                throw new FileNotFoundException("Dump directory=" + shellDirectory + " not found.");
            } else {
                // The report is written through the logger at error level, which is how this
                // command shows output to the user.
                logger.error("Listing dumps of project {}...", context.getCurrentProject());
                logger.error(listDumps(projectDirectory));
                // The directory is saved in the context only after the listing has succeeded.
                context.setDumpDirectory(shellDirectory.toString());
            }
        } catch (Exception ex) {
            ShellExceptionHandler.handle(ex, context);
        }
    }

    /**
     * Lists every entry in the project folder in sorted order, adds a block for each valid dump
     * folder, then adds the paths of invalid entries at the end of the same string.
     */
    public String listDumps(File projectDirectory) throws ParseException, IOException {
        File[] dumpFolders = projectDirectory.listFiles();
        if (dumpFolders != null && dumpFolders.length == 0) {
            logger.error("\nNo dump directories found");
        }
        // Entries are sorted by pathname, so the same folder always prints in the same order.
        Arrays.sort(dumpFolders);
        List<String> invalidFiles = new ArrayList<>();
        StringBuilder output = new StringBuilder();
        try {
            for (File dump : dumpFolders) {
                if (FileTools.isValidDumpDirectory(dump)) {
                    File dumpFile = Paths.get(dump.toString(), "dumpMetadata.json").toFile();
                    output.append("\n");
                    output.append(dump.getName());
                    if (dumpFile.exists()) {
                        DumpMetadataDTO dumpMetadata = FileTools.loadFileAsDumpMetadataFile(dumpFile);
                        // The folder name itself is parsed as the dump date. A name that doesn't
                        // match DUMP_ID_FORMAT ends up in the ParseException catch below.
                        Date date = FileTools.DUMP_ID_FORMAT.parse(dump.getName());
                        output.append("\n\tDump date: ");
                        output.append(date.toString());
                        output.append("\n\tDump server: ");
                        output.append(dumpMetadata.getServer());
                        output.append("\n\tProject title: ");
                        output.append(dumpMetadata.getProjectTitle());
                        output.append("\n\tData content: ");
                        HashMap<String, String> data = FileTools.getDataDumpList(dump);
                        // An empty data map means no data was dumped, so a note is printed instead
                        // of a list.
                        if (data.isEmpty()) {
                            output.append("No data found (data dump might have been skipped)");
                        } else {
                            for (Map.Entry<String, String> entry : data.entrySet()) {
                                output.append("\n\t\t");
                                output.append(entry.getKey());
                                output.append(" (");
                                output.append(entry.getValue());
                                output.append(")");
                            }
                        }
                        output.append("\n\tMetadata content: ");
                        HashMap<String, Integer> metadata = FileTools.getMetadataObjectsDumpList(dump);
                        // A metadata map that is empty or holds only zero counts is reported as
                        // skipped.
                        if (hasAllZeroValues(metadata)) {
                            output.append("No metadata found (metadata dump might have been skipped)");
                        } else {
                            // The entries are joined with ", " except after the last one. For
                            // example, counts {a=2, b=3} print as "2 a, 3 b", though HashMap
                            // iteration order is not fixed.
                            int entrySetSize = metadata.entrySet().size();
                            int count = 1;
                            for (Map.Entry<String, Integer> entry : metadata.entrySet()) {
                                output.append(entry.getValue());
                                output.append(" ");
                                output.append(entry.getKey());
                                if (count < entrySetSize) {
                                    output.append(", ");
                                }
                                count++;
                            }
                        }
                        output.append("\n");
                    } else {
                        output.append("\n\tError: dump metadata file cannot be found\n");
                    }
                } else {
                    // Entries that FileTools rejects are not described. Only their absolute paths
                    // are collected for the closing section.
                    invalidFiles.add(dump.getAbsolutePath());
                }
            }
            if (invalidFiles.size() > 0) {
                output.append("\nInvalid dump directories/files:\n");
                for (String filename : invalidFiles) {
                    output.append("\t");
                    output.append(filename);
                    output.append("\n");
                }
            }
        } catch (ParseException ex) {
            // The original message is replaced with a generic one, but the error offset is kept.
            throw new ParseException("Failed to parse directory structure", ex.getErrorOffset());
        }
        return output.toString();
    }

    /**
     * Returns true for an empty map or one whose values are all 0. For example, {x=0, y=0} gives
     * true and {x=0, y=1} gives false.
     */
    protected boolean hasAllZeroValues(Map<String, Integer> map) {
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            if (entry.getValue() != 0) {
                return false;
            }
        }
        return true;
    }

}
