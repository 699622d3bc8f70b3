/*
 * Implements the shell's "status" command, which either compares the files of the current local
 * dump with what has been recorded for the project or lists the objects stored on the server. In
 * local mode statusCmd collects metadata and data files from the dump directories through
 * FileTools and the shared ShellContext. It sorts them and merges them into new and locally
 * modified lists, then has the print helpers build text sections that are appended to one
 * StringBuilder and printed at the end. In remote mode it asks the context's shell client for the
 * project's object list and formats it according to the client's concrete type. Every helper
 * returns a fresh StringBuilder, so the order of appends in statusCmd alone fixes the order of the
 * sections; any exception goes to ShellExceptionHandler.
 */
package com.taltara.shell.commands;

import com.taltara.common.rest.util.UriTool;
import com.taltara.service.md.rest.dto.MdObjectType;
import com.taltara.service.metadata.rest.dto.FileList;
import com.taltara.shell.FileTools;
import com.taltara.shell.client.AbstractShellClient;
import com.taltara.shell.client.MdShellClient;
import com.taltara.shell.client.MetadataShellClient;
import com.taltara.shell.config.ShellContext;
import com.taltara.shell.exception.ShellExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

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
public class StatusCommand implements CommandMarker {
    static final Logger logger = LoggerFactory.getLogger(StatusCommand.class);
    @Value("${service.name}")
    private String serviceName;

    /**
     * Shared session state supplying the current project and dump, the dump paths, the shell
     * client and the exit-on-error flag.
     */
    private ShellContext context;

    /**
     * Each phrase is used both in the "No files have been ..." line and in the heading of the
     * matching list, so the two read the same.
     */
    private static final String LOCALLY_MODIFIED = "modified locally";
    private static final String MODIFIED_ON_SERVER = "modified on the server";

    @Autowired
    public StatusCommand(ShellContext context) {
        this.context = context;
    }

    /**
     * Spring Shell offers "status" only after a dump has been selected, so the header can always
     * name a current dump.
     */
    @CliAvailabilityIndicator({ "status" })
    public boolean isCommandAvailable() {
        return context.getCurrentDump() != null;
    }

    /**
     * The remote flag is false when the option is omitted and true when it is given without a
     * value.
     */
    @CliCommand(value = { "status" }, help = "List status of local files and files on the server.")
    public void statusCmd(
            @CliOption(key = { "remote" },
                    mandatory = false,
                    specifiedDefaultValue = "true",
                    unspecifiedDefaultValue = "false",
                    help = "List all objects located on the server.") boolean remote

    ) {

        try {

            // Tags every log line of this run with a fresh random requestId through the SLF4J MDC.
            MDC.put("requestId", UriTool.randomId());
            // Collects all local-mode sections; in remote mode it stays empty and the final
            // println prints only a blank line.
            StringBuilder output = new StringBuilder();
            if (!remote) {

                // The header is printed at once, before scanning, so it appears even if scanning
                // throws.
                System.out.println(printFirstLineStatus());

                // Create a list of all metadata JSON files stored in current dump
                File metadataDumpDirectory = context.getMetadataDumpPath().toFile();
                List<File> allMetadataFiles = FileTools.findAllMetadataInDump(metadataDumpDirectory);

                // This file can't be mapped properly. It could be corrupted, or somehow otherwise wrong
                List<File> unmappableMetadataFiles = FileTools.filterMappableMetadataFiles(allMetadataFiles);
                List<File> mappableMetadataFiles = FileTools.filterUnmappableMetadataFiles(allMetadataFiles);

                // Files that are not on server (have not been pulled or pushed yet). Since they were not pushed, they can't have any unpulled
                // changes from the server.
                List<File> unwrappedMetadataFiles = FileTools.filterWrappedMetadataFiles(mappableMetadataFiles);
                // Files not yet wrapped are filtered once more against the MD5 list kept in the
                // context, giving the metadata counted as new.
                List<File> newMetadataFiles = FileTools.filterFilesPresentInMd5List(context, unwrappedMetadataFiles);

                List<File> locallyModifiedMetadata = FileTools.findModifiedMetadataInDump(context, metadataDumpDirectory);
                // Maps a file to a number; printModifiedOnServer reads -1 as a file deleted on the
                // server.
                Map<File, Long> modifiedOnServer = new HashMap<>();

                // As well as data files..
                File dataDumpDirectory = context.getDataDumpPath().toFile();
                List<File> newDataFiles = FileTools.findNewDataInDump(dataDumpDirectory);
                List<File> locallyModifiedData = FileTools.findModifiedDataInDump(context, dataDumpDirectory);

                // Sort output
                modifiedOnServer = new TreeMap<>(modifiedOnServer);
                // Each list is sorted on its own before concatenation, so the combined lists show
                // sorted metadata first, then sorted data.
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

                // Print unmappable files
                if (unmappableMetadataFiles.size() > 0) {
                    output.append(printUnmappableFiles(unmappableMetadataFiles));
                }

                // New files can't be modified, so drop them from the lists of modified files
                for (File file : newFiles) {
                    if (locallyModified.contains(file)) {
                        locallyModified.remove(file);
                    }
                    if (modifiedOnServer.containsKey(file)) {
                        modifiedOnServer.remove(file);
                    }
                }

                // Only when all three groups are empty is the single up-to-date line printed
                // instead of the per-group sections.
                if (locallyModified.size() == 0 && modifiedOnServer.size() == 0 && newFiles.size() == 0) {
                     // All files match with the server
                     output.append(printAllFilesUpToDate());
                } else {
                    // For example, with no local changes and two new files this appends "No files
                    // have been modified locally" followed by a blank line.
                    if (locallyModified.size() == 0) {
                        // If there are no locally modified files, but there are newFiles, or files modifiedOnServer, print new line for better clarity
                        output.append(printNoFilesModified(LOCALLY_MODIFIED, newFiles.size() > 0 || modifiedOnServer.size() > 0));
                    } else {
                        output.append(printModifiedLocally(locallyModified));
                    }

                    if (modifiedOnServer.size() == 0) {
                        // If there are no newFiles, new line won't be printed
                        output.append(printNoFilesModified(MODIFIED_ON_SERVER, newFiles.size() > 0 || modifiedOnServer.size() > 0));
                    } else {
                        output.append(printModifiedOnServer(modifiedOnServer));
                    }

                    // Print files that have been modified both locally and on the server
                    if (locallyModified.size() > 0 && modifiedOnServer.size() > 0) {
                        // The keys are copied into a list because printConflictFiles takes two
                        // lists.
                        List<File> modifiedOnServerList = new ArrayList<File>(modifiedOnServer.keySet());
                        output.append(printConflictFiles(locallyModified, modifiedOnServerList));
                    }

                    // Print newly added files
                    if (newFiles.size() > 0) {
                        // Print extra empty row after the list of files modified on the server
                        output.append(printNewFiles(newFiles, modifiedOnServer.size() > 0));
                    }
                }

            } else {
                // List all of the objects on the server
                System.out.println(printFirstLineServer());
                // Performs the remote call; its result is printed directly rather than added to
                // output.
                System.out.println(printServerContent());
            }

            // Print everything we collected in proper order
            System.out.println(output);

        } catch (Exception ex) {
            // The flag from the context decides whether the handler ends the shell after reporting
            // the error.
            ShellExceptionHandler.handle(ex, context.isExitOnError());
        }
    }

