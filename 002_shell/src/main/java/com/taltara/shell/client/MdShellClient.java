package com.taltara.shell.client;

import com.taltara.common.client.CanRestClient;
import com.taltara.service.md.client.MdObjectClient;
import com.taltara.service.md.exception.MdException;
import com.taltara.service.md.rest.dto.GenerateDatasetRequestDTO;
import com.taltara.service.md.rest.dto.MdObjectDTO;
import com.taltara.service.md.rest.dto.MdObjectDumpDTO;
import com.taltara.service.md.rest.dto.MdObjectType;
import com.taltara.service.md.rest.dto.MdObjectTypeEnum;
import com.taltara.service.md.rest.dto.MdObjectsDTO;
import com.taltara.service.md.rest.dto.MdObjectsList;
import com.taltara.service.md.rest.dto.MdReferenceTree;
import com.taltara.service.md.rest.dto.dataset.DatasetDTO;
import com.taltara.service.md.util.AdditionalPropsAllowingMdObjectMapper;
import com.taltara.service.md.util.CanPrettyPrinter;
import com.taltara.service.md.util.ETag;
import com.taltara.service.md.util.UriUtils;
import com.taltara.service.project.client.ProjectClient;
import com.taltara.service.project.rest.dto.Role;
import com.taltara.shell.DumpUtils;
import com.taltara.shell.MdRestoreCollection;
import com.taltara.shell.config.ShellContext;
import com.taltara.shell.exception.CleverMapsShellException;
import com.taltara.shell.exception.JsonSyntaxException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import difflib.Chunk;
import difflib.Delta;
import difflib.DiffUtils;
import difflib.Patch;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.shell.support.util.OsUtils;
import org.springframework.util.Assert;

/**
 * Handles functions regarding metadata objects.
 */
public class MdShellClient extends AbstractShellClient {

  private static final Logger logger = LoggerFactory.getLogger(MdShellClient.class);
  private final ObjectMapper mapper = new AdditionalPropsAllowingMdObjectMapper();
  private final MdObjectClient mdObjectClient;

  public MdShellClient(CanRestClient canRestClient) {
    this.mdObjectClient = new MdObjectClient(canRestClient);
  }

  /**
   * Get all metadata objects from server for the current project.
   *
   * @param context relevant shell context
   * @return {@link MdObjectsList} containing all metadata objects
   */
  @Override
  public MdObjectsList getObjectsList(ShellContext context) {
    MdObjectsList objectsList = new MdObjectsList();
    ProjectClient projectClient = new ProjectClient(context.getCanRestClient());
    Role projectRole = projectClient.getMembershipInProject(context.getCurrentProject()).getRole();

    for (String mdObjectType : MdObjectType.getList()) {

      // Data permissions are requested only for project ADMINs; other roles get an empty list
      // without a request.
      if (mdObjectType.equals("dataPermissions") && !projectRole.equals(Role.ADMIN)) {
        objectsList = objectsList.withDataPermissions(new ArrayList<>());
        continue;
      }

      List<MdObjectDTO> mdObjects =
          mdObjectClient.getMdObjects(context.getCurrentProject(), mdObjectType);
      switch (mdObjectType) {
        case "attributeStyles":
          objectsList = objectsList.withAttributeStyles(mdObjects);
          break;
        case "dashboards":
          objectsList = objectsList.withDashboards(mdObjects);
          break;
        case "dataPermissions":
          objectsList = objectsList.withDataPermissions(mdObjects);
          break;
        case "datasets":
          objectsList = objectsList.withDatasets(mdObjects);
          break;
        case "exports":
          objectsList = objectsList.withExports(mdObjects);
          break;
        case "indicatorDrills":
          objectsList = objectsList.withIndicatorDrills(mdObjects);
          break;
        case "indicators":
          objectsList = objectsList.withIndicators(mdObjects);
          break;
        case "maps":
          objectsList = objectsList.withMaps(mdObjects);
          break;
        case "markers":
          objectsList = objectsList.withMarkers(mdObjects);
          break;
        case "markerSelectors":
          objectsList = objectsList.withMarkerSelectors(mdObjects);
          break;
        case "metrics":
          objectsList = objectsList.withMetrics(mdObjects);
          break;
        case "projectSettings":
          objectsList = objectsList.withProjectSettings(mdObjects);
          break;
        case "views":
          objectsList = objectsList.withViews(mdObjects);
          break;
        // An unknown type is logged and left unset in the result.
        default:
          logger.error("\"" + mdObjectType + "\" is not a valid MdObject type.");
          break;
      }
    }

    return objectsList;
  }

  /**
   * Get an object reference tree for the specified metadata object and current project.
   *
   * @param context relevant shell context
   * @param objectName name of the root metadata object to get the tree for
   * @param includeDatasets if true, datasets are included in the tree
   * @return a list of all objects included in the specified object reference tree
   */
  public List<String> getObjectsTree(ShellContext context, String objectName,
      boolean includeDatasets) {
    MdReferenceTree tree =
        mdObjectClient.getReferenceTree(context.getCurrentProject(), objectName, includeDatasets);

    Set<String> objectNames = parseReferenceTree(tree, new HashSet<>());
    return new ArrayList<>(objectNames);
  }

  /**
   * The set keeps each name once, even when it appears in several branches, so the list built from
   * it has no fixed order.
   */
  private Set<String> parseReferenceTree(MdReferenceTree tree, Set<String> objectNames) {
    objectNames.add(tree.getName());
    for (MdReferenceTree reference : tree.getReferences()) {
      parseReferenceTree(reference, objectNames);
    }

    return objectNames;
  }

  /**
   * Get all orphan objects for the current project. An orphan object is an object that is not
   * referenced in any other object in the project.
   *
   * @param context relevant shell context
   * @return List of orphan objects
   */
  public List<MdReferenceTree> getOrphanObjects(ShellContext context) {
    List<MdReferenceTree> trees = mdObjectClient.getReferenceOrphans(context.getCurrentProject());
    Set<MdReferenceTree> allObjectReferences = new HashSet<>();

    for (MdReferenceTree tree : trees) {
      Set<MdReferenceTree> objectReferences = flattenReferenceTree(tree, new HashSet<>());
      allObjectReferences.addAll(objectReferences);
    }

    return new ArrayList<>(allObjectReferences);
  }

