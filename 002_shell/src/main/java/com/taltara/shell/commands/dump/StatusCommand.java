/*
 * Implements the shell's "status" command, which compares the currently opened dump with the
 * project on the server, or lists the project's metadata on the server, and writes the report
 * through the logger. statusCmd tags the run with a random request id in the MDC and then picks
 * the local or the remote path. Each path logs its header line at once, then builds the body from
 * StringBuilder fragments returned by the print helpers. The local path gathers file sets from
 * DumpUtils, merges the metadata and data results, drops new files from the modified sets, and
 * appends sections in a fixed order whose blank-line separators depend on which sections follow.
 */
package com.taltara.shell.commands.dump;

import com.taltara.common.util.UriTool;
import com.taltara.service.md.rest.dto.MdObjectDTO;
import com.taltara.service.md.rest.dto.MdObjectType;
import com.taltara.service.md.rest.dto.MdObjectsList;
import com.taltara.shell.DumpUtils;
import com.taltara.shell.client.AbstractShellClient;
import com.taltara.shell.config.ShellContext;
import com.taltara.shell.exception.ShellExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.shell.core.CommandMarker;
import org.springframework.shell.core.annotation.CliAvailabilityIndicator;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;
import org.springframework.stereotype.Component;

@Component
public class StatusCommand implements CommandMarker {
    /**
     * The header lines and the finished report are both written through this logger at error
     * level.
     */
    final static Logger logger = LoggerFactory.getLogger(StatusCommand.class);

    /**
     * Supplies the dump paths, project name and title, server URL and shell client, and tells the
     * availability check whether a dump is open.
     */
    private final ShellContext context;
    /**
     * These two phrases complete the sentence "No files have been ..." in printNoFilesModified.
     */
    private static final String LOCALLY_MODIFIED = "modified locally";
    private static final String MODIFIED_ON_SERVER = "modified on the server";

    @Autowired
    public StatusCommand(ShellContext context) {
        this.context = context;
    }

    /**
     * Spring Shell offers "status" only while the context reports an open dump.
     */
    @CliAvailabilityIndicator({"status"})
    public boolean isCommandAvailable() {
        return context.isOpenDump();
    }

    @CliCommand(value = "status", help = "Check the status of a currently opened dump against the project on the server." +
            " This command detects files which have been locally or remotely changed, and also detects files which have a syntax error or constraint violations.")
    public void statusCmd(@CliOption(key = {"remote"}, mandatory = false, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false",
            help = "List metadata content on the server.") final boolean remote) throws Exception {
        StringBuilder output;
        try {
            // Every log line written during this run carries the same random request id.
            MDC.put("requestId", UriTool.randomId());
            if (!remote) {
                output = formatLocalStatus();
            } else {
                output = formatRemoteStatus();
            }
            // The header was already logged inside the format method, so this call logs only the
            // report body, in one piece.
            logger.error(output.toString());
        } catch (Exception ex) {
            ShellExceptionHandler.handle(ex, context);
        }
    }

