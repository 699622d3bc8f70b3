/*
 * Creates a renamed copy of a metadata object that lives in the opened dump and writes the new
 * JSON file next to the original. copyMetadataCmd adds the .json extension to both names, locates
 * the source file through DumpUtils and hands it to createObjectCopy. That method checks the new
 * name with the server client, rejects name clashes, loads the wrapped object dump and builds a
 * fresh DTO holding only selected fields of the inner object. Datasets get origin, properties and
 * ref copied, and other types get their content; name, type, title and description are set for
 * both kinds. Exceptions from either method reach ShellExceptionHandler through the command's
 * catch.
 */
package com.taltara.shell.commands.dump;

import com.taltara.common.util.UriTool;
import com.taltara.service.md.rest.dto.MdObjectDTO;
import com.taltara.service.md.rest.dto.MdObjectDumpDTO;
import com.taltara.service.md.rest.dto.MdObjectTypeEnum;
import com.taltara.service.md.rest.dto.dataset.DatasetDTO;
import com.taltara.shell.DumpUtils;
import com.taltara.shell.client.MdShellClient;
import com.taltara.shell.config.ShellContext;
import com.taltara.shell.exception.ShellExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Paths;

import org.apache.commons.io.FilenameUtils;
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
public class CopyMetadataCommand implements CommandMarker {

    final static Logger logger = LoggerFactory.getLogger(CopyMetadataCommand.class);

    @Value("${service.name}")
    private String serviceName;
    private final ShellContext context;

    @Autowired
    public CopyMetadataCommand(final ShellContext context) {
        this.context = context;
    }

    /**
     * This indicator method is necessary to implement, in order to prevent users from
     * performing actions if they haven't yet opened a dump.
     *
     * @return if this command is currently available
     */
    @CliAvailabilityIndicator("copyMetadata")
    public boolean isCommandAvailable() {
        return context.isOpenDump();
    }

    @CliCommand(value = "copyMetadata", help = "Create a copy of an object existing in a currently opened dump." +
            "This command unwraps the object from a wrapper, " +
            "renames it and removes generated common syntax keys. " +
            "If the objectName and newName arguments are the same, the object is unwrapped only.")
    public void copyMetadataCmd(
            //@formatter:off
            @CliOption(key = "objectName", mandatory = true,
                    help = "Current name of the object (with or without .json extension)")
            final String objectName,
            @CliOption(key = "newName", mandatory = true,
                    help = "Name of the object copy (with or without .json extension)")
            final String newName
            //@formatter:on
    ) throws Exception {

        try {
            MDC.put("requestId", UriTool.randomId());

            // The extension-normalised names are used for the clash check and for messages, while
            // the lookup below is given objectName exactly as typed.
            String oldObjectName = DumpUtils.appendExtension(objectName, ".json");
            String newObjectName = DumpUtils.appendExtension(newName, ".json");
            File fileToCopy = DumpUtils.findMetadataInDump(context, objectName);
            // A missing source object is reported and the command ends without throwing.
            if (fileToCopy == null) {
                logger.error("Metadata object {} not found in dump\n", objectName);
                logger.error("Can't create a copy of this object\n");
            } else {
                createObjectCopy(fileToCopy, oldObjectName, newObjectName);
            }
        } catch (Exception ex) {
            ShellExceptionHandler.handle(ex, context);
        }
    }

    /**
     * Preconditions are checked in order: the new name passes mdObjectNameCheck, no other object
     * with that name is in the dump, and the file is a valid object dump. Nothing is written unless all
     * three hold.
     */
    protected void createObjectCopy(File file, String oldNameWithExt, String newNameWithExt) throws IOException {
        // The cast requires the context's client to be an MdShellClient; any other client type
        // throws ClassCastException, which the command's catch passes to the exception handler.
        MdShellClient mdShellClient = (MdShellClient) context.getShellClient();

        // The name check is given the bare object name, so "myView.json" is checked as "myView".
        String newNameWithoutExt = FilenameUtils.removeExtension(newNameWithExt);
        mdShellClient.mdObjectNameCheck(newNameWithoutExt); // just checks the validity of name

        File alreadyNamedFile = DumpUtils.findMetadataInDump(context, newNameWithoutExt);
        // Equal old and new names pass even though the file exists, which is how unwrapping in
        // place works: objectName "a" and newName "a.json" both become "a.json", and the unwrapped
        // object is written back to the source file's path.
        if (alreadyNamedFile != null && !newNameWithExt.equals(oldNameWithExt)) {
            throw new FileAlreadyExistsException("File=" + newNameWithExt + " already exists in dump.");
        }

        if (DumpUtils.isValidMdObjectDump(file)) {
            MdObjectDumpDTO mdObjectDump = DumpUtils.loadFileAsMdObjectDump(file);
            MdObjectDTO copy;
            // The copy is built from the object inside the wrapper, so any data held only by the
            // wrapper is not carried over.
            MdObjectDTO original = mdObjectDump.getContent();
            // For datasets the copy takes origin, properties and ref but not the generic content
            // field; other types copy only content, so their origin is not carried over.
            if (original.getType().equals(MdObjectTypeEnum.DATASET)) {
                copy = new DatasetDTO();
                copy.setOrigin(original.getOrigin());
                ((DatasetDTO) copy).setProperties(((DatasetDTO) original).getProperties());
                ((DatasetDTO) copy).setRef(((DatasetDTO) original).getRef());

            } else {
                copy = new MdObjectDTO();
                copy.setContent(original.getContent());

            }
            copy.setName(FilenameUtils.removeExtension(newNameWithExt));
            copy.setType(original.getType());
            copy.setTitle(original.getTitle());
            copy.setDescription(original.getDescription());

            // The copy lands in the source file's directory; for example datasets/a.json copied
            // under the name b.json becomes datasets/b.json.
            String parentDir = FilenameUtils.getFullPath(file.getAbsolutePath());
            String newPath = Paths.get(parentDir, newNameWithExt).toString();

            DumpUtils.saveObjectToJson(copy, newPath);
            File newFile = new File(DumpUtils.appendExtension(newPath, ".json"));

            // The file's existence after saving is the only success check; a save that throws
            // skips both messages and reaches the command's exception handler.
            if (newFile.exists()) {
                logger.error("Object {} successfully created as a copy of object {}\n", newNameWithExt, oldNameWithExt);
            } else {
                logger.error("Failed to create a copy of object {}\n", oldNameWithExt);
            }

        } else {
            logger.error("Object {} is not a valid object dump, cannot create copy of it\n", oldNameWithExt);
        }
    }
}