  /**
   * All nodes go into one set, so a node reached from several orphan trees is kept once, as
   * decided by MdReferenceTree equality.
   */
  private Set<MdReferenceTree> flattenReferenceTree(
      MdReferenceTree tree, Set<MdReferenceTree> objectReferences) {
    objectReferences.add(tree);
    for (MdReferenceTree reference : tree.getReferences()) {
      flattenReferenceTree(reference, objectReferences);
    }

    return objectReferences;
  }

  /**
   * Download all metadata objects from server for the current project.
   *
   * @param context relevant shell context
   */
  @Override
  public void dumpObjectsLocal(ShellContext context) throws IOException {
    String projectId = context.getCurrentProject();
    ProjectClient projectClient = new ProjectClient(context.getCanRestClient());
    Role projectRole = projectClient.getMembershipInProject(context.getCurrentProject()).getRole();

    for (String mdObjectType : MdObjectType.getList()) {

      // Data permissions are skipped for roles other than ADMIN. Types with no objects produce no
      // log line.
      if (mdObjectType.equals("dataPermissions") && !projectRole.equals(Role.ADMIN)) {
        continue;
      }

      MdObjectsDTO mdObjects = mdObjectClient.getMdObjects(projectId, mdObjectType);
      if (!mdObjects.isEmpty()) {
        logger.error("Dumping " + mdObjectType);
        for (MdObjectDTO mdObject : mdObjects) {
          wrapAndSaveMdObject(context, mdObject);
        }
      }
    }
  }

  /**
   * Saves an MdObject to JSON in the metadata dump. MdObjects should be dumped only using this
   * method to keep unified approach of dumping. Method includes wrapping the MdObject in to
   * mdObjectDumpDTO. Current project id is used as url of wrapper.
   *
   * @param context relevant shell context
   * @param mdObject MdObject to dump
   * @throws IOException if any exception is raised
   */
  public void wrapAndSaveMdObject(ShellContext context, MdObjectDTO mdObject) throws IOException {
    Assert.notNull(context, "ShellContext is null.");
    Assert.notNull(mdObject, "MdObject is null.");

    // The ETag is read before references are replaced, using the id and type of the object as
    // given. The stored version comes from this ETag, not from the object body.
    String serverETagValue = headMdObjectETag(context.getCurrentProject(), mdObject);

    // wrap and dump
    mdObject =
        ReferenceReplaceUtils.replaceReferencesInMdObject(
            mdObject, new ProjectIdLinkReplacer(mdObject.getName()));

    mdObject.setVersion(new ETag(serverETagValue).getVersion());
    MdObjectDumpDTO objectDump = DumpUtils.wrapMdObject(context.getCurrentProject(), mdObject);

    String filename = DumpUtils.appendExtension(mdObject.getName(), ".json");
    File typeDirectory = createMetadataSubfolder(context.getMetadataDumpPath().toFile(),
        mdObject.getType());

    Path path = Paths.get(typeDirectory.toString(), filename);
    DumpUtils.saveObjectToJson(objectDump, path.toString());

    // The checksum entry is written after the file, so it covers the content just saved.
    putMetadataChecksumListElement(context, path.toFile());
  }

  /**
   * This method is used by {@code addMetadata} command.
   *
   * @param projectId Id of the project
   * @param file relevant JSON file
   * @param silent if true, any error message will not be printed
   * @throws IOException when saveObjectToJson fails.
   */
  @Override
  public void addObject(String projectId, File file, boolean silent) throws IOException {
    Assert.hasText(projectId, "Missing property projectId.");
    Assert.notNull(file, "File path of object to add is null.");

    MdObjectDTO mdObject;
    try {
      String content = FileUtils.readFileToString(file, "UTF-8");
      mdObject = mapper.readValue(content, MdObjectDTO.class);
    } catch (JsonProcessingException exception) {
      throw new JsonSyntaxException(file, "addMetadata", exception);
    }

    try {
      // The object name must equal the file name without its extension, e.g. "a.json" must hold
      // name "a".
      if (!mdObject.getName().equals(FilenameUtils.removeExtension(file.getName()))) {
        throw new CleverMapsShellException(
            "JSON object name=" + mdObject.getName() + " and the filename=" + file.getName()
                + " do not match.");
      }
      // Links are switched to projectId before the post and back again in the server's answer
      // before that answer is saved.
      mdObject =
          ReferenceReplaceUtils.replaceReferencesInMdObject(
              mdObject, new ProjectIdPlaceholderLinkReplacer(projectId, mdObject.getName()));

      MdObjectDTO createdMdObject = mdObjectClient.postMdObject(projectId, mdObject);
      createdMdObject =
          ReferenceReplaceUtils.replaceReferencesInMdObject(
              createdMdObject, new ProjectIdLinkReplacer(mdObject.getName()));

      String serverETagValue = headMdObjectETag(projectId, createdMdObject);

      createdMdObject.setVersion(new ETag(serverETagValue).getVersion());
      MdObjectDumpDTO objectDump = DumpUtils.wrapMdObject(projectId, createdMdObject);
      // The source file is overwritten with the wrapped object as created, carrying the version
      // from the server's ETag.
      DumpUtils.saveObjectToJson(objectDump, file.getAbsolutePath());
    } catch (MdException ex) {
      // silent only suppresses the log line; the MdException is always rethrown.
      if (!silent) {
        logger.error("Failed to add object " + file.getName());
      }
      throw ex;
    }
  }

