/*
 * Builds a colored, line-by-line text diff between metadata objects stored as JSON in the local
 * dump directory and their versions in the current project on the server. formatDiff sorts dump
 * files into groups using DumpUtils and picks either every changed file or one named object. For
 * each file it calls formatFileDiff, which loads the local object and fetches the remote one. Both
 * are cleaned by removeAdditionalProperties, serialized with the same pretty printer and split
 * into lines by processStringInput. The lines are compared with difflib, and each delta is
 * rendered by formatDeltaOutput with up to three context lines on each side and a header from
 * formatDeltaHeader. All methods share the ShellContext for the dump path, the current project and
 * the REST client.
 */
package com.taltara.shell.client;

import com.taltara.service.md.client.MdObjectClient;
import com.taltara.service.md.exception.MdException;
import com.taltara.service.md.rest.dto.MdObjectDTO;
import com.taltara.service.md.util.AdditionalPropsAllowingMdObjectMapper;
import com.taltara.service.md.util.CanPrettyPrinter;
import com.taltara.shell.DumpUtils;
import com.taltara.shell.config.ShellContext;
import com.taltara.shell.exception.JsonSyntaxException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import difflib.Delta;
import difflib.DiffUtils;
import difflib.Patch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.fusesource.jansi.Ansi;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.shell.support.util.OsUtils;

/**
 * Client handling operations on metadata objects stored locally in dump directory
 */
public class DiffClient {

    static final Logger logger = LoggerFactory.getLogger(DiffClient.class);

    private final ShellContext context;
    /**
     * One mapper serves two jobs: it serializes objects for comparison through objectWriter, and
     * diffSyntaxErrorFile uses it to parse dump files.
     */
    private final ObjectMapper mapper = new AdditionalPropsAllowingMdObjectMapper();
    private final CanPrettyPrinter canPrettyPrinter = new CanPrettyPrinter();
    /**
     * Local and remote objects both go through this writer, so they get the same layout and can be
     * compared line by line.
     */
    private final ObjectWriter objectWriter = mapper.writer().with(canPrettyPrinter);

    /**
     * The color codes are appended straight into the returned strings; every colored line or
     * header ends with ANSI_RESET so the color does not carry over to later output.
     */
    public static final Ansi ANSI_RED = Ansi.ansi().fg(Ansi.Color.RED);
    public static final Ansi ANSI_GREEN = Ansi.ansi().fg(Ansi.Color.GREEN);
    public static final Ansi ANSI_CYAN = Ansi.ansi().fg(Ansi.Color.CYAN);
    public static final Ansi ANSI_RESET = Ansi.ansi().reset();
    /**
     * Line numbers in delta headers are shifted by this amount for every object that is not new;
     * new objects keep plain 1-based numbering.
     */
    public static final int WRAPPER_LINES = 4;

    public DiffClient(ShellContext context) {
        this.context = context;
    }