    public StringBuilder formatLocalStatus() throws IOException {
        logger.error(printFirstLineStatus().toString());
        // The metadata part of the dump feeds both the filter chain below and the local and server
        // modification checks.
        File metadataDumpDirectory = context.getMetadataDumpPath().toFile();
        List<File> allMetadataFiles = DumpUtils.findAllMetadataInDump(metadataDumpDirectory);
        List<File> unmappableMetadataFiles = DumpUtils.filterMappableMetadataFiles(allMetadataFiles);
        List<File> mappableMetadataFiles = DumpUtils.filterUnmappableMetadataFiles(allMetadataFiles);
        List<File> unwrappedMetadataFiles = DumpUtils.filterWrappedMetadataFiles(mappableMetadataFiles);
        // Whatever this filter keeps from the unwrapped list is reported as new metadata.
        List<File> newMetadataFiles = DumpUtils.filterFilesPresentInMd5List(context, unwrappedMetadataFiles);
        List<File> locallyModifiedMetadata = DumpUtils.findModifiedMetadataInDump(context, metadataDumpDirectory);
        Map<File, Long> modifiedOnServer = DumpUtils.findModifiedMetadataOnServer(context, metadataDumpDirectory);
        // These are server objects, not files, so they are later reported by name rather than by
        // path.
        List<MdObjectDTO> missingMetadataInDump = DumpUtils.findAllMissingFilesInDump(context, allMetadataFiles);
        File dataDumpDirectory = context.getDataDumpPath().toFile();
        List<File> newDataFiles = DumpUtils.findNewDataInDump(dataDumpDirectory);
        List<File> locallyModifiedData = DumpUtils.findModifiedDataInDump(context, dataDumpDirectory);
        // Copying into a TreeMap orders the server section by File's natural ordering. It also
        // means the removals below change only this copy.
        modifiedOnServer = new TreeMap<>(modifiedOnServer);

        // Each list is sorted on its own, so in the combined lists every metadata entry comes
        // before every data entry. The combined lists are not sorted as a whole.
        Collections.sort(mappableMetadataFiles);
        Collections.sort(newMetadataFiles);
        Collections.sort(locallyModifiedMetadata);
        Collections.sort(newDataFiles);
        Collections.sort(locallyModifiedData);
        List<File> newFiles = new ArrayList<>();
        List<File> locallyModified = new ArrayList<>();
        newFiles.addAll(newMetadataFiles);
        newFiles.addAll(newDataFiles);
        locallyModified.addAll(locallyModifiedMetadata);
        locallyModified.addAll(locallyModifiedData);
        StringBuilder output = new StringBuilder();
        if (unmappableMetadataFiles.size() > 0) {
            output.append(printUnmappableFiles(unmappableMetadataFiles));
        }
        // A file reported as new appears only in the new section, even if a DumpUtils check also
        // flagged it as modified. List.remove drops only the first equal entry, while the map
        // removes by key.
        for (File file : newFiles) {
            locallyModified.remove(file);
            modifiedOnServer.remove(file);
        }
        // The unmappable section, if any, still comes before the up-to-date line.
        if (locallyModified.isEmpty() && modifiedOnServer.isEmpty() && newFiles.isEmpty() && missingMetadataInDump.isEmpty()) {
            output.append(printAllFilesUpToDate());
        } else {
            if (locallyModified.isEmpty()) {
                // The extra blank line is added only when a later section will be printed. For
                // example, with no local changes and two server changes, true is passed and a
                // blank line separates this line from the server list.
                output.append(printNoFilesModified(LOCALLY_MODIFIED, !(newFiles.isEmpty() && modifiedOnServer.isEmpty() && missingMetadataInDump.isEmpty())));
            } else {
                output.append(printModifiedLocally(locallyModified));
            }
            if (modifiedOnServer.isEmpty()) {
                // A conflict section cannot follow here, because conflicts need server changes, so
                // only new or missing files call for the blank line.
                output.append(printNoFilesModified(MODIFIED_ON_SERVER, !(newFiles.isEmpty() && missingMetadataInDump.isEmpty())));
            } else {
                output.append(printModifiedOnServer(modifiedOnServer));
            }
            // Both sets must be non-empty before conflicts are checked, yet printConflictFiles
            // still returns an empty fragment when the two sets share no file.
            if (!locallyModified.isEmpty() && !modifiedOnServer.isEmpty()) {
                // The map's keys are copied into a list, in TreeMap order, to match
                // printConflictFiles' parameter type.
                List<File> modifiedOnServerList = new ArrayList<>(modifiedOnServer.keySet());
                output.append(printConflictFiles(locallyModified, modifiedOnServerList));
            }
            if (!newFiles.isEmpty()) {
                // Passing true prints a blank line first, because the server section ends without
                // one when it lists files.
                output.append(printNewFiles(newFiles, !modifiedOnServer.isEmpty()));
            }
            if (!missingMetadataInDump.isEmpty()) {
                // Each missing object is shown by its DTO name plus ".json", so the name "orders"
                // is listed as "orders.json" rather than as an absolute path.
                List<String> missingFileNames = missingMetadataInDump.stream().map(object -> object.getName() + ".json").collect(Collectors.toList());
                output.append(printMissingFiles(missingFileNames));
            }
        }
        return output;
    }