  /**
   * Uploads modified JSON file (of MdObject) to the server. This method is used by {@code
   * pushMetadata} command.
   *
   * @param projectId the id of the current project
   * @param file JSON file we are pushing to the server
   * @throws IOException if any IO error occurs
   */
  @Override
  public void pushObject(String projectId, File file) throws IOException {
    Assert.hasText(projectId, "Missing property projectId.");
    Assert.notNull(file, "File path of object to push is null.");

    MdObjectDumpDTO mdObjectDump = validateAndMapToMdObjectDump(file);
    MdObjectDTO mdObject = mdObjectDump.getContent();

    try {
      mdObject =
          ReferenceReplaceUtils.replaceReferencesInMdObject(
              mdObject, new ProjectIdPlaceholderLinkReplacer(projectId, mdObject.getName()));
      // The dump holds the version as a string; a non-numeric value throws NumberFormatException
      // here.
      mdObject.setVersion(Long.parseLong(mdObjectDump.getVersion()));

      // The object is updated by the id stored in the file, so a changed name in the file renames
      // the same server object.
      MdObjectDTO updatedMdObject =
          mdObjectClient.putMdObject(
              projectId, mdObject.getType().toStringPlural(), mdObject.getId(), mdObject);
      updatedMdObject =
          ReferenceReplaceUtils.replaceReferencesInMdObject(
              updatedMdObject, new ProjectIdLinkReplacer(mdObject.getName()));

      String serverETagValue = headMdObjectETag(projectId, updatedMdObject);

      updatedMdObject.setVersion(new ETag(serverETagValue).getVersion());
      MdObjectDumpDTO objectDump = DumpUtils.wrapMdObject(projectId, updatedMdObject);
      DumpUtils.saveObjectToJson(objectDump, file.getAbsolutePath());
    } catch (MdException ex) {
      logger.error("Failed to push object " + file.getName());
      throw ex;
    }
  }

  private MdObjectDumpDTO validateAndMapToMdObjectDump(File file) throws IOException {
    MdObjectDumpDTO mdObjectDump;

    try {
      DumpUtils.validateMdObjectDump(file);
      String content = FileUtils.readFileToString(file, "UTF-8");
      mdObjectDump = mapper.readValue(content, MdObjectDumpDTO.class);
      // As in addObject, the content name must match the file name without its extension.
      if (!mdObjectDump.getContent().getName().equals(FilenameUtils.removeExtension(file.getName()))) {
        throw new CleverMapsShellException(
            "JSON object name=" + mdObjectDump.getContent().getName() + " and the filename=" + file.getName()
                + " do not match.");
      }
    } catch (JsonProcessingException exception) {
      throw new JsonSyntaxException(file, "pushProject", exception);
    }

    return mdObjectDump;
  }

  @Override
  public void removeObjectByName(ShellContext context, String mdObjectType, String filename) {
    Assert.notNull(context, "Context cannot be null.");
    Assert.hasText(mdObjectType, "Missing property type.");
    Assert.hasText(filename, "Missing filename of object to delete.");

    // The extension is dropped from filename, e.g. "a.json" looks up the object named "a".
    String objectName = FilenameUtils.removeExtension(filename);
    MdObjectDTO mdObject = mdObjectClient.getMdObjectByName(context.getCurrentProject(), mdObjectType, objectName);

    mdObjectClient.deleteMdObjectById(context.getCurrentProject(), mdObjectType, mdObject.getId());
  }

  /**
   * Deletes a remote metadata object by its ID.
   *
   * @param projectId the ID of the current project
   * @param mdObjectType the type of the metadata object
   * @param id the ID of the metadata object to delete
   */
  @Override
  public void removeObjectById(String projectId, String mdObjectType, String id) {
    Assert.hasText(projectId, "Missing property projectId.");
    Assert.hasText(mdObjectType, "Missing property type.");
    Assert.hasText(id, "Missing id of object to delete.");

    mdObjectClient.deleteMdObjectById(projectId, mdObjectType, id);
  }

  public DatasetDTO generateDataset(String projectId, String name, String subtype,
      String primaryKey, String geometry, File csvFile, Character csvSeparator, Character csvQuote,
      Character csvEscape) throws IOException {
    Assert.hasText(projectId, "Missing property projectId.");
    Assert.hasText(name, "Missing property name.");
    Assert.hasText(subtype, "Missing property subtype.");
    Assert.notNull(csvFile, "Missing csv file.");

    String csvContent = DumpUtils.loadCsvLines(csvFile, 10);

    // Null optional arguments are passed as empty Optionals.
    return mdObjectClient.generateDataset(projectId, name, subtype,
        Optional.ofNullable(primaryKey),
        csvContent, Optional.ofNullable(geometry),
        Optional.ofNullable(csvSeparator),
        Optional.ofNullable(csvQuote),
        Optional.ofNullable(csvEscape));
  }

  public DatasetDTO generateDataset(String projectId,
      GenerateDatasetRequestDTO generateRequest) {
    Assert.hasText(projectId, "Missing property projectId.");
    Assert.notNull(generateRequest, "GenerateDatasetRequest must not be null.");

    return mdObjectClient.generateDataset(projectId, generateRequest);
  }

  public MdObjectDumpDTO renameObject(ShellContext context, File localFile, String oldName,
      String newName) throws IOException {
    Assert.notNull(context, "ShellContext is null.");
    Assert.notNull(localFile, "LocalFile is null.");
    Assert.hasText(oldName, "Missing oldName of object to be renamed.");
    Assert.hasText(newName, "Missing newName of object to be renamed.");

    // The renamed file must exist before the old one is deleted and the push begins.
    File renamedLocalFile = DumpUtils.renameLocalObject(localFile, newName);
    if (!renamedLocalFile.exists()) {
      throw new IOException("Failed to rename local object " + oldName);
    }

    logger.error("Object:");
    logger.error("\tLocal object {} successfully renamed to {}", oldName, newName);
    FileUtils.deleteQuietly(localFile);

    AbstractShellClient shellClient = context.getShellClient();

    String oldObjectName = FilenameUtils.removeExtension(oldName);
    String newObjectName = FilenameUtils.removeExtension(newName);
    // The pushed file keeps the object's id, so the server object is renamed rather than created
    // anew.
    shellClient.pushObject(context.getCurrentProject(), renamedLocalFile);
    logger.error("\tRemote object {} successfully renamed to {}\n", oldObjectName, newObjectName);

    // The checksum list drops the old file's entry and records the renamed file.
    shellClient.removeMetadataChecksumListElement(context, localFile);
    shellClient.putMetadataChecksumListElement(context, renamedLocalFile);

    return DumpUtils.loadFileAsMdObjectDump(renamedLocalFile);
  }