    /**
     * Generate colored diff log info, displaying differences between metadata objects
     * and their project versions.
     *
     * @param inputName name of metadata object to diff with its project version (null for all)
     * @return formatted string with diff information
     * @throws IOException on reading metadata objects
     */
    public String formatDiff(String inputName) throws IOException {
        // In the all-objects mode, files are grouped as follows: the list held in
        // unmappableMetadataFiles is only passed to diffSyntaxErrorFile. New files are unwrapped
        // mappable files filtered against the MD5 list. Local changes are the modified files kept
        // by filterUnwrappedMetadataFiles. Remote changes are the keys of the server map.
        File metadataDumpDirectory = context.getMetadataDumpPath().toFile();

        List<File> allMetadataFiles = DumpUtils.findAllMetadataInDump(metadataDumpDirectory);
        List<File> unmappableMetadataFiles = DumpUtils.filterMappableMetadataFiles(allMetadataFiles);
        List<File> mappableMetadataFiles = DumpUtils.filterUnmappableMetadataFiles(allMetadataFiles);

        List<File> unwrappedMetadataFiles = DumpUtils.filterWrappedMetadataFiles(mappableMetadataFiles);
        List<File> newMetadataFiles = DumpUtils.filterFilesPresentInMd5List(context, unwrappedMetadataFiles);

        List<File> localModifiedMetadata = DumpUtils.findModifiedMetadataInDump(
                context, metadataDumpDirectory);
        List<File> localModifiedWrappedMetadata = DumpUtils.filterUnwrappedMetadataFiles(localModifiedMetadata);

        Map<File, Long> modifiedOnServer = DumpUtils.findModifiedMetadataOnServer(context, metadataDumpDirectory);
        // Only the files are used from the server map, copied into a mutable list so that it can
        // be sorted below.
        List<File> remoteModifiedMetadata = new ArrayList<>(modifiedOnServer.keySet());

        StringBuilder completeDiff = new StringBuilder();

        String objectName = inputName;
        File foundFile = null;

        if (objectName == null) {
            // The early message is returned only when all four groups are empty; one unparsable
            // file alone is enough to skip it.
            if (localModifiedWrappedMetadata.isEmpty() && newMetadataFiles.isEmpty() && remoteModifiedMetadata.isEmpty()
                    && unmappableMetadataFiles.isEmpty()) {
                return "Local dump and project " + context.getCurrentProject() + " are identical\n";
            }

            // Sorting by case-insensitive file name gives a stable output order within each group;
            // the groups themselves are always printed local, then new, then remote.
            localModifiedWrappedMetadata.sort(new FileNameComparator());
            newMetadataFiles.sort(new FileNameComparator());
            remoteModifiedMetadata.sort(new FileNameComparator());

            for (File localModifiedFile : localModifiedWrappedMetadata) {
                // A file modified both locally and on the server is skipped here and shown only by
                // the remote loop, so it never appears twice; contains relies on File.equals,
                // which compares paths.
                if (remoteModifiedMetadata.contains(localModifiedFile)) {
                    continue;
                }
                MdObjectDTO mdObject = DumpUtils.loadFileAsMdObjectDump(localModifiedFile).getContent();
                // In this mode the header text uses the object's own name from the JSON, not the
                // file name.
                completeDiff.append(formatFileDiff(localModifiedFile, mdObject.getName(), false, false));
            }

            for (File newFile : newMetadataFiles) {
                MdObjectDTO mdObject = DumpUtils.loadFileAsClass(newFile, MdObjectDTO.class);
                completeDiff.append(formatFileDiff(newFile, mdObject.getName(), true, false));
            }

            for (File remoteModifiedFile : remoteModifiedMetadata) {
                MdObjectDTO mdObject = DumpUtils.loadFileAsMdObjectDump(remoteModifiedFile).getContent();
                completeDiff.append(formatFileDiff(remoteModifiedFile, mdObject.getName(), false, true));
            }

            // diffSyntaxErrorFile appends nothing to completeDiff; it either returns quietly or
            // throws, which ends the whole diff with no partial output.
            for (File unmappableMetadataFile : unmappableMetadataFiles) {
                diffSyntaxErrorFile(unmappableMetadataFile);
            }
        } else {
            // In single-object mode the name is matched against file names, so "foo" becomes
            // "foo.json" before the search.
            objectName = DumpUtils.appendExtension(objectName, ".json");
            // The loop does not stop at the first match, so if two folders hold a file with the
            // same name, the last one in allMetadataFiles is used.
            for (File searchedFile : allMetadataFiles) {
                if (searchedFile.getName().equals(objectName)) {
                    foundFile = searchedFile;
                }
            }
            if (foundFile == null) {
                logger.error("Object {} not found in dump\n", FilenameUtils.removeExtension(objectName));
                // Callers get null, not an empty string, when the name matches no dump file; the
                // reason is only logged.
                return null;
            } else if (unmappableMetadataFiles.contains(foundFile)) {
                diffSyntaxErrorFile(foundFile);
            } else if (newMetadataFiles.contains(foundFile)) {
                completeDiff.append(formatFileDiff(foundFile, objectName, true, false));
            } else if (remoteModifiedMetadata.contains(foundFile)) {
                completeDiff.append(formatFileDiff(foundFile, objectName, false, true));
            } else {
                completeDiff.append(formatFileDiff(foundFile, objectName, false, false));
            }
        }

        return completeDiff.toString();
    }