    /**
     * Lists the project's metadata as the server holds it, with no comparison to the dump, and
     * ends the body with one newline.
     */
    public StringBuilder formatRemoteStatus() throws IOException {
        logger.error(printFirstLineServer().toString());
        StringBuilder output = new StringBuilder();
        output.append(printServerContent());
        output.append("\n");
        return output;
    }

    /**
     * The text ends with "against dump ..." and does not include the dump path.
     */
    protected StringBuilder printFirstLineStatus() {
        StringBuilder output = new StringBuilder();
        output.append("Checking status of project ");
        output.append(context.getCurrentProject());
        output.append(" (");
        output.append(context.getProjectTitle());
        output.append(") ");
        output.append("against dump ");
        output.append("...\n");
        return output;
    }

    protected StringBuilder printFirstLineServer() {
        StringBuilder output = new StringBuilder();
        output.append("Checking project ");
        output.append(context.getCurrentProject());
        output.append(" (");
        output.append(context.getProjectTitle());
        output.append(") ");
        output.append("metadata content on ");
        output.append(context.getConnectedServerRelativeUrl());
        output.append("...\n");
        return output;
    }

    protected StringBuilder printAllFilesUpToDate() {
        StringBuilder output = new StringBuilder();
        output.append("All files are up to date with project ");
        output.append(context.getCurrentProject());
        output.append("\n");
        return output;
    }

    /**
     * newLine adds a second newline, leaving a blank line before the next section.
     */
    protected StringBuilder printNoFilesModified(String phrase, boolean newLine) {
        StringBuilder output = new StringBuilder();
        output.append("No files have been ");
        output.append(phrase);
        output.append("\n");
        if (newLine) {
            output.append("\n");
        }
        return output;
    }

    /**
     * The count decides the grammar: 1 gives "1 file contains", 3 gives "3 files contain". The
     * section ends with a blank line, so the next section needs no separator.
     */
    protected StringBuilder printUnmappableFiles(List<File> unmappableFiles) {
        StringBuilder output = new StringBuilder();
        output.append(unmappableFiles.size());
        output.append(unmappableFiles.size() == 1 ? " file" : " files");
        output.append(unmappableFiles.size() == 1 ? " contains" : " contain");
        output.append(" syntax errors and/or constraint violations:\n");
        for (File file : unmappableFiles) {
            output.append("\t");
            output.append(file.getAbsolutePath());
            output.append("\n");
        }
        output.append("\n");
        return output;
    }

    /**
     * Lists absolute paths in the order given. The section ends with a blank line like the
     * unmappable section.
     */
    protected StringBuilder printModifiedLocally(List<File> modifiedFiles) {
        StringBuilder output = new StringBuilder();
        output.append(modifiedFiles.size());
        output.append(modifiedFiles.size() == 1 ? " file" : " files");
        output.append(modifiedFiles.size() == 1 ? " has been " : " have been ");
        output.append("modified locally");
        output.append(":\n");
        for (File file : modifiedFiles) {
            output.append("\t");
            output.append(file.getAbsolutePath());
            output.append("\n");
        }
        output.append("\n");
        return output;
    }

    /**
     * Unlike the local section, this one ends without a blank line, so following sections supply
     * their own leading newline.
     */
    protected StringBuilder printModifiedOnServer(Map<File, Long> modifiedFiles) {
        StringBuilder output = new StringBuilder();
        output.append(modifiedFiles.size());
        output.append(modifiedFiles.size() == 1 ? " file" : " files");
        output.append(modifiedFiles.size() == 1 ? " has been " : " have been ");
        output.append("modified on the server");
        output.append(":\n");
        for (Map.Entry<File, Long> entry : modifiedFiles.entrySet()) {
            output.append("\t");
            // A version of -1 marks a file whose object no longer exists on the server. Any other
            // value is treated as a plain modification.
            if (entry.getValue() == -1) {
                output.append("(deleted on server) ");
            }
            output.append(entry.getKey().getAbsolutePath());
            output.append("\n");
        }
        return output;
    }