    /**
     * Builds the local-mode header; its trailing newline plus println leaves a blank line under
     * it.
     */
    protected StringBuilder printFirstLineStatus() {
        StringBuilder output = new StringBuilder();
        output.append("Checking status of project ");
        output.append(context.getCurrentProject());
        output.append(" (");
        output.append(context.getProjectTitle());
        output.append(") ");
        output.append("against dump ");
        output.append(context.getCurrentDump());
        output.append("...\n");

        return output;
    }

    /**
     * Builds the remote-mode header, naming the server by its relative URL instead of the dump.
     */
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
     * The phrase completes "No files have been ..."; newLine adds a blank separator line before
     * the next section.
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
     * With one file this gives "1 file has been detected as corrupted. This file can't be ...";
     * with three it gives "3 files have been ... These files ...", followed by one tab-indented
     * absolute path per line and a closing blank line.
     */
    protected StringBuilder printUnmappableFiles(List<File> unmappableFiles) throws IOException {
        StringBuilder output = new StringBuilder();
        output.append(unmappableFiles.size());
        output.append((unmappableFiles.size() == 1) ? " file" : " files");
        output.append((unmappableFiles.size() == 1) ? " has been" : " have been");
        output.append(" detected as corrupted.");
        output.append((unmappableFiles.size() == 1) ? " This file" : " These files");
        output.append(" can't be added or pushed to the project:\n");

        for (File file : unmappableFiles) {
            output.append("\t");
            output.append(file.getAbsolutePath());
            output.append("\n");
        }
        output.append("\n");

        return output;
    }