    /**
     * Generate formatted diff information for the given metadata object.
     * @param localFile object loaded from dump folder
     * @param objectName object name
     * @param isNewObject should this object be considered as a new one (not existing on the server)
     * @param wasModifiedOnServer was this object modified on the server and not on the local side
     * @return generated diff, or a message saying the object is identical to its project version
     * @throws IOException on reading metadata objects
     */
    private String formatFileDiff(File localFile, String objectName, boolean isNewObject, boolean wasModifiedOnServer)
            throws IOException {
        MdObjectDTO localObject;

        // New files are read as a bare MdObjectDTO; all other files are read through the dump
        // wrapper and its content is taken.
        if (isNewObject) {
            localObject = fetchLocalUnwrappedObject(localFile);
        } else {
            localObject = fetchLocalWrappedObject(localFile);
        }

        final String localObjectType = localObject.getType().toStringPlural();
        final ArrayList<String> localObjectLines = processStringInput(objectWriter.writeValueAsString(localObject));

        ArrayList<String> remoteObjectLines;
        // A new object, or one the server reports as not found, is compared with an empty list.
        // difflib then yields a single delta that holds every local line.
        if (isNewObject) {
            remoteObjectLines = new ArrayList<>();
        } else {
            MdObjectDTO remoteObject = fetchRemoteObjectByName(localObjectType, localObject.getName());
            if (remoteObject == null) {
                remoteObjectLines = new ArrayList<>(); // object was removed from server side
            } else {
                remoteObjectLines = processStringInput(objectWriter.writeValueAsString(remoteObject));
            }
        }

        // Local lines are the "original" side and remote lines the "revised" side;
        // formatDeltaOutput and formatDeltaHeader rely on this order when they pick signs and
        // colors.
        Patch patch = DiffUtils.diff(localObjectLines, remoteObjectLines);
        List<Delta> deltas = patch.getDeltas();

        // The objects count as identical after cleanup and the project-id replacement, so changes
        // only in access info, version, links or the project path do not show up.
        if (deltas.isEmpty()) {
            return "Local object " + objectName + " and its project version are identical\n";
        }

        StringBuilder objectDiff = new StringBuilder();
        objectDiff.append(OsUtils.LINE_SEPARATOR);
        objectDiff.append(formatFileHeader(localFile));

        for (Delta delta : deltas) {
            objectDiff.append(
                    formatDeltaOutput(delta, localObjectLines, isNewObject, wasModifiedOnServer));
        }

        return objectDiff.toString();
    }

    /**
     *
     * @param file local metadata object file
     */
    private MdObjectDTO fetchLocalWrappedObject(File file) throws IOException {
        // Wrapped dump files hold the object under getContent(); it is cleaned the same way as the
        // remote copy so that both serialize alike.
        MdObjectDTO localMdObject = DumpUtils.loadFileAsMdObjectDump(file).getContent();
        removeAdditionalProperties(localMdObject); // Clean up JSON
        return localMdObject;
    }

    private MdObjectDTO fetchLocalUnwrappedObject(File file) throws IOException {
        MdObjectDTO localMdObject = DumpUtils.loadFileAsClass(file, MdObjectDTO.class);
        removeAdditionalProperties(localMdObject); // Remove additional not needed props
        return localMdObject;
    }

    /**
     *
     * @param type type of metadata object
     * @param name name of metadata object
     * @return remote metadata object version
     */
    private MdObjectDTO fetchRemoteObjectByName(String type, String name) {
        // A new MdObjectClient is built on each call from the context's REST client.
        MdObjectClient mdObjectClient = new MdObjectClient(context.getCanRestClient());
        try {
            MdObjectDTO remoteObject = mdObjectClient.getMdObjectByName(context.getCurrentProject(), type, name);
            removeAdditionalProperties(remoteObject);
            return remoteObject;
        } catch (
                MdException ex) {
            // Only a 404 is turned into null, which the caller reads as a deleted object; every
            // other MdException is thrown again.
            if (HttpStatus.NOT_FOUND.equals(ex.getStatus())) {
                return null;
            } else {
                throw ex;
            }
        }
    }

