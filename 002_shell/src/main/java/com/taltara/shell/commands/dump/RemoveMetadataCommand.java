/*
 * Implements the removeMetadata shell command, available only while a dump is open, which deletes
 * a metadata object from the remote project and then from the local dump. One of three mutually
 * exclusive options picks the path: by name, by id, or printing removal commands for orphan
 * objects. Each deletion follows the same sequence: delete remotely, delete the local file by
 * object name, then drop the file's entry from the metadata checksum list. The orphan path deletes
 * nothing. It only prints one removeMetadata command per orphan, ordered by object type.
 */
package com.taltara.shell.commands.dump;

import com.taltara.common.util.UriTool;
import com.taltara.service.md.client.MdObjectClient;
import com.taltara.service.md.rest.dto.MdObjectDTO;
import com.taltara.service.md.rest.dto.MdObjectDumpDTO;
import com.taltara.service.md.rest.dto.MdObjectType;
import com.taltara.service.md.rest.dto.MdReferenceTree;
import com.taltara.shell.DumpUtils;
import com.taltara.shell.client.AbstractShellClient;
import com.taltara.shell.client.MdShellClient;
import com.taltara.shell.config.BannerProvider;
import com.taltara.shell.config.ShellContext;
import com.taltara.shell.exception.ShellExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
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
import org.springframework.util.FileSystemUtils;
import org.springframework.util.StringUtils;

@Component
public class RemoveMetadataCommand implements CommandMarker {

  static final Logger logger = LoggerFactory.getLogger(RemoveMetadataCommand.class);

  @Value("${service.name}")
  private String serviceName;
  private final ShellContext context;

  @Autowired
  public RemoveMetadataCommand(ShellContext context) {
    this.context = context;
  }

  /**
   * Spring Shell hides the command unless the context reports an open dump, so the handlers can
   * rely on a metadata dump path being set.
   */
  @CliAvailabilityIndicator("removeMetadata")
  public boolean isCommandAvailable() {
    return context.isOpenDump();
  }

  @CliCommand(value = "removeMetadata", help = "Remove a metadata object from the project and from the dump. " +
          "The file must be located in a currently opened dump, and must not be new.")
  public void removeMetadataCmd(
          @CliOption(key = "objectName", mandatory = false, help = "Name of the object (with or without " +
                  "\".json\" extension).") final String objectName,
          @CliOption(key = "objectId", mandatory = false, help = "ID of the object.") final String objectId,
          @CliOption(key = "orphanObjects", mandatory = false, specifiedDefaultValue = "true",
                  unspecifiedDefaultValue = "false", help = "Prints a sequence of removeMetadata commands to " +
                  "delete orphan metadata objects.") final Boolean orphanObjects)
          throws Exception {
    try {
      MDC.put("requestId", UriTool.randomId());

      // check for incorrect arguments combination
      int argsUsed = 0;
      // Counts how many selectors were given. A blank name or id counts as absent. orphanObjects
      // defaults to false when omitted, so unboxing it on 360 does not hit null.
      argsUsed = StringUtils.hasText(objectName) ? argsUsed + 1 : argsUsed;
      argsUsed = StringUtils.hasText(objectId) ? argsUsed + 1 : argsUsed;
      argsUsed = orphanObjects ? argsUsed + 1 : argsUsed;

      // With two options given, for example a name plus --orphanObjects, this logs an error and
      // returns before any remote call.
      if (argsUsed > 1) {
        logger.error(BannerProvider.ANSI_MAGENTA + "You can specify only one of --objectName, --objectId and --orphanObjects " +
                "options" + BannerProvider.ANSI_RESET);
        return;
      }

      // objectName
      if (StringUtils.hasText(objectName)) {
        removeObjectByName(objectName);
      } else if (StringUtils.hasText(objectId)) {
        // objectId
        removeObjectById(objectId);
      } else if (orphanObjects){
        // orphanObjects
        createRemoveOrphansList();
      } else {
        logger.error(BannerProvider.ANSI_MAGENTA + "You must specify at least one of --objectName, --objectId and --orphanObjects" +
                " options" + BannerProvider.ANSI_RESET);
      }
    } catch (Exception ex) {
      // Every failure, including the IOExceptions from the helpers, goes to the shared handler
      // instead of propagating out of the command.
      ShellExceptionHandler.handle(ex, context);
    }
  }