  public void renameObjectReferences(ShellContext context,
      MdObjectDumpDTO objectDumpToRename, List<MdObjectDumpDTO> renamedReferences)
      throws IOException {
    logger.error("Object references:");
    if (renamedReferences.isEmpty()) {
      logger.error("\tThis object is not referenced in any other object(s).\n");
    } else {
      for (MdObjectDumpDTO renamedReference : renamedReferences) {
        String objectName = renamedReference.getContent().getName();
        String filename = DumpUtils.appendExtension(objectName, ".json");

        // Each reference is saved at <dump>/<plural type>/<name>.json, pushed, and its checksum
        // entry updated, one reference after another.
        Path path = Paths.get(context.getMetadataDumpPath().toString(),
            renamedReference.getContent().getType().toStringPlural(), filename);
        DumpUtils.saveObjectToJson(renamedReference, path.toAbsolutePath().toString());
        String objectType = objectDumpToRename.getContent().getType().toString();
        logger.error("\tRenamed {} reference(s) key in local file {} "
            + "and uploaded it", objectType, filename);

        AbstractShellClient shellClient = context.getShellClient();
        shellClient.pushObject(context.getCurrentProject(), path.toFile());
        shellClient.putMetadataChecksumListElement(context, path.toFile());
      }
      logger.error("");
    }
  }

  /**
   * Loads JSON as POJOs from the given path. If {@code namesToLoad} is not empty, only the
   * specified {@link DatasetDTO} are loaded from the path.
   *
   * @param path path from which to load the JSON files
   * @param namesToLoad a list of {@link DatasetDTO} names to load
   * @return List of processed POJOs
   */
  @Override
  public List<DatasetDTO> loadDatasetsFromPath(File path, List<String> namesToLoad) throws IOException {
    // namesToLoad must not be null.
    List<DatasetDTO> datasets = new ArrayList<>();
    // listFiles returns null when path is not a readable directory, and an empty list is then
    // returned.
    File[] files = path.listFiles();

    if (files != null) {
      for (File datasetFile : files) {
        DatasetDTO dataset;
        // Files in dump form are unwrapped; others are read as a plain DatasetDTO. A non-dataset
        // object in a dump throws ClassCastException at the cast.
        if (DumpUtils.isValidMdObjectDump(datasetFile)) {
          MdObjectDumpDTO mdObjectDump = DumpUtils.loadFileAsMdObjectDump(datasetFile);
          dataset = (DatasetDTO) DumpUtils.unwrapMdObject(mdObjectDump);
        } else {
          dataset = DumpUtils.loadFileAsClass(datasetFile, DatasetDTO.class);
        }

        // only the requested datasets are kept, or all of them if none were requested
        if (namesToLoad.isEmpty() || namesToLoad.contains(dataset.getName())) {
          datasets.add(dataset);
        }
      }
    }
    return datasets;
  }

  /**
   * Saves the given objects in the given path
   *
   * @param datasets list of objects to save
   * @param path path to save the objects in
   * @throws IOException if creation of folder or saving go wrong.
   */
  @Override
  public void saveDatasetsToPath(List<DatasetDTO> datasets, File path) throws IOException {
    // An existing directory is reused; a missing one that mkdirs cannot create throws.
    if (!path.exists() && !path.mkdirs()) {
      throw new IOException("Failed to create directory=" + path);
    }
    for (DatasetDTO dataset : datasets) {
      String datasetName = DumpUtils.appendExtension(dataset.getName(), ".json");
      Path finalPath = Paths.get(path.toString(), datasetName);

      DumpUtils.saveObjectToJson(dataset, finalPath.toString());
    }
  }

  /**
   * Saves the list of {@link MdObjectDTO} objects in the given folder.
   *
   * @param mdObjects list of mdObjects to save
   * @param path path to the parent folder to save the objects in
   * @throws IOException if creation of folder or saving go wrong.
   */
  public void saveMdObjectsToPath(List<MdObjectDTO> mdObjects, File path) throws IOException {
    if (!path.exists() && !path.mkdirs()) {
      throw new IOException("Failed to create directory=" + path);
    }

    for (MdObjectDTO mdObject : mdObjects) {
      String mdObjectName = DumpUtils.appendExtension(mdObject.getName(), ".json");
      String type = mdObject.getType().toStringPlural();
      // Each object goes to a subfolder named after its plural type, e.g.
      // <path>/datasets/<name>.json.
      Path finalPath = Paths.get(path.toString(), type, mdObjectName);

      DumpUtils.saveObjectToJson(mdObject, finalPath.toString());
    }
  }

  /**
   * Returns the proper path to save the Datasets in.
   *
   * @param context relevant shell context
   * @return the path to save the datasets in
   */
  @Override
  public File getCurrentDatasetsPath(ShellContext context) {
    return Paths.get(context.getMetadataDumpPath().toString(),
        "datasets").toFile();
  }