    /**
     * Same singular and plural handling as printUnmappableFiles, followed by one tab-indented
     * absolute path per line and a closing blank line.
     */
    protected StringBuilder printModifiedLocally(List<File> modifiedFiles) throws IOException {
        StringBuilder output = new StringBuilder();
        output.append(modifiedFiles.size());
        output.append((modifiedFiles.size() == 1) ? " file" : " files");
        output.append((modifiedFiles.size() == 1) ? " has been " : " have been ");
        output.append(LOCALLY_MODIFIED);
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
     * Unlike the other lists this one ends without a blank line; printNewFiles adds a leading one
     * when this map is non-empty.
     */
    protected StringBuilder printModifiedOnServer(Map<File, Long> modifiedFiles) throws IOException {
        StringBuilder output = new StringBuilder();
        output.append(modifiedFiles.size());
        output.append((modifiedFiles.size() == 1) ? " file" : " files");
        output.append((modifiedFiles.size() == 1) ? " has been " : " have been ");
        output.append(MODIFIED_ON_SERVER);
        output.append(":\n");
        for (Map.Entry<File, Long> entry : modifiedFiles.entrySet()) {
            output.append("\t");
            // A value of -1 marks a file deleted on the server
            if (entry.getValue() == -1) {
                output.append("(deleted) ");
            }
            output.append(entry.getKey().getAbsolutePath());
            output.append("\n");
        }

        return output;
    }

    /**
     * Keeps the files of locallyModified that also appear in modifiedOnServer, in locallyModified
     * order; with no overlap it returns an empty builder and prints nothing.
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
            // The leading newline separates this section from the server list above it.
            output.append("\n");
            output.append(conflictFiles.size());
            output.append((conflictFiles.size() == 1) ? " file" : " files");
            output.append((conflictFiles.size() == 1) ? " has been " : " have been ");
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
     * With two files this builds "2 new files have been detected:" followed by "\n\t/a\n\t/b" and
     * a final newline; newLine prepends a blank line.
     */
    protected StringBuilder printNewFiles(List<File> newFiles, boolean newLine) {
        StringBuilder output = new StringBuilder();
        if (newLine) {
            output.append("\n");
        }
        output.append(newFiles.size());
        output.append(" new");
        output.append((newFiles.size() == 1) ? " file" : " files");
        output.append((newFiles.size() == 1) ? " has been " : " have been ");
        output.append("detected:");
        for (File file : newFiles) {
            output.append("\n\t");
            output.append(file.getAbsolutePath());
        }
        output.append("\n");

        return output;
    }

    /**
     * Makes one remote call; if the client is neither a MetadataShellClient nor an MdShellClient,
     * the result is empty.
     */
    protected StringBuilder printServerContent() {
        StringBuilder output = new StringBuilder();

        AbstractShellClient shellClient = context.getShellClient();
        FileList fileList = shellClient.getObjectsList(context.getCurrentProject());

        if (shellClient instanceof MetadataShellClient) {
            output.append(printMetadataList(fileList));
        } else if (shellClient instanceof MdShellClient) {
            output.append(printMdList(fileList));
        }

        return output;
    }

    /**
     * Walks the types in the order MdObjectType.getList returns them, writing "type:" and then the
     * tab-indented names.
     */
    protected StringBuilder printMdList(FileList fileList) {
        StringBuilder output = new StringBuilder();

        for (String mdObjectType : MdObjectType.getList()) {
            List<String> nameList = fileList.getObjectsList(mdObjectType);
            output.append(mdObjectType);
            output.append(":\n\t");
            // For a type "x" with names a and b the output is "x:\n\ta\n\tb\n\t\n"; for "views"
            // the trailing "\n\t\n" is left out.
            if (nameList.size() > 0) {
                for (int i = 0; i < nameList.size(); i++) {
                    output.append(nameList.get(i));
                    if (i < nameList.size() - 1) {
                        output.append("\n\t");
                    } else {
                        if (!mdObjectType.equals("views")) {
                            output.append("\n\t");
                            output.append("\n");
                        }
                    }
                }
            } else {
                // A type with no names prints "[no objects]", followed by a blank line for every
                // type except "views".
                output.append("[no objects]");
                if (!mdObjectType.equals("views")) {
                    output.append("\n\n");
                }
            }
        }

        return output;
    }

    /**
     * Prints the sections in a fixed order; datasets and mapOptions are joined with "\n\t" and get
     * no trailing newline, while the other sections end each entry with one.
     */
    protected StringBuilder printMetadataList(FileList fileList) {
        StringBuilder output = new StringBuilder();

        output.append("datasets:\n\t");
        // The datasets file is listed (nothing when the server has none), and the same applies to
        // "mapOptions" below.
        output.append(String.join("\n\t", fileList.getObjectsList("datasets")));
        output.append("\n\nfeatureCollections:\n");
        for (String featureCollection : fileList.getObjectsList("featureCollections")) {
            output.append("\t");
            output.append(featureCollection);
            output.append("\n");
        }
        output.append("\nuiComponents:\n");
        // The list is looked up under the key "uicomponents", while its heading is written as
        // "uiComponents".
        for (String uicomponent : fileList.getObjectsList("uicomponents")) {
            output.append("\t");
            output.append(uicomponent);
            output.append("\n");
        }
        output.append("\ndetails:\n");
        for (String detail : fileList.getObjectsList("details")) {
            output.append("\t");
            output.append(detail);
            output.append("\n");
        }
        output.append("\nmapOptions:\n\t");
        output.append(String.join("\n\t", fileList.getObjectsList("mapOptions")));

        return output;
    }
}
