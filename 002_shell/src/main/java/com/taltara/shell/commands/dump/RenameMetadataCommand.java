/*
 * Renames a metadata object in the open dump through a Spring Shell command, and updates other
 * dumped objects that refer to it by name. The command is offered only while a dump is open. Both
 * names are first reduced to a form with the .json extension and a bare form. The dump must not
 * already hold the new name and must hold the old one. When the context's client is an
 * MdShellClient, the rename, the local reference rewrite and the reference push run in that order.
 * Any other client leads to a log message only.
 */
package com.taltara.shell.commands.dump;

import com.taltara.common.util.UriTool;
import com.taltara.service.md.rest.dto.MdObjectDumpDTO;
import com.taltara.shell.DumpUtils;
import com.taltara.shell.client.MdShellClient;
import com.taltara.shell.client.ReferenceReplaceUtils;
import com.taltara.shell.config.ShellContext;
import com.taltara.shell.exception.ShellExceptionHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.util.List;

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
public class RenameMetadataCommand implements CommandMarker {
   static final Logger logger = LoggerFactory.getLogger(RenameMetadataCommand.class);

   @Value("${service.name}")
   private String serviceName;

   private final ShellContext context;

   @Autowired
   public RenameMetadataCommand(final ShellContext context) {
      this.context = context;
   }

   @CliAvailabilityIndicator("renameMetadata")
   public boolean isCommandAvailable() {
      // Every step of the rename reads the open dump, so the command is hidden while no dump is
      // open.
      return context.isOpenDump();
   }

   @CliCommand(value = "renameMetadata", help = "Rename a metadata object in a local dump and on the server." +
         " If the object is referenced in some other objects by URI (/rest/projects/$projectId/md/{objectType}?name=)," +
         " the references will be renamed as well.")
   public void renameMetadataCmd(
         @CliOption(key = "objectName", mandatory = true, help = "Current name of the object (with or without .json extension)") final String objectName,
         @CliOption(key = "newName", mandatory = true, help = "New name of the object (with or without .json extension)") final String newName
   ) throws Exception {
      try {
         // A fresh request id is put into the logging MDC so that all log lines of this invocation
         // can be correlated.
         MDC.put("requestId", UriTool.randomId());
         renameObject(objectName, newName);
      } catch (Exception ex) {
         // Failures are handed to the shell exception handler instead of propagating to Spring
         // Shell.
         ShellExceptionHandler.handle(ex, context);
      }
   }

   /**
    * Rename a metadata object in a given dump.
    *
    * @param oldNameInput old name of the object to rename
    * @param newNameInput new name of the object
    */
   protected void renameObject(String oldNameInput, String newNameInput) throws IOException {
      logger.error("Renaming object {} to {}...\n", oldNameInput, newNameInput);

      // Both inputs may come with or without ".json". The extension form is used in messages and
      // in the client rename call, and the bare form (for example "sales" from "sales.json") is
      // used for dump lookups and reference matching.
      String newNameWithExt = DumpUtils.appendExtension(newNameInput, ".json");
      String oldNameWithExt = DumpUtils.appendExtension(oldNameInput, ".json");
      String newNameWithoutExt = FilenameUtils.removeExtension(newNameWithExt);
      String oldNameWithoutExt = FilenameUtils.removeExtension(oldNameWithExt);
      // The new name is checked before the old one, so a clash is reported even when the old name
      // is also absent.
      File alreadyNamedFile = DumpUtils.findMetadataInDump(context, newNameWithoutExt);
      // check if new name not already used in the dump
      if (alreadyNamedFile != null) {
         throw new FileAlreadyExistsException("File=" + newNameWithExt + " already exists in dump.");
      }
      // check if exists name to be changed in the dump
      File localFile = DumpUtils.findMetadataInDump(context, oldNameWithoutExt);
      if (localFile == null) {
         throw new FileNotFoundException("File=" + oldNameWithExt + " not found in dump.");
      }
      // apply name change and rename references to the object
      if (context.getShellClient() instanceof MdShellClient) {
         MdShellClient mdShellClient = (MdShellClient) context.getShellClient();
         // The new bare name is validated by the client before anything is changed.
         mdShellClient.mdObjectNameCheck(newNameWithoutExt);
         MdObjectDumpDTO renamedObject = mdShellClient.renameObject(context, localFile, oldNameWithExt, newNameWithExt);
         // Referencing files under the dump's metadata path are rewritten only after the rename
         // call returns, because the renamed object's content type is passed along with the old
         // and new bare names.
         List<MdObjectDumpDTO> renamedReferences =
               ReferenceReplaceUtils.replaceNameReferencesInReferencingDumpedMdObjects(context.getMetadataDumpPath().toFile(),
                     renamedObject.getContent().getType(),
                     oldNameWithoutExt,
                     newNameWithoutExt);
         // The renamed object and the list of rewritten referencing objects are handed together to
         // the client.
         mdShellClient.renameObjectReferences(context, renamedObject, renamedReferences);
      } else {
         // No rename or reference change happens here, and no exception is raised.
         logger.error("Renaming object is not supported for this project type.");
      }
   }
}
