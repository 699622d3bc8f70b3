/*
 * Spring Shell command that builds a local dump of the current project. The dump is a directory
 * tree under the shell directory with separate data and metadata folders, plus a metadata dump
 * file, filled with metadata objects and DWH dataset data fetched through the shell clients.
 * dumpProjectCmd only forwards its options to dumpProject, which other commands also call
 * directly. The static create helpers are shared with DumpCsvCommand and write the shell path and
 * the open-dump flag into ShellContext. Each helper needs the directory returned by the previous
 * one: shell, then project, then data and metadata. Errors inside dumpProject go to
 * ShellExceptionHandler.
 */
package com.taltara.shell.commands.project;

import com.taltara.common.util.UriTool;
import com.taltara.service.md.client.MdDatasetClient;
import com.taltara.service.md.rest.dto.MdObjectType;
import com.taltara.service.md.rest.dto.dataset.DatasetDwhTypeDTO;
import com.taltara.service.md.rest.dto.dataset.DatasetsDTO;
import com.taltara.shell.DumpUtils;
import com.taltara.shell.client.AbstractShellClient;
import com.taltara.shell.client.DwhShellClient;
import com.taltara.shell.config.ShellContext;
import com.taltara.shell.exception.DumpFileWriteException;
import com.taltara.shell.exception.ShellExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.io.FileUtils;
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
public class DumpProjectCommand implements CommandMarker {

  final static Logger logger = LoggerFactory.getLogger(DumpProjectCommand.class);

  private final ShellContext context;

  @Autowired
  public DumpProjectCommand(ShellContext context) {
    this.context = context;
  }

  @CliAvailabilityIndicator(value = "dumpProject")
  public boolean isCommandAvailable() {
    return context.getConnectedServer() != null &&
        context.getUserEmail() != null &&
        context.getCurrentProject() != null;
  }