  /**
   * Dumps metadata from the server, if there is a configured Dump.
   * If metadata was modified and on server there is new version, new version dumped on the side.
   * If metadata was not modified locally and there is nor new version on server, it is up-to-date.
   * If metadata was modified locally but is deleted on the server, the metadata object is unwrapped.
   * If metadata was not modified but is deleted on the server, the local object is deleted.
   * If metadata was not modified but on server there is new version, new version is dumped.
   * Otherwise, error messages are printed.
   * With the force flag, new version from server is dumped on existing metadata object.
   *
   * @param context relevant shell context
   * @param objectName name of the object to fetch
   * @param force if metadata should be forcefully fetched and overwritten
   * @throws IOException if parsing files fails
   */
  @Override
  public void fetchSingleObject(ShellContext context, String objectName, boolean force) throws IOException {
    logger.error("Fetching object {}..." + OsUtils.LINE_SEPARATOR, objectName);
    String nameWithoutExtension = DumpUtils.removeExtension(objectName, ".json");

    MdObjectDTO serverMdObjectDTO = getMdObjectByName(context, nameWithoutExtension);

    // With force the local file is never examined. The server object overwrites it, or, when there
    // is none, only a message is logged.
    if (force) {
      if (serverMdObjectDTO == null) {
        logger.error("Object {} does not exist.", objectName);
      } else {
        wrapAndSaveMdObject(context, serverMdObjectDTO);
        logger.error("Dumping object {} with force enabled",
            serverMdObjectDTO.getName());
        logger.error("Fetching completed.");
      }
      return;
    }

    File localMdFile = DumpUtils.findMetadataInDump(context, objectName);

    if (serverMdObjectDTO == null && localMdFile == null) {
      logger.error("Object {} does not exist.", objectName);
      return;
    } else if (localMdFile == null) {
      dumpMissingFiles(context, Collections.singletonList(serverMdObjectDTO));
      return;
    }

    boolean isModifiedLocally = DumpUtils.modifiedSinceDumpMd5(localMdFile, context.getDumpMetadataFile());
    boolean isValidMdDumpObject = DumpUtils.isValidMdObjectDump(localMdFile);

    // No server object here means the local file is either unwrapped to a plain object, when it
    // was modified and is a valid dump, or deleted.
    if (serverMdObjectDTO == null) {
      if (isModifiedLocally && isValidMdDumpObject) {
        unwrapDeletedFilesOnServerAndLocallyModified(context, Collections.singletonList(localMdFile));
      } else {
        deleteUnmodifiedLocalFiles(context, Collections.singletonList(localMdFile));
      }

      logger.error("Fetching completed.");
      return;
    }

    if (!isValidMdDumpObject) {
      logger.error("Object {} is not valid metadata object." + OsUtils.LINE_SEPARATOR, objectName);

      logger.error("Fix the metadata object or use --force to fetch and overwrite local object."
          + OsUtils.LINE_SEPARATOR);
      return;
    }

    MdObjectDTO localMdObjectDTO = DumpUtils.unwrapMdObject(DumpUtils.loadFileAsMdObjectDump(localMdFile));

    // Only a strictly higher server version updates the file. An equal or lower one is reported as
    // up-to-date, even when the local file was modified.
    if (serverMdObjectDTO.getVersion() > localMdObjectDTO.getVersion()) {
      if (isModifiedLocally) {
        dumpConflictingFiles(context, Collections.singletonList(localMdFile));
        logger.error("Fetching completed.");
      } else {
        wrapAndSaveMdObject(context, serverMdObjectDTO);
        logger.error("Dumping object {}" + OsUtils.LINE_SEPARATOR, serverMdObjectDTO.getName());
        logger.error("Fetching completed.");
      }
    } else {
      logger.error("Object {} is up-to-date.", objectName);
    }
  }

  /**
   * Returns null both when the server has no such object and when the object is a data permission
   * and the current user is not a project ADMIN. Callers handle both cases as an absent object.
   */
  private MdObjectDTO getMdObjectByName(ShellContext context, String objectName) {
    MdObjectDTO mdObjectDTO =
        mdObjectClient.getMdObjectByName(context.getCurrentProject(), objectName);

    if (cannotUserGetDataPermissionsMdObject(context, mdObjectDTO)) {
      return null;
    } else {
      return mdObjectDTO;
    }
  }

  /**
   * Returns true only for a data permission object when the project role is not ADMIN. A null
   * object returns false without asking the server for the membership; any other object costs one
   * membership request per call.
   */
  private boolean cannotUserGetDataPermissionsMdObject(ShellContext context, MdObjectDTO mdObjectDTO) {
    if (mdObjectDTO == null) {
      return false;
    }

    ProjectClient projectClient = new ProjectClient(context.getCanRestClient());
    Role projectRole = projectClient.getMembershipInProject(context.getCurrentProject()).getRole();

    return mdObjectDTO.getType().equals(MdObjectTypeEnum.DATA_PERMISSION)
        && !projectRole.equals(Role.ADMIN);
  }

  /**
   * Dumps metadata from the server, if there is a configured Dump.
   * The fetch command processes decides with each metadata object independently either metadata was modified or not.
   * If some metadata objects are modified locally it behaves differently from a metadata objects that were not modified.
   * After processing this metadata fetch it prints summary of changed modules.
   * With the force flag, new version from server is dumped on existing metadata object.
   *
   * @param context relevant shell context
   * @param force  if metadata should be forcefully fetched and overwritten
   * @throws IOException if parsing files fails
   */
  @Override
  public void fetchAllObjects(ShellContext context, boolean force) throws IOException {
    logger.error("Fetching metadata objects from server..." + OsUtils.LINE_SEPARATOR);

    File metadataDump = context.getMetadataDumpPath().toFile();

    List<File> allMetadataInDump = DumpUtils.findAllMetadataInDump(metadataDump);
    List<File> unmappableFiles = DumpUtils.filterMappableMetadataFiles(allMetadataInDump);
    // Any file that cannot be mapped stops the whole fetch before anything is read from the server
    // or changed locally.
    if(!unmappableFiles.isEmpty()) {
      printUnmappableFiles(unmappableFiles);
      logger.error("Fix these metadata objects before fetching changes or use fetch --objectName <filename> --force "
          + "to overwrite local object.");
      return;
    }

    List<File> modifiedLocally =
        DumpUtils.findModifiedMetadataInDump(context, metadataDump);
    List<MdObjectDTO> missingMdObjectsFromDump =
        DumpUtils.findAllMissingFilesInDump(context, allMetadataInDump);
    Map<File, Long> modifiedOnServer =
        DumpUtils.findModifiedMetadataOnServer(context, metadataDump);

    List<File> conflictingFiles = new ArrayList<>();
    List<File> filesForDelete = new ArrayList<>();
    List<File> filesDeletedOnServerAndLocallyModified = new ArrayList<>();
    List<File> filesModifiedOnlyOnServer = new ArrayList<>();

    // Each map value is a server version, where 0 or -1 marks an object no longer on the server. A
    // locally modified file is unwrapped if deleted on the server, overwritten with force, or
    // otherwise treated as a conflict. An unmodified file is deleted or overwritten.
    for (Map.Entry<File, Long> fileEntry : modifiedOnServer.entrySet()) {
      File file = fileEntry.getKey();
      Long serverVersion = fileEntry.getValue();

      if (modifiedLocally.contains(file)) {
        if (serverVersion == 0 || serverVersion == -1) {
          filesDeletedOnServerAndLocallyModified.add(file);
        } else if (force) {
          filesModifiedOnlyOnServer.add(file);
        } else {
          conflictingFiles.add(file);
        }
      } else {
        if (serverVersion == 0 || serverVersion == -1) {
          filesForDelete.add(file);
        } else {
          filesModifiedOnlyOnServer.add(file);
        }
      }
    }

    // The total is counted before any step runs; zero ends the fetch with nothing written.
    int changedFiles = missingMdObjectsFromDump.size() + conflictingFiles.size()
        + filesForDelete.size() + filesDeletedOnServerAndLocallyModified.size()
        + filesModifiedOnlyOnServer.size();

    if (changedFiles == 0) {
      logger.error("All objects are up-to-date, no changes made.");
      return;
    }

    dumpMissingFiles(context, missingMdObjectsFromDump);
    dumpChangesFromServer(context, filesModifiedOnlyOnServer);
    deleteUnmodifiedLocalFiles(context, filesForDelete);
    unwrapDeletedFilesOnServerAndLocallyModified(context, filesDeletedOnServerAndLocallyModified);
    dumpConflictingFiles(context, conflictingFiles);
    logger.error("Fetching completed. {} objects impacted.", changedFiles);
  }