    /**
     * Format single object diff.
     * @param delta delta with information about diff
     * @param localObjectLines all object lines
     * @param isNewObject should this object be considered as a new one (not existing on the server)
     * @param wasModifiedOnServer was this object modified on the server and not on the local side
     * @return formatted diff info string
     */
    private String formatDeltaOutput(Delta delta, List<String> localObjectLines, boolean isNewObject,
                                     boolean wasModifiedOnServer) {
        StringBuilder output = new StringBuilder();
        output.append(OsUtils.LINE_SEPARATOR);

        // The position is a 0-based index into localObjectLines. With p = 5, the three guards
        // below print indices 2, 3 and 4 as context, the lines just before the delta. With p = 1,
        // only index 0 is printed.
        int originalDeltaStart = delta.getOriginal().getPosition();
        int originalDeltaStartMinus1 = originalDeltaStart - 1;
        int originalDeltaStartMinus2 = originalDeltaStart - 2;

        if (originalDeltaStartMinus2 >= 1) {
            output.append("  ");
            output.append(localObjectLines.get(originalDeltaStartMinus2 - 1));
            output.append(OsUtils.LINE_SEPARATOR);
        }

        if (originalDeltaStartMinus1 >= 1) {
            output.append("  ");
            output.append(localObjectLines.get(originalDeltaStartMinus1 - 1));
            output.append(OsUtils.LINE_SEPARATOR);
        }

        if (originalDeltaStart >= 1) {
            output.append("  ");
            output.append(localObjectLines.get(originalDeltaStart - 1));
            output.append(OsUtils.LINE_SEPARATOR);
        }

        int originalDeltaSize = delta.getOriginal().getLines().size();
        // By default local lines are shown as green "+" and remote lines as red "-". When
        // wasModifiedOnServer is set, the colors and signs swap so that the server's lines appear
        // as the additions.
        for (int i = 0; i < originalDeltaSize; i++) {
            if (!wasModifiedOnServer) {
                output.append(ANSI_GREEN);
                output.append("+ ");
            } else {
                output.append(ANSI_RED);
                output.append("- ");
            }
            output.append(delta.getOriginal().getLines().get(i));
            output.append(ANSI_RESET);
            output.append(OsUtils.LINE_SEPARATOR);
        }

        int revisedDeltaSize = delta.getRevised().getLines().size();
        for (int i = 0; i < revisedDeltaSize; i++) {
            if (!wasModifiedOnServer) {
                output.append(ANSI_RED);
                output.append("- ");
            } else {
                output.append(ANSI_GREEN);
                output.append("+ ");
            }
            output.append(delta.getRevised().getLines().get(i));
            output.append(ANSI_RESET);
            output.append(OsUtils.LINE_SEPARATOR);
        }

        // Trailing context starts right after the original chunk. With p = 5, a size of 2 and 20
        // lines, indices 7, 8 and 9 are printed; each guard stops reads past the end.
        int originalDeltaEnd = originalDeltaStart + originalDeltaSize;
        int originalDeltaEndPlus1 = originalDeltaStart + originalDeltaSize + 1;
        int originalDeltaEndPlus2 = originalDeltaStart + originalDeltaSize + 2;

        if (originalDeltaEnd < localObjectLines.size()) {
            output.append("  ");
            output.append(localObjectLines.get(originalDeltaEnd));
            output.append(OsUtils.LINE_SEPARATOR);
        }

        if (originalDeltaEndPlus1 < localObjectLines.size()) {
            output.append("  ");
            output.append(localObjectLines.get(originalDeltaEndPlus1));
            output.append(OsUtils.LINE_SEPARATOR);
        }

        if (originalDeltaEndPlus2 < localObjectLines.size()) {
            output.append("  ");
            output.append(localObjectLines.get(originalDeltaEndPlus2));
            output.append(OsUtils.LINE_SEPARATOR);
        }

        int revisedDeltaStart = delta.getRevised().getPosition();
        // For an empty revised chunk the end falls one below the start, and formatDeltaHeader then
        // leaves out that side.
        int revisedDeltaEnd = revisedDeltaStart + revisedDeltaSize - 1;

        String deltaHeader = formatDeltaHeader(
                originalDeltaStart, originalDeltaEnd - 1,
                revisedDeltaStart, revisedDeltaEnd,
                isNewObject,
                wasModifiedOnServer);
        // The header is built last and put at the front, ahead of the line break added at the
        // start of the body.
        output.insert(0, deltaHeader);

        return output.toString();
    }