  @CliCommand(value = "dumpProject", help = "Dump project data and metadata to a directory. If the dump is successful, the current dump is opened.")
  public void dumpProjectCmd(
      @CliOption(key = {"skipData"}, mandatory = false, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Skip data dump.") final boolean skipData,
      @CliOption(key = {"skipMetadata"}, mandatory = false, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Skip metadata dump.") final boolean skipMetadata,
      @CliOption(key = {"force"}, mandatory = false, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Overwrite local dump.") final boolean force,
      @CliOption(key = {"ignoreFailedDatasets"}, mandatory = false, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Skip failed dataset dumps (for projects with incomplete data).") final boolean ignoreFailedDatasets,
      @CliOption(key = {"nativeDatasetsOnly"}, mandatory = false, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Import only native project datasets (without origin attribute).") final boolean nativeDatasetsOnly) throws Exception {

    // The argument order differs from the option list: nativeDatasetsOnly comes before force and
    // ignoreFailedDatasets.
    dumpProject(skipData, skipMetadata, nativeDatasetsOnly, force, ignoreFailedDatasets);
  }

  /**
   * Implementation of the dumpProject command, also called directly by other commands.
   */
  protected void dumpProject(boolean skipData,
                             boolean skipMetadata,
                             boolean nativeDatasetsOnly,
                             boolean force,
                             boolean ignoreFailedDatasets) throws Exception {
    try {
      MDC.put("requestId", UriTool.randomId());

      // With both parts skipped, nothing is created on disk.
      if (skipData && skipMetadata) {
        logger.error("Skipping project dump - nothing to dump\n");
        return;
      }

      // An existing metadata file blocks a new dump unless force is given.
      if (context.hasDumpMetadataFile() && !force) {
        logger.error("Dump already present. Use openDump to open dump or dumpProject --force to overwrite current dump.\n");
        return;
      }

      File shellDirectory = this.createShellDirectory(context);
      File projectDirectory = this.createProjectDirectory(shellDirectory, context);
      File dataDumpDirectory = this.createDataDumpDirectory(projectDirectory, context);
      File metadataDumpDirectory = this.createMetadataDumpDirectory(projectDirectory, context);

      AbstractShellClient shellClient = context.getShellClient();
      // The metadata dump file is created on every run that gets past the two early returns,
      // before any cleaning.
      shellClient.createMetadataDumpFile(context);

      // Force empties the metadata directories and all content of the data directory before they
      // are refilled. Without force, files already in these directories stay next to the new ones.
      if (force) {
        DumpUtils.cleanMetadataDirectories(metadataDumpDirectory);
        FileUtils.cleanDirectory(dataDumpDirectory);
      }

      // Metadata is dumped before data, and a failure in the metadata step stops the data step.
      if (!skipMetadata) {
        this.dumpMetadata(metadataDumpDirectory);
      } else {
        logger.error("Skipping metadata dump of project {}\n", context.getCurrentProject());
      }

      if (!skipData) {
        this.dumpData(dataDumpDirectory, nativeDatasetsOnly, ignoreFailedDatasets);
      } else {
        logger.error("Skipping data dump of project {}\n", context.getCurrentProject());
      }

      logger.error("Dump opened\n");
    }
    catch (Exception ex) {
      ShellExceptionHandler.handle(ex, context);
    }
  }

  /**
   * Selects either the native datasets or all datasets of the DWH type class, then hands them to a
   * fresh DwhShellClient. skipErrors comes from ignoreFailedDatasets. dataDumpPath is used only in
   * the final message.
   */
  protected void dumpData(File dataDumpPath, boolean nativeDatasetsOnly, boolean skipErrors) throws IOException {

    MdDatasetClient datasetClient = context.getDatasetClient();

    DatasetsDTO dwhDatasets;
    if(nativeDatasetsOnly) {
      dwhDatasets = datasetClient.getNativeDatasets(context.getCurrentProject());
    }
    else {
      dwhDatasets = datasetClient.getDatasetsByType(context.getCurrentProject(), DatasetDwhTypeDTO.class);
    }

    DwhShellClient dwhShellClient = new DwhShellClient(context.getCanRestClient(), context.getProxyHost(), context.getProxyPort());
    dwhShellClient.dumpData(context, dwhDatasets, skipErrors);

    logger.error("\nProject DWH data successfully dumped to {}\n", dataDumpPath.getPath());
  }

  /**
   * The whole metadata dump is delegated to the shell client's dumpObjectsLocal. metadataDumpPath
   * appears only in the final message.
   */
  protected void dumpMetadata(File metadataDumpPath) throws IOException {
    logger.error("Metadata dump started...\n");

    AbstractShellClient shellClient = context.getShellClient();

    shellClient.dumpObjectsLocal(context);

    logger.error("\nProject metadata successfully dumped to {}\n", metadataDumpPath.getPath());
  }

  /**
   * Uses the context's dump directory, or the JVM working directory when none is set, and creates
   * it with its parents if it is absent. The resolved path is stored back in the context, so later
   * calls reuse it. A failed mkdirs throws DumpFileWriteException.
   */
  protected static File createShellDirectory(ShellContext context) {
    File shellDirectory;
    if (context.getDumpDirectory() == null) {
      shellDirectory = new File(System.getProperty("user.dir"));
      logger.error("No directory specified, setting " + shellDirectory + " as shell directory");
    } else {
      shellDirectory = new File(context.getDumpDirectory());
    }

    if (!shellDirectory.exists()) {
      if (!shellDirectory.mkdirs()) {
        throw new DumpFileWriteException("Cannot create shell directory=" + shellDirectory.getAbsolutePath() + ".");
      }
      logger.error("Creating shell directory {}", shellDirectory);
    }

    context.setDumpDirectory(shellDirectory.toString());

    return shellDirectory;
  }

  /**
   * The open-dump flag is set before anything is created, so it stays set even when mkdirs fails.
   * The directory is named after the current project: shell /tmp/dumps and project p1 give
   * /tmp/dumps/p1.
   */
  protected static File createProjectDirectory(File shellDirectory, ShellContext context) {
    context.setOpenDump(true);

    File projectDirectory = Paths.get(shellDirectory.getAbsolutePath(), context.getCurrentProject()).toFile();

    if (!projectDirectory.exists()) {
      if (!projectDirectory.mkdirs()) {
        throw new DumpFileWriteException("Cannot create project directory=" + projectDirectory.getAbsolutePath() + ".");
      }
      logger.error("Creating project directory {}", projectDirectory);
    }

    return projectDirectory;
  }

  /**
   * When the context's data dump path already exists on disk, that path is returned and
   * projectDirectory is ignored.
   */
  protected static File createDataDumpDirectory(File projectDirectory, ShellContext context) {

    // reuse the data dump path from the context if it already exists
    if(context.getDataDumpPath().toFile().exists()) {
      return context.getDataDumpPath().toFile();
    }

    // Fallback location, for example /tmp/dumps/p1/data. The returned File is not written back
    // into the context.
    File dataDumpDirectory = Paths.get(projectDirectory.getAbsolutePath(), "data").toFile();

    if (!dataDumpDirectory.exists()) {
      if (!dataDumpDirectory.mkdirs()) {
        throw new DumpFileWriteException("Cannot create data dump directory=" + dataDumpDirectory.getAbsolutePath() + ".");
      }
      logger.error("Creating data dump directory {}", dataDumpDirectory);
    }

    return dataDumpDirectory;
  }

  /**
   * Follows the same pattern as the data directory, with projectDirectory/metadata as the
   * fallback. Type subdirectories are created only when this call creates the metadata directory
   * itself, one for each name from MdObjectType.getList().
   */
  protected static File createMetadataDumpDirectory(File projectDirectory, ShellContext context) {

    // reuse the metadata dump path from the context if it already exists
    if(context.getMetadataDumpPath().toFile().exists()) {
      return context.getMetadataDumpPath().toFile();
    }

    File metadataDumpDirectory = Paths.get(projectDirectory.getAbsolutePath(), "metadata").toFile();

    if (!metadataDumpDirectory.exists()) {
      if (!metadataDumpDirectory.mkdirs()) {
        throw new DumpFileWriteException("Cannot create metadata dump directory=" + metadataDumpDirectory.getAbsolutePath() + ".");
      }
      logger.error("Creating metadata dump directory {}", metadataDumpDirectory);

      List<String> typeList = MdObjectType.getList();
      for (String objectType : typeList) {
        // Each subdirectory is resolved against the context's metadata dump path, not against
        // metadataDumpDirectory.
        File subdirectory = Paths.get(context.getMetadataDumpPath().toString(), objectType).toFile();
        // mkdirs also returns false when the subdirectory already exists, and either case aborts
        // with DumpFileWriteException.
        if (!subdirectory.mkdirs()) {
          throw new DumpFileWriteException("Cannot create metadata type subdirectory=" + metadataDumpDirectory.getAbsolutePath() + ".");
        }
      }

    }

    return metadataDumpDirectory;
  }

}