    /**
     * Intersects the two lists with List.contains, which uses File.equals, and keeps the order of
     * locallyModified. The leading newline makes up for the server section's missing blank line.
     */
    protected StringBuilder printConflictFiles(List<File> locallyModified, List<File> modifiedOnServer) {
        StringBuilder output = new StringBuilder();
        List<File> conflictFiles = new ArrayList<>();
        for (File file : locallyModified) {
            if (modifiedOnServer.contains(file)) {
                conflictFiles.add(file);
            }
        }
        if (conflictFiles.size() > 0) {
            output.append("\n");
            output.append(conflictFiles.size());
            output.append(conflictFiles.size() == 1 ? " file" : " files");
            output.append(conflictFiles.size() == 1 ? " has been " : " have been ");
            output.append("modified both locally, and on the server:\n");
            for (File file : conflictFiles) {
                output.append("\t");
                output.append(file.getAbsolutePath());
                output.append("\n");
            }
        }
        return output;
    }

    /**
     * Each path is preceded by "\n\t" after the "detected:" header, so only one newline ends the
     * section.
     */
    protected StringBuilder printNewFiles(List<File> newFiles, boolean newLine) {
        StringBuilder output = new StringBuilder();
        if (newLine) {
            output.append("\n");
        }
        output.append(newFiles.size());
        output.append(" new");
        output.append(newFiles.size() == 1 ? " file" : " files");
        output.append(newFiles.size() == 1 ? " has been " : " have been ");
        output.append("detected:");
        for (File file : newFiles) {
            output.append("\n\t");
            output.append(file.getAbsolutePath());
        }
        output.append("\n");
        return output;
    }

    /**
     * Takes names rather than File objects, because missing entries exist only on the server.
     */
    protected StringBuilder printMissingFiles(List<String> missingMetadataInDump) {
        StringBuilder output = new StringBuilder();
        output.append(missingMetadataInDump.size());
        output.append(missingMetadataInDump.size() == 1 ? " file" : " files");
        output.append(missingMetadataInDump.size() == 1 ? " is " : " are ");
        output.append("missing from dump (deleted locally):");
        for (String fileName : missingMetadataInDump) {
            output.append("\n\t");
            output.append(fileName);
        }
        output.append("\n");
        return output;
    }

    /**
     * Fetches the project's full object list from the server through the client held by the
     * context.
     */
    protected StringBuilder printServerContent() throws IOException {
        StringBuilder output = new StringBuilder();
        AbstractShellClient shellClient = context.getShellClient();
        MdObjectsList objectsList = shellClient.getObjectsList(context);
        output.append(printMdList(objectsList));
        return output;
    }

    /**
     * Writes one block per type, in the order MdObjectType.getList() returns, with the type's
     * object names sorted and tab-indented. Example: a type "tables" holding b and a becomes
     * "tables:\n\ta\n\tb\n\t\n".
     */
    protected StringBuilder printMdList(MdObjectsList objectsList) {
        StringBuilder output = new StringBuilder();
        for (String mdObjectType : MdObjectType.getList()) {
            // The list returned for each type is iterated directly, so this loop depends on
            // getObjectsList returning a list for every type it is given.
            List<MdObjectDTO> objects = objectsList.getObjectsList(mdObjectType);
            List<String> nameList = new ArrayList<>();
            for (MdObjectDTO mdObject : objects) {
                nameList.add(mdObject.getName());
            }
            output.append(mdObjectType);
            output.append(":\n\t");
            if (nameList.size() > 0) {
                Collections.sort(nameList);
                for (int i = 0; i < nameList.size(); i++) {
                    output.append(nameList.get(i));
                    // Names are separated by newline and tab; after the last name, every type
                    // except "views" ends with a line holding only a tab.
                    if (i < nameList.size() - 1) {
                        output.append("\n\t");
                    } else {
                        if (!mdObjectType.equals("views")) {
                            output.append("\n\t\n");
                        }
                    }
                }
            } else {
                // An empty type prints this placeholder, followed by a blank line unless the type
                // is "views".
                output.append("[no objects]");
                if (!mdObjectType.equals("views")) {
                    output.append("\n\n");
                }
            }
        }
        return output;
    }
}