  /**
   * Prepares restoring of a single metadata object to the server, if there is a configured Dump.
   * If the object exists only on the server, it is scheduled for deletion.
   * If the object exists only in the dump, it is unwrapped and scheduled to be added.
   * If the object exists in both places with different versions, the local version is updated
   * and the object is scheduled to be restored.
   *
   * @param context relevant shell context
   * @param objectName name of the object to restore
   * @return MdRestoreCollection that contains all object to be added, removed and updated
   * @throws IOException if loading files for validation fails
   */
  @Override
  public MdRestoreCollection restoreSingleObject(ShellContext context, String objectName)
      throws IOException {
    logger.error("Restoring object {}..." + OsUtils.LINE_SEPARATOR, objectName);
    MdRestoreCollection restoreCollection = new MdRestoreCollection();

    String nameWithoutExtension = DumpUtils.removeExtension(objectName, ".json");

    File localMdFile = DumpUtils.findMetadataInDump(context, objectName);
    MdObjectDTO serverMdObject = getMdObjectByName(context, nameWithoutExtension);

    if (localMdFile == null && serverMdObject == null) {
      logger.error("Object {} is not present in dump or on the server.", objectName);
      return restoreCollection;
    } else if (localMdFile == null) {
      restoreCollection.addMdObjectToDelete(serverMdObject.getName());
      return restoreCollection;
    }

    if (!DumpUtils.isValidMdObjectDump(localMdFile)) {
      logger.error("Object {} is not valid metadata object." + OsUtils.LINE_SEPARATOR, objectName);
      return restoreCollection;
    }

    MdObjectDumpDTO localMdObjectDump = DumpUtils.loadFileAsMdObjectDump(localMdFile);

    // An object missing on the server is unwrapped to a plain object and its checksum entry
    // removed, so it can be posted as a new object.
    if (serverMdObject == null) {
      MdObjectDTO localMdObject = DumpUtils.unwrapMdObject(localMdObjectDump);
      DumpUtils.saveObjectToJson(localMdObject, localMdFile.getAbsolutePath());
      removeMetadataChecksumListElement(context, localMdFile);
      restoreCollection.addMdObjectToAdd(localMdFile);
      return restoreCollection;
    }

    // The dump's version string is compared with the server version as text, e.g. "12" against
    // 12L.toString().
    if (localMdObjectDump.getVersion().equals(serverMdObject.getVersion().toString())) {
      logger.error("Local and server object are same.");
    } else {
      // The dump takes the server's version so that pushObject, which sends the dump version with
      // the PUT, sends the server's current one.
      localMdObjectDump.setVersion(serverMdObject.getVersion().toString());
      DumpUtils.saveObjectToJson(localMdObjectDump, localMdFile.getAbsolutePath());
      restoreCollection.addMdObjectToRestore(localMdFile);
    }

    return restoreCollection;
  }

  /**
   * Schedules deletion of all server objects that are missing in the dump, adding of all dump
   * objects that were deleted on the server, and restoring of all objects whose version on the
   * server differs from the dump.
   *
   * @param context relevant shell context
   * @return MdRestoreCollection that contains all object to be added, removed and updated
   * @throws IOException if loading files for validation fails
   */
  @Override
  public MdRestoreCollection restoreAllObjects(ShellContext context)
      throws IOException {
    logger.error("Restoring objects..." + OsUtils.LINE_SEPARATOR);

    MdRestoreCollection restoreCollection = new MdRestoreCollection();
    File metadataDump = context.getMetadataDumpPath().toFile();

    List<File> allMetadataInDump = DumpUtils.findAllMetadataInDump(metadataDump);
    List<File> unmappableFiles = DumpUtils.filterMappableMetadataFiles(allMetadataInDump);
    if (!unmappableFiles.isEmpty()) {
      printUnmappableFiles(unmappableFiles);
      logger.error("Fix these metadata objects before restoring or use fetch --objectName"
          + " <filename> --force to overwrite local object.");
      return restoreCollection;
    }

    // Server objects that have no file in the dump are scheduled for deletion by name.
    List<MdObjectDTO> mdObjectsForDelete = DumpUtils.findAllMissingFilesInDump(context, allMetadataInDump);
    mdObjectsForDelete
        .forEach(mdObject -> restoreCollection.addMdObjectToDelete(mdObject.getName()));

    Map<File, Long> modifiedOnServer = DumpUtils.findModifiedMetadataOnServer(context, metadataDump);

    for (Map.Entry<File, Long> fileEntry : modifiedOnServer.entrySet()) {
      Long serverMdVersion = fileEntry.getValue();
      File localMdFile = fileEntry.getKey();

      MdObjectDumpDTO mdObjectDump = DumpUtils.loadFileAsMdObjectDump(localMdFile);

      // As in fetchAllObjects, 0 or -1 marks an object missing on the server. It is handled like
      // the single-object case with no server object.
      if (serverMdVersion == 0 || serverMdVersion == -1) {
        MdObjectDTO localMdObject = DumpUtils.unwrapMdObject(mdObjectDump);
        DumpUtils.saveObjectToJson(localMdObject, localMdFile.getAbsolutePath());
        removeMetadataChecksumListElement(context, localMdFile);
        restoreCollection.addMdObjectToAdd(localMdFile);
      } else {
        mdObjectDump.setVersion(serverMdVersion.toString());
        DumpUtils.saveObjectToJson(mdObjectDump, localMdFile.getAbsolutePath());
        restoreCollection.addMdObjectToRestore(localMdFile);
      }
    }

    return restoreCollection;
  }

