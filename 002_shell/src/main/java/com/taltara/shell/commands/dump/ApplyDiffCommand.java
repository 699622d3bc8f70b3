/*
 * Builds a metadata diff between a source project and the project currently open in the shell,
 * applies it to the opened dump, and then tells the user which follow-up commands to run. The
 * command first refuses to run if the dump holds locally modified metadata. It then asks
 * DiffProjectClient to create the diff and apply it. The added, modified and deleted lists of the
 * returned diff decide which hints are printed. The availability check and the destination project
 * ID both come from the shared ShellContext, and any exception goes to ShellExceptionHandler
 * instead of propagating.
 */
package com.taltara.shell.commands.dump;

import com.taltara.common.util.UriTool;
import com.taltara.service.md.rest.dto.MdObjectType;
import com.taltara.shell.DumpUtils;
import com.taltara.shell.client.DiffProjectClient;
import com.taltara.shell.config.ShellContext;
import com.taltara.shell.dto.DiffListDTO;
import com.taltara.shell.exception.CleverMapsShellException;
import com.taltara.shell.exception.ShellExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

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
public class ApplyDiffCommand implements CommandMarker {

    static final Logger logger = LoggerFactory.getLogger(ApplyDiffCommand.class);

    private final ShellContext context;
    /**
     * Created once in the constructor from the same context, so it works against whatever project
     * and dump that context holds at call time.
     */
    private final DiffProjectClient diffProjectClient;

    @Autowired
    public ApplyDiffCommand(final ShellContext context) {
        this.context = context;
        diffProjectClient = new DiffProjectClient(context);

    }

    /**
     * This indicator method is necessary to implement, in order to prevent users from
     * performing actions if they haven't yet opened a dump.
     *
     * @return if this command is currently available
     */
    @CliAvailabilityIndicator("applyDiff")
    public boolean isCommandAvailable() {
        // Spring Shell consults this before running applyDiff, so the command body can rely on a
        // dump being open.
        return context.isOpenDump();
    }

    @CliCommand(value = "applyDiff", help = "Create and apply metadata diff between two live projects.")
    public void applyDiffCmd(
            //@formatter:off
            @CliOption(key = "sourceProject", mandatory = true,
                    help = "Project ID of the source project") final String sourceProject,
            @CliOption(key = "objectTypes", mandatory = false,
                    help = "List of object types to be compared." +
                            "Example = \"views,indicators,metrics\"") final String[] objectTypeNames
            //@formatter:on
    ) throws Exception {

        try {
            // Tags the log lines of this invocation with a fresh request ID through the SLF4J
            // mapped diagnostic context; the entry is not removed when the method ends.
            MDC.put("requestId", UriTool.randomId());

            String destinationProject = context.getCurrentProject();
            // The body runs if either ID is non-null; when both are null the command ends
            // silently.
            if (sourceProject != null || destinationProject != null) {
                // Runs before any server call, so a dump with local edits fails with an exception
                // before a diff is created or applied over them.
                checkModifiedFilesInDump();

                // Without --objectTypes every type from MdObjectType.getList() is compared; a
                // value such as "views,indicators" narrows the diff to those types.
                List<String> objectTypes = objectTypeNames == null ? MdObjectType.getList() : Arrays.asList(objectTypeNames);

                DiffListDTO diffs = diffProjectClient.createDiff(sourceProject, destinationProject, objectTypes);
                // The returned text is printed only when the diff contains deleted objects, where
                // it lists the commands that remove them.
                String output = diffProjectClient.applyDiff(diffs);
                logger.error("\nDiff successfully applied to dump\n");

                if (diffs.getAdded().size() > 0) {
                    logger.error("Run addMetadata to add new objects");
                }
                if (diffs.getModified().size() > 0) {
                    logger.error("Run pushProject to push the changes in modified objects");
                }
                if (diffs.getDeleted().size() > 0) {
                    // For example, three deleted objects print "Run these 3 commands to remove the
                    // deleted objects:" followed by the text from applyDiff.
                    logger.error("Run these " + diffs.getDeleted().size() + " commands to remove the deleted objects:\n");
                    logger.error(output);
                } else {
                    logger.error("");
                }
            }
        } catch (Exception ex) {
            ShellExceptionHandler.handle(ex, context);
        }
    }

    /**
     * Collects the files under the metadata dump directory that DumpUtils reports as locally
     * modified; an empty list lets the caller continue, and any other count aborts with a message
     * pointing to pushProject.
     */
    private void checkModifiedFilesInDump() throws IOException {
        File metadataDumpPath = context.getMetadataDumpPath().toFile();
        List<File> locallyModifiedMetadata = DumpUtils.findModifiedMetadataInDump(context, metadataDumpPath);
        if (locallyModifiedMetadata.size() > 0) {
            throw new CleverMapsShellException("Currently opened dump contains " + locallyModifiedMetadata.size()
                    + " locally modified files. Applying a diff will most likely fail." +
                    " Please sync this dump with the project on the server (using pushProject).");
        }
    }
}