    /**
     * Format delta header.
     * @param originalDeltaStart start of original delta
     * @param originalDeltaEnd end of original delta
     * @param revisedDeltaStart first line number of the revised delta
     * @param revisedDeltaEnd last line number of the revised delta
     * @param isNewObject should this object be considered as a new one (not existing on the server)
     * @param wasModifiedOnServer was this object modified on the server and not on the local side
     * @return formatted header string
     */
    private String formatDeltaHeader(int originalDeltaStart, int originalDeltaEnd, int revisedDeltaStart, int revisedDeltaEnd,
                                     boolean isNewObject, boolean wasModifiedOnServer) {
        // The indices are turned into 1-based numbers here. For example, original indices 5 to 6
        // become 6 to 7, then 10 to 11 after the shift below.
        originalDeltaStart++; // line numbering
        originalDeltaEnd++;
        revisedDeltaStart++;
        revisedDeltaEnd++;

        if (!isNewObject) {
            originalDeltaStart += WRAPPER_LINES;
            originalDeltaEnd += WRAPPER_LINES;
            revisedDeltaStart += WRAPPER_LINES;
            revisedDeltaEnd += WRAPPER_LINES;
        }

        StringBuilder deltaHeader = new StringBuilder();

        deltaHeader.append(ANSI_CYAN);
        deltaHeader.append("[ ");

        String originalSign = "+";
        String revisedSign = "-";
        if (wasModifiedOnServer) {
            originalSign = "-";
            revisedSign = "+";
        }

        // One number is printed for a single-line chunk and two for a range. Nothing is printed
        // when start is greater than end, as with an empty chunk where end = start - 1.
        if (originalDeltaStart == originalDeltaEnd) {
            deltaHeader.append(originalSign);
            deltaHeader.append(originalDeltaStart);
        } else if (originalDeltaStart < originalDeltaEnd) {
            deltaHeader.append(originalSign);
            deltaHeader.append(originalDeltaStart);
            deltaHeader.append(" ");
            deltaHeader.append(originalSign);
            deltaHeader.append(originalDeltaEnd);
        }
        // The separator goes in only when both sides have at least one line, so a pure addition or
        // removal shows one side alone.
        if (originalDeltaStart <= originalDeltaEnd && revisedDeltaStart <= revisedDeltaEnd) {
            deltaHeader.append(" | ");
        }
        if (revisedDeltaStart == revisedDeltaEnd) {
            deltaHeader.append(revisedSign);
            deltaHeader.append(revisedDeltaStart);
        } else if (revisedDeltaStart < revisedDeltaEnd) {
            deltaHeader.append(revisedSign);
            deltaHeader.append(revisedDeltaStart);
            deltaHeader.append(" ");
            deltaHeader.append(revisedSign);
            deltaHeader.append(revisedDeltaEnd);
        }

        deltaHeader.append(" ]");
        deltaHeader.append(ANSI_RESET);

        return deltaHeader.toString();
    }

    private String formatFileHeader(File file) {
        StringBuilder fileHeader = new StringBuilder();

        fileHeader.append(ANSI_CYAN);
        fileHeader.append("/");
        // The header shows only the immediate parent folder and the file name, such as
        // "/folder/name.json", not the full dump path.
        fileHeader.append(Paths.get(file.getParent()).toFile().getName()); // resource folder
        fileHeader.append("/");
        fileHeader.append(file.getName()); // object file name
        fileHeader.append(ANSI_RESET);

        fileHeader.append(OsUtils.LINE_SEPARATOR);
        return fileHeader.toString();
    }

    /**
     * Create list of strings for each line of the input and replace projectID.
     * @param input input string (e.g. JSON from server)
     * @return list of strings for each line of the input
     */
    public ArrayList<String> processStringInput(String input) {
        // Lines are split on \r\n, \n or a lone \r. String.split drops trailing empty strings, so
        // a final newline adds no extra line.
        String[] linesArray = input.split("\\r?\\n|\\r");
        ArrayList<String> lines = new ArrayList<>();

        for (String line : linesArray){
            line = line.replace("\r", "");
            // With current project "abc", "/abc/" becomes "/$projectId/". Project-specific paths
            // then compare equal across both sides, and the diff output shows the placeholder.
            line = line.replace("/" + context.getCurrentProject() + "/", "/$projectId/");
            lines.add(line);
        }

        return lines;
    }

    /**
     * Remove some additional properties from the MdObject
     */
    public void removeAdditionalProperties(MdObjectDTO mdObject) {
        // Access info, version and the "links" entry would otherwise differ between the dump and
        // the server and show up as false deltas; the method changes the object in place.
        mdObject.setAccessInfo(null);
        mdObject.setVersion(null);
        mdObject
                .getAdditionalProperties()
                .remove("links"); // Remove list of object links (HATEOAS)
    }

    /**
     * The comparison is by file name alone, ignoring case, so files with the same name in
     * different folders compare as equal; List.sort keeps their existing order.
     */
    private static class FileNameComparator implements Comparator<File> {
        @Override
        public int compare(File file1, File file2) {
            return file1.getName().compareToIgnoreCase(file2.getName());
        }
    }

    /**
     * The file is read as UTF-8 and parsed with the shared mapper. Only a JSON processing failure
     * becomes a JsonSyntaxException tagged with "diff"; a successful parse returns without output.
     */
    private void diffSyntaxErrorFile(File file) throws IOException {
        try {
            String content = FileUtils.readFileToString(file, "UTF-8");
            mapper.readValue(content, MdObjectDTO.class);
        } catch (JsonProcessingException exception) {
            throw new JsonSyntaxException(file, "diff", exception);
        }
    }
}