  private void unwrapDeletedFilesOnServerAndLocallyModified(ShellContext context, List<File> files) throws IOException {
    if (files.isEmpty()) {
      return;
    }
    logger.error("Following objects were deleted on "
        + "server and locally modified. They are unwrapped and can be added by addMetadata:");
    for (File file : files) {
      MdObjectDTO mdObjectDTO = DumpUtils.unwrapMdObject(DumpUtils.loadFileAsMdObjectDump(file));
      DumpUtils.saveObjectToJson(mdObjectDTO, file.getAbsolutePath());
      removeMetadataChecksumListElement(context, file);
      logger.error("\t {}", file.getName());
    }
  }

  private void dumpConflictingFiles(ShellContext context, List<File> conflictingFiles)
      throws IOException {
    if (conflictingFiles.isEmpty()) {
      return;
    }

    List<MdObjectDTO> localMdObjects = new ArrayList<>();
    List<MdObjectDTO> serverMdObjects = new ArrayList<>();
    for (File conflictingFile : conflictingFiles) {

      localMdObjects.add(DumpUtils.unwrapMdObject(DumpUtils.loadFileAsMdObjectDump(conflictingFile)));
      MdObjectDTO serverMdObject =
          getMdObjectByName(context, DumpUtils.removeExtension(conflictingFile.getName(), ".json"));
      // Every conflicting file must still have a server object. Otherwise this throws
      // IllegalArgumentException before anything is written.
      Assert.notNull(serverMdObject, "MdObject is null.");
      serverMdObjects.add(serverMdObject);
    }

    Map<File, StringBuilder> mergedMdObjects =
        mergeMdObjects(context, localMdObjects, serverMdObjects, conflictingFiles);

    logger.error("Dumping conflicting objects...");
    AbstractShellClient shellClient = context.getShellClient();
    for (Map.Entry<File, StringBuilder> mergedObject : mergedMdObjects.entrySet()) {
      File file = mergedObject.getKey();
      StringBuilder builder = mergedObject.getValue();
      // The merged text may hold conflict markers and then is not valid JSON, so it is written
      // without a JSON check.
      DumpUtils.saveStringToJsonUnchecked(builder.toString(), file.getAbsolutePath());
      shellClient.putMetadataChecksumListElement(context, file);
      logger.error("\t {}", file.getName());
    }
  }

  private Map<File, StringBuilder> mergeMdObjects(ShellContext context,
      List<MdObjectDTO> localMdObjects, List<MdObjectDTO> serverMdObjects,
      List<File> conflictingFiles) throws JsonProcessingException {
    Map<File, StringBuilder> mergedMdObjects = new HashMap<>(conflictingFiles.size());
    DiffClient diffClient = new DiffClient(context);

    CanPrettyPrinter canPrettyPrinter = new CanPrettyPrinter();
    ObjectWriter objectWriter = mapper.writer().with(canPrettyPrinter);

    // The three lists are matched by index: localMdObjects.get(i), serverMdObjects.get(i) and
    // conflictingFiles.get(i) describe the same object, in the order dumpConflictingFiles built
    // them.
    for (int i = 0; i < localMdObjects.size(); i++) {

      MdObjectDTO localMdObject = localMdObjects.get(i);
      if (!localMdObject.getType().equals(MdObjectTypeEnum.DATA_PERMISSION)
          || !cannotUserGetDataPermissionsMdObject(context, localMdObject)) {

        MdObjectDTO serverMdObject = serverMdObjects.get(i);
        // The version is read before unifyPropertiesForDiff sets it to null. This is the value
        // written into the merged wrapper.
        Long version = serverMdObject.getVersion();
        unifyPropertiesForDiff(localMdObject, serverMdObject);

        ArrayList<String> localObjectLines = diffClient
            .processStringInput(objectWriter.writeValueAsString(localMdObject));
        ArrayList<String> serverObjectLines = diffClient
            .processStringInput(objectWriter.writeValueAsString(serverMdObject));

        StringBuilder objectDiff = new StringBuilder();
        printWrapperHead(context, objectDiff, serverMdObject, version);
        performDiff(objectDiff, localObjectLines, serverObjectLines);
        printWrapperTail(objectDiff);

        mergedMdObjects.put(conflictingFiles.get(i), objectDiff);
      }
    }
    return mergedMdObjects;
  }

  /**
   * Copies id, accessInfo and the "links" property from the server object and clears both
   * versions. These fields therefore never show as differences, and only content changes produce
   * conflict blocks. Both objects are changed in place.
   */
  private void unifyPropertiesForDiff(MdObjectDTO localMdObject, MdObjectDTO serverMdObject) {
    localMdObject.setId(serverMdObject.getId());
    localMdObject.setAccessInfo(serverMdObject.getAccessInfo());
    localMdObject.setAdditionalProperty("links", serverMdObject.getAdditionalProperties().get("links"));

    serverMdObject.setVersion(null);
    localMdObject.setVersion(null);
  }

  /**
   * Writes the wrapper fields url, dumpTime and version, then opens "content". The closing brace
   * of content comes from the object's own lines, and printWrapperTail closes the wrapper. The
   * version is written as a JSON string.
   */
  private void printWrapperHead(ShellContext context, StringBuilder objectDiff,
      MdObjectDTO serverMdObject, Long version) {
    URI uri = UriUtils.objectIdToURI(
        context.getCurrentProject(),
        serverMdObject.getType().toStringPlural(),
        serverMdObject.getId()
    );

    objectDiff.append("{").append(OsUtils.LINE_SEPARATOR);
    objectDiff.append("    \"url\": \"").append(uri).append("\",").append(OsUtils.LINE_SEPARATOR);
    objectDiff.append("    \"dumpTime\": \"").append(DumpUtils.formatTimeToIso8601(new Date())).append("\",")
        .append(OsUtils.LINE_SEPARATOR);
    objectDiff.append("    \"version\": \"").append(version).append("\",").append(OsUtils.LINE_SEPARATOR);
    objectDiff.append("    \"content\": {").append(OsUtils.LINE_SEPARATOR);
  }

