/*
 * Renames a metadata object in the local dump and on the server, then rewrites the objects that
 * refer to it. renameObject gives both names a .json extension and rejects the rename when the new
 * name already exists in the dump or the old one is missing. With an MdShellClient it validates
 * the new name, renames the object, collects the referencing objects through a NameLinkReplacer
 * and passes them all to renameObjectReferences. For other client types it only logs that renaming
 * is unsupported.
 */
package com.taltara.shell.commands;

import com.taltara.common.rest.util.UriTool;
import com.taltara.service.md.rest.dto.MdObjectDumpDTO;
import com.taltara.shell.FileTools;
import com.taltara.shell.client.MdShellClient;
import com.taltara.shell.client.NameLinkReplacer;
import com.taltara.shell.config.ShellContext;
import com.taltara.shell.exception.ShellExceptionHandler;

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

@Component
public class RenameMetadataCommand implements CommandMarker {

    static final Logger logger = LoggerFactory.getLogger(RenameMetadataCommand.class);

    @Value(value = "${service.name}")
    private String serviceName;

    private ShellContext context;

    @Autowired
    public RenameMetadataCommand(ShellContext context) {
        this.context = context;
    }

    @CliAvailabilityIndicator({"renameMetadata"})
    public boolean isCommandAvailable() {
        return context.getCurrentDump() != null;
    }

    /**
     * Rename a metadata object in the local dump and on the server.
     *
     * @param objectName Existing object which should be renamed
     * @param newName    New name of the object
     */
    @CliCommand(value = "renameMetadata", help = "Rename a metadata object in current dump and on the server.")
    public void renameMetadataCmd(
            @CliOption(key = "objectName", mandatory = true, help = "Name of the existing object to be renamed.") String objectName,
            @CliOption(key = "newName", mandatory = true, help = "New name of the object.") String newName) {
        try {
            MDC.put("requestId", UriTool.randomId());
            renameObject(objectName, newName);
        } catch (Exception ex) {
            ShellExceptionHandler.handle(ex, context.isExitOnError());
        }
    }

    protected void renameObject(String oldObjectName, String newObjectName) throws IOException {
        logger.error("Renaming object {} to {}...\n", oldObjectName, newObjectName);
        // Dump files are looked up by file name, so both names get a .json extension before the
        // lookups below.
        String newName = FileTools.appendExtension(newObjectName, ".json");
        String oldName = FileTools.appendExtension(oldObjectName, ".json");
        File alreadyNamedFile = FileTools.findMetadataInDump(context, newName);
        // Both existence checks run before anything is changed, so a name clash or a missing
        // object aborts with an IOException and leaves the dump and the server as they were.
        if (alreadyNamedFile != null) {
            throw new IOException("Object with name=" + newName + " already exists in dump=" + context.getCurrentDump());
        }
        File localFile = FileTools.findMetadataInDump(context, oldName);
        if (localFile == null) {
            throw new IOException("Object=" + oldObjectName + " not found in dump=" + context.getCurrentDump() + "\n");
        }
        if (context.getShellClient() instanceof MdShellClient) {
            MdShellClient mdShellClient = (MdShellClient) context.getShellClient();
            // The name check receives the new name as typed, without the added extension.
            mdShellClient.mdObjectNameCheck(newObjectName);
            // The replacer is built from the local file's parent directory name and the two names
            // as typed.
            NameLinkReplacer replacer = new NameLinkReplacer(localFile.getParentFile().getName(), oldObjectName, newObjectName);
            // The rename must come first, because the reference scan below uses the renamed
            // object's content.
            MdObjectDumpDTO renamedObject = mdShellClient.renameObject(context, localFile, oldName, newName);
            // Scans the whole metadata dump directory and returns the objects whose content was
            // rewritten by the replacer.
            List<MdObjectDumpDTO> renamedReferences = mdShellClient.replaceURIReferences(context.getMetadataDumpPath().toFile(),
                    renamedObject.getContent(), replacer );
            // Receives both the renamed object and the rewritten referencing objects to complete
            // the rename.
            mdShellClient.renameObjectReferences(context, renamedObject, renamedReferences);
        } else {
            logger.error("Renaming object is not supported for this project type.");
        }
    }

}