  /**
   * The remote lookup and deletion use the name with its extension removed, and the checksum path
   * uses the name with .json. FilenameUtils strips only the last extension, so "sales.json"
   * becomes "sales", while "sales" stays "sales".
   */
  private void removeObjectByName(String objectName) throws IOException {
    logger.error("Removing object {} from project {}...\n", objectName, context.getCurrentProject());
    String nameWithExt = DumpUtils.appendExtension(objectName, ".json");
    String nameWithoutExt = FilenameUtils.removeExtension(objectName);

    MdShellClient shellClient = (MdShellClient) context.getShellClient();
    // check remote
    MdObjectClient mdObjectClient = new MdObjectClient(context.getCanRestClient());
    MdObjectDTO remoteObject = mdObjectClient.getMdObjectByName(context.getCurrentProject(), nameWithoutExt);

    // Nothing is touched locally unless the object exists remotely. The remote object's type also
    // determines the dump subfolder used for the checksum entry.
    if (remoteObject != null) {
      // remove remote
      String objectType = remoteObject.getType().toStringPlural();
      // The remote delete happens before the local one. If it throws, the dump and checksum list
      // stay unchanged.
      shellClient.removeObjectByName(context, objectType, nameWithoutExt);
      logger.error("Remote object {} successfully deleted from the project", nameWithoutExt);

      // remove from dump
      removeObjectLocally(nameWithoutExt);

      // remove from metadata checksum list
      File file = Paths.get(context.getMetadataDumpPath().toString(), objectType, nameWithExt).toFile();
      shellClient.removeMetadataChecksumListElement(context, file);
    } else {
      logger.error("Object {} not found in the project, no local files were deleted\n", objectName);
    }
  }

  /**
   * Finds the object by loading every metadata file in the dump and comparing ids. An id present
   * in the project but not in the dump is reported as not found.
   */
  private void removeObjectById(String objectId) throws IOException {
    logger.error("Removing object {} from project {}...\n", objectId, context.getCurrentProject());

    // dump search
    List<MdObjectDTO> objectsToDelete = new ArrayList<>();
    List<File> metadataFiles = DumpUtils.findAllMetadataInDump(context.getMetadataDumpPath().toFile());
    for (File metadataFile : metadataFiles) {
      MdObjectDumpDTO mdObjectDump = DumpUtils.loadFileAsMdObjectDump(metadataFile);
      if (mdObjectDump.getContent().getId().equals(objectId)) {
        objectsToDelete.add(mdObjectDump.getContent());
      }
    }

    if (objectsToDelete.isEmpty()) {
      logger.error("Object {} not found in the project, no local files were deleted\n", objectId);
      return;
    }

    // remove
    AbstractShellClient shellClient = context.getShellClient();
    // Every dump file with a matching id is handled in turn. Each removal uses that file's type,
    // while the remote call always passes the requested id.
    for (MdObjectDTO mdObject : objectsToDelete)  {
      shellClient.removeObjectById(context.getCurrentProject(), mdObject.getType().toStringPlural(), objectId);
      logger.error("Remote object with id {} successfully deleted from the project", objectId);

      // remove from dump
      removeObjectLocally(mdObject.getName());

      // remove from metadata checksum list
      File file = Paths.get(context.getMetadataDumpPath().toString(),
              mdObject.getType().toStringPlural(), DumpUtils.appendExtension(mdObject.getName(), ".json")).toFile();
      shellClient.removeMetadataChecksumListElement(context, file);
    }
  }

  /**
   * Locates the file by object name, not by path. The existence check after deleting decides which
   * outcome is logged.
   */
  private void removeObjectLocally(String objectName) throws IOException {
    File fileToDelete = DumpUtils.findMetadataInDump(context, objectName);
    if (fileToDelete != null && fileToDelete.exists()) {
      FileSystemUtils.deleteRecursively(fileToDelete);
      if (!fileToDelete.exists()) {
        logger.error("Local file {} successfully deleted\n", fileToDelete.getName());
      } else {
        logger.error("Failed to delete local file {}\n", fileToDelete.getName());
      }
    } else {
      logger.error("File {} was not found in dump.\n", objectName);
    }
  }

  /**
   * Prints commands only, so the user can review them and run the deletions in the printed order.
   */
  private void createRemoveOrphansList() {
    MdShellClient shellClient = (MdShellClient) context.getShellClient();
    List<MdReferenceTree> orphanObjects = shellClient.getOrphanObjects(context);

    if (orphanObjects.isEmpty()) {
      logger.error("\nThere are no orphan objects in project {}\n", context.getCurrentProject());
      return;
    }

    // order remove sequence by object type
    orphanObjects.sort(new MdReferenceTreeComparator());

    StringBuilder removeMetadataOutput = new StringBuilder();
    for (MdReferenceTree orphanObject: orphanObjects) {
      removeMetadataOutput.append("removeMetadata --objectName ");
      removeMetadataOutput.append(orphanObject.getName());
      removeMetadataOutput.append("\n");
    }

    logger.error("\nRun these {} commands to remove all orphan objects:\n", orphanObjects.size());
    logger.error("{}\n", removeMetadataOutput);
  }

  /**
   * Compares only the rank that MdObjectType.getOrderedOfType assigns to each tree's plural type
   * name. Names are ignored, so trees of the same type compare as equal.
   */
  private static class MdReferenceTreeComparator implements Comparator<MdReferenceTree> {
    @Override
    public int compare(MdReferenceTree tree1, MdReferenceTree tree2) {
      int order1 = MdObjectType.getOrderedOfType(tree1.getType().toStringPlural());
      int order2 = MdObjectType.getOrderedOfType(tree2.getType().toStringPlural());

      return Integer.compare(order1, order2);
    }
  }
}
