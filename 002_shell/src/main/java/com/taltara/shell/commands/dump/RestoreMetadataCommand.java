/*
 * Restores metadata from the open dump to the server, either for one named object or for the whole
 * dump. The client returns an MdRestoreCollection, and each of its three parts triggers one
 * follow-up. Objects to add go through AddMetadataCommand, and objects to restore are pushed
 * through PushProjectCommand. Server objects missing from the dump are only listed, together with
 * removeMetadata commands for deleting them. Any exception goes to the shell exception handler.
 */
package com.taltara.shell.commands.dump;

import com.taltara.common.util.UriTool;
import com.taltara.shell.MdRestoreCollection;
import com.taltara.shell.client.AbstractShellClient;
import com.taltara.shell.config.ShellContext;
import com.taltara.shell.exception.ShellExceptionHandler;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.shell.core.CommandMarker;
import org.springframework.shell.core.annotation.CliAvailabilityIndicator;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;
import org.springframework.shell.support.util.OsUtils;
import org.springframework.stereotype.Component;

/**
 * Restore metadata - add and push changed metadata, list server objects missing in the dump
 */
@Component
public class RestoreMetadataCommand implements CommandMarker {
   final static Logger logger = LoggerFactory.getLogger(RestoreMetadataCommand.class);

   private final ShellContext context;

   @Autowired
   public RestoreMetadataCommand(final ShellContext context) {
      this.context = context;
   }

   @CliAvailabilityIndicator("restoreMetadata")
   public boolean isCommandAvailable() {
      return context.isOpenDump();
   }

   @CliCommand(value = "restoreMetadata", help = "Restore a metadata object from a local dump onto server." +
         " If the --objectName parameter is not specified, restoreMetadata will restore, add and push " +
         "all changed objects in the dump." +
         " For objects present on server and not in local dump," +
         " restoreMetadata prints list of removeMetadata commands to delete server objects.")
   public void restoreMetadataCmd(
         @CliOption(key = "objectName", mandatory = false, help = "Name of the object to restore (with or without .json extension)") final String objectName
   ) throws Exception {
      try {
         MDC.put("requestId", UriTool.randomId());

         AbstractShellClient shellClient = context.getShellClient();
         MdRestoreCollection restoreCollection;
         // Leaving out --objectName restores everything in the dump.
         if (objectName != null) {
            restoreCollection = shellClient.restoreSingleObject(context, objectName);
         } else {
            restoreCollection = shellClient.restoreAllObjects(context);
         }

         if (restoreCollection.hasMdObjectsToAdd()) {
            // The original objectName is passed on, so in whole-dump mode the add command receives
            // null.
            new AddMetadataCommand(context).addMetadataCmd(objectName);
         }
         if (restoreCollection.hasMdObjectsToRestore()) {
            // Only the objects to restore are pushed, with an empty list as the second argument.
            new PushProjectCommand(context).pushMetadata(restoreCollection.getMdObjectsToRestore(), Collections.emptyList());
         }
         if (restoreCollection.hasMdObjectsToDelete()) {
            // Nothing is deleted automatically. The user gets the listing and the commands to run,
            // logged at error level.
            logger.error(printRemoveCommands(restoreCollection.getMdObjectsToDelete()));
         }

      } catch (Exception ex) {
         ShellExceptionHandler.handle(ex, context);
      }
   }

   /**
    * For the names ["a", "b"], the result is the header line, then "\ta" and "\tb", then the
    * second header, then "\t removeMetadata --objectName a" and the same for b. Each line ends
    * with the platform line separator. An empty list yields only the two headers.
    */
   protected String printRemoveCommands(List<String> mdObjectNamesToDelete) {
      StringBuilder output = new StringBuilder();
      output.append("Following metadata objects are present on the server and not in the dump:");
      output.append(OsUtils.LINE_SEPARATOR);
      for (String mdObjectName : mdObjectNamesToDelete) {
         output.append("\t");
         output.append(mdObjectName);
         output.append(OsUtils.LINE_SEPARATOR);
      }
      output.append("You can delete them with following commands:");
      output.append(OsUtils.LINE_SEPARATOR);
      for (String mdObjectName : mdObjectNamesToDelete) {
         output.append("\t removeMetadata --objectName ");
         output.append(mdObjectName);
         output.append(OsUtils.LINE_SEPARATOR);
      }
      return output.toString();
   }
}