  private void printWrapperTail(StringBuilder objectDiff) {
    objectDiff.append("}");
  }

  /**
   * Writes the local object's lines into the builder. Each run that differs is replaced by a block
   * holding the local lines between "<<<<<<< local" and "=============" and the server lines
   * before ">>>>>>> server". Both line lists come from the same writer, so formatting alone never
   * counts as a difference.
   */
  private void performDiff(StringBuilder builder,
      ArrayList<String> localObjectLines, ArrayList<String> serverObjectLines) {
    Patch<String> patch = DiffUtils.diff(localObjectLines, serverObjectLines);

    List<Delta<String>> deltas = patch.getDeltas();
    if (deltas.isEmpty()) {
      // With no deltas the local lines are copied unchanged, starting at index 1. Index 0 is never
      // copied because printWrapperHead has already written the brace that opens the content
      // object.
      for (int i = 1; i < localObjectLines.size(); i++) {
        String line = localObjectLines.get(i);
        builder.append("    ").append(line).append(OsUtils.LINE_SEPARATOR);
      }
      return;
    }

    // currentLine indexes localObjectLines, and delta positions are zero-based indexes into the
    // same list. A delta is handled when the line before it is reached. For example, a CHANGE at
    // position 5 spanning 2 lines is met at currentLine 4: line 4 is printed, currentLine becomes
    // 5 and then 7, so lines 5 and 6 appear only on the local side of the conflict block.
    int currentLine = 1;
    Delta<String> topDelta = deltas.get(0);
    // Deltas are consumed from the front, so they must stay in the ascending position order in
    // which DiffUtils returns them.
    deltas.remove(0);
    while (currentLine < localObjectLines.size()) {
      String line = localObjectLines.get(currentLine);

      if (topDelta.getOriginal().getPosition() == currentLine + 1) {
        builder.append("    ").append(line).append(OsUtils.LINE_SEPARATOR);
        currentLine++;

        switch (topDelta.getType()) {
          case CHANGE:
          case DELETE:
            currentLine += printChangeInFile(builder, topDelta);
            break;
          case INSERT:
            printChangeInFile(builder, topDelta);
            break;
          default:
            throw new CleverMapsShellException("Unknown type of delta diff - " + topDelta.getType());
        }

        // When the list runs out, topDelta keeps the last delta. Its position is already behind
        // currentLine, so it cannot match again, and the remaining lines are copied unchanged.
        if (!deltas.isEmpty()) {
          topDelta = deltas.get(0);
          deltas.remove(0);
        }
      } else {
        builder.append("    ").append(line).append(OsUtils.LINE_SEPARATOR);
        currentLine++;
      }
    }
  }

  private int printChangeInFile(StringBuilder builder, Delta<String> delta) {
    Chunk<String> local = delta.getOriginal();
    Chunk<String> server = delta.getRevised();

    builder.append("<<<<<<< local").append(OsUtils.LINE_SEPARATOR);
    printChunk(builder, local);
    builder.append("=============").append(OsUtils.LINE_SEPARATOR);
    printChunk(builder, server);
    builder.append(">>>>>>> server").append(OsUtils.LINE_SEPARATOR);

    // Returns how many local lines the conflict block replaced, so the caller can skip past them.
    return local.size();
  }

  private void printChunk(StringBuilder builder, Chunk<String> chunk) {
    for (String line : chunk.getLines()) {
      builder.append("    ").append(line).append(OsUtils.LINE_SEPARATOR);
    }
  }

  private void deleteUnmodifiedLocalFiles(ShellContext context, List<File> filesForDelete) throws IOException {
    if (filesForDelete.isEmpty()) {
      return;
    }

    logger.error("Deleting local objects...");
    for (File file : filesForDelete) {
      String fileName = file.getName();
      // deleteQuietly reports failure by returning false, so one undeletable file does not stop
      // the others.
      if (FileUtils.deleteQuietly(file)) {
        removeMetadataChecksumListElement(context, file);
        logger.error("\t {}", fileName);
      } else {
        logger.error("Cannot delete object {}, skipping.", fileName);
      }
    }
  }

  private void printUnmappableFiles(List<File> unmappableFiles) {
    if (unmappableFiles.isEmpty()) {
      return;
    }

    logger.error("Following objects are not valid metadata files:");
    for (File file : unmappableFiles) {
      logger.error("\t {}", file.getName());
    }
  }

  private void dumpChangesFromServer(ShellContext context, List<File> modifiedOnServer)
      throws IOException {
    if (modifiedOnServer.isEmpty()) {
      return;
    }

    logger.error("Dumping objects changed on server...");
    for (File modifiedFile : modifiedOnServer) {
      String nameWithoutExtension = DumpUtils.removeExtension(modifiedFile.getName(), ".json");
      MdObjectDTO mdObjectDTO = getMdObjectByName(context, nameWithoutExtension);

      // A null here covers both an object no longer on the server and a data permission object
      // hidden from a non-ADMIN user. In either case the local file is left as it is.
      if (mdObjectDTO == null) {
        logger.error("\t {}",
            "Could not dump object=" + nameWithoutExtension + ". Skipping.");
        continue;
      }

      wrapAndSaveMdObject(context, mdObjectDTO);
      logger.error("\t {}", mdObjectDTO.getName());
    }
  }

  private void dumpMissingFiles(ShellContext context, List<MdObjectDTO> missingMdObjectsFromDump)
      throws IOException {
    if (missingMdObjectsFromDump.isEmpty()) {
      return;
    }

    logger.error("Dumping objects missing in dump...");
    for (MdObjectDTO mdObjectDTO : missingMdObjectsFromDump) {
      logger.error("\t {}", mdObjectDTO.getName());
      wrapAndSaveMdObject(context, mdObjectDTO);
    }
  }

  /**
   * Gets the ETag value of the given metadata object from the server.
   *
   * @param projectId the current project ID
   * @param mdObject the metadata object
   * @return the ETag value of the metadata object from the server
   */
  public String headMdObjectETag(String projectId, MdObjectDTO mdObject) {
    // The ETag is looked up by plural type and id, so the object must carry both.
    return mdObjectClient.headETagValue(projectId, mdObject.getType().toStringPlural(), mdObject.getId());
  }
}
