/*
 * Implements a shell command that dumps the current project's warehouse data and metadata into a
 * dated directory tree on local disk. The command entry point delegates to dumpProject, which
 * resolves or creates the shell, dump, data and metadata directories through the static helpers,
 * asks the context's shell client to write the metadata dump file, then runs the metadata and data
 * dumps unless they are skipped. All methods read and change the shared ShellContext: the shell
 * directory and the current dump stamp are stored there before the data and metadata helpers read
 * their paths from it. Any exception is passed to ShellExceptionHandler.
 */
package com.taltara.shell.commands;

import com.taltara.common.rest.util.UriTool;
import com.taltara.service.md.rest.dto.MdObjectType;
import com.taltara.service.metadata.client.IDatasetClient;
import com.taltara.service.metadata.rest.dto.MetadataObjectType;
import com.taltara.service.metadata.rest.dto.dataset.DatasetDwhTypeDTO;
import com.taltara.service.metadata.rest.dto.dataset.IDatasets;
import com.taltara.shell.ExecutionType;
import com.taltara.shell.FileTools;
import com.taltara.shell.client.AbstractShellClient;
import com.taltara.shell.client.DwhShellClient;
import com.taltara.shell.client.MdShellClient;
import com.taltara.shell.config.ShellContext;
import com.taltara.shell.exception.ShellExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Date;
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
public class DumpProjectCommand implements CommandMarker {

  static final Logger logger = LoggerFactory.getLogger(DumpProjectCommand.class);

  @Value("${service.name}")
  private String serviceName;

  private ShellContext context;

  @Autowired
  public DumpProjectCommand(ShellContext context) {
    this.context = context;
  }

  /**
   * The command is offered only when a server is connected, a user is logged in and a project is
   * selected, because the directory helpers build paths from getCurrentProject.
   */
  @CliAvailabilityIndicator("dumpProject")
  public boolean isCommandAvailable() {
    return context.getConnectedServer() != null
        && context.getLoggedUser() != null && context.getCurrentProject() != null;
  }

  /**
   * Each flag option becomes true when it is given without a value and false when it is left out;
   * execution stays a raw string until dumpData converts it.
   */
  @CliCommand(value = "dumpProject", help = "Dump project DWH data and metadata to a local directory.")
  public void dumpProjectCmd(
      @CliOption(key = "directory", mandatory = false, help = "Path to a dump directory, where the project will be saved in a defined directory structure.") String inputDirectory,
      @CliOption(key = "skipData", mandatory = false, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Skip DWH data dump.") boolean skipData,
      @CliOption(key = "skipMetadata", mandatory = false, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Skip metadata dump.") boolean skipMetadata,
      @CliOption(key = "execution", mandatory = false, unspecifiedDefaultValue = "async", help = "Project data dump execution type. Allowed values=[\"async\", \"sync\"]") String execution,
      @CliOption(key = "nativeDatasetsOnly", mandatory = false, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Import only native project datasets (those without origin attribute).") boolean nativeDatasetsOnly) {
    // Passing true for createNewDirectory means a dump started from the shell always gets a fresh
    // dated directory instead of reusing the current dump.
    dumpProject(inputDirectory, skipData, skipMetadata, execution, nativeDatasetsOnly, true);
  }

  /**
   * With createNewDirectory false and a current dump already set in the context, every file goes
   * into that existing dump directory.
   */
  protected void dumpProject(String inputDirectory, boolean skipData, boolean skipMetadata, String execution,
      boolean nativeDatasetsOnly, boolean createNewDirectory) {
    try {
      // A random request id is put into the logging context so the log lines of this dump share
      // one id; it is not removed here.
      MDC.put("requestId", UriTool.randomId());
      // When both parts are skipped, no directory is created and the context is left unchanged.
      if (skipData && skipMetadata) {
        logger.error("Skipping project dump - nothing to dump\n");
      } else {
        // create dump directories if required
        File shellDirectory = createShellDirectory(inputDirectory, context);
        File dumpDirectory = createDumpDirectory(shellDirectory, context, createNewDirectory);
        File dataDumpDirectory = createDataDumpDirectory(dumpDirectory, context);
        File metadataDumpDirectory = createMetadataDumpDirectory(dumpDirectory, context);
        logger.error("");

        // create metadata dump file
        AbstractShellClient shellClient = context.getShellClient();
        // The metadata dump file is written even when skipMetadata is true.
        shellClient.createMetadataDumpFile(context);

        // dump metadata
        if (!skipMetadata) {
          dumpMetadata(metadataDumpDirectory);
        } else {
          logger.error("Skipping metadata dump of project {}\n", context.getCurrentProject());
        }

        // dump data
        if (!skipData) {
          dumpData(dataDumpDirectory, execution, nativeDatasetsOnly);
        } else {
          logger.error("Skipping data dump of project {}\n", context.getCurrentProject());
        }
        logger.error("Dump {} opened and set as current\n", context.getCurrentDump());
      }
    } catch (Exception ex) {
      // Errors from any step, including the IllegalArgumentException thrown when a directory can't
      // be created, go to the handler together with the context's exit-on-error setting.
      ShellExceptionHandler.handle(ex, context.isExitOnError());
    }
  }

  /**
   * The datasets come either from getNativeDatasets or from every dataset of the warehouse type.
   * DumpCsvCommand writes the files using the context, so dataDumpPath is used only in the success
   * message.
   */
  protected void dumpData(File dataDumpPath, String execution, boolean nativeDatasetsOnly) throws IOException {
    // get datasets
    IDatasetClient datasetClient = context.getDatasetClient();
    IDatasets dwhDatasets;
    if (nativeDatasetsOnly) {
      dwhDatasets = datasetClient.getNativeDatasets(context.getCurrentProject());
    } else {
      dwhDatasets = datasetClient.getDatasetsByType(context.getCurrentProject(), DatasetDwhTypeDTO.class);
    }

    // prepare execution type
    DwhShellClient dwhShellClient = new DwhShellClient(context.getCanRestClient());
    // The execution string is converted here, so an unexpected value is handled by
    // convertExecutionType before any CSV is written.
    ExecutionType executionType = dwhShellClient.convertExecutionType(execution);

    DumpCsvCommand dumpCsvCommand = new DumpCsvCommand(context);
    dumpCsvCommand.dumpData(context, dwhDatasets, executionType);
    logger.error("\nProject DWH data successfully dumped to {}\n", dataDumpPath.getPath());
  }

  /**
   * The shell client writes the objects using the context, so metadataDumpPath only feeds the log
   * message.
   */
  protected void dumpMetadata(File metadataDumpPath) throws IOException {
    logger.error("Metadata dump started...\n");
    // dump to actual local directory
    AbstractShellClient shellClient = context.getShellClient();
    shellClient.dumpObjectsLocal(context);
    logger.error("\nProject metadata successfully dumped to {}\n", metadataDumpPath.getPath());
  }

  /**
   * The directory is chosen in this order: the explicit argument, then the shell directory already
   * stored in the context, then the process working directory. For example, a relative "dir2"
   * resolves against user.dir.
   */
  protected static File createShellDirectory(String inputDirectory, ShellContext context) {
    File shellDirectory;
    if (inputDirectory == null) {
      if (context.getShellDirectory() == null) {
        shellDirectory = new File(System.getProperty("user.dir"));
        System.out.println("No directory specified, setting " + shellDirectory.toString() + " as shell directory");
      } else {
        shellDirectory = new File(context.getShellDirectory());
      }
    } else {
      //inputDirectory may be full path like C:\temp\dir1\dir2 or relative directory name like dir2
      shellDirectory = new File(inputDirectory);
    }
    if (!shellDirectory.exists()) {
      if (shellDirectory.mkdirs()) {
        logger.error("Creating shell directory {}", shellDirectory.toString());
      } else {
        throw new IllegalArgumentException("Directory " + shellDirectory.toString() + " could not be created");
      }
    }
    // The chosen path is stored so that a later call without a directory reuses it.
    context.setShellDirectory(shellDirectory.toString());
    return shellDirectory;
  }

  /**
   * Builds shellDirectory/project and returns it whether or not mkdirs succeeded.
   */
  protected static File createProjectDirectory(File shellDirectory, ShellContext context) {
    File projectDirectory = Paths.get(shellDirectory.getAbsolutePath(), context.getCurrentProject()).toFile();
    if (!projectDirectory.exists() && projectDirectory.mkdirs()) {
      logger.error("Creating project directory {}", projectDirectory.toString());
    }
    return projectDirectory;
  }

  /**
   * When a new dump is needed, the dump stamp is the current time formatted with DUMP_ID_FORMAT,
   * and the layout is shellDirectory/project/stamp.
   */
  protected static File createDumpDirectory(File shellDirectory, ShellContext context, boolean createNewDirectory) {
    // reuse actual dump directory
    if (context.getCurrentDump() != null && !createNewDirectory) {
      logger.error("Import in progress, dumping into actual directory: {}", context.getCurrentDump());
      return context.getDumpPath().toFile();
    }
    // set current dump as dump stamp
    String dumpDate = FileTools.DUMP_ID_FORMAT.format(new Date());
    // The stamp is stored before the directory is created, so it stays set even if creation then
    // throws.
    context.setCurrentDump(dumpDate);

    // create dump directory
    File dumpDirectory = Paths.get(shellDirectory.getAbsolutePath(), context.getCurrentProject(), dumpDate).toFile();
    if (!dumpDirectory.exists()) {
      if (dumpDirectory.mkdirs()) {
        logger.error("Creating dump directory {}", dumpDirectory.toString());
      } else {
        throw new IllegalArgumentException("Directory " + dumpDirectory.toString() + " could not be created");
      }
    }
    return dumpDirectory;
  }

  protected static File createDataDumpDirectory(File dumpDirectory, ShellContext context) {
    // reuse actual data directory path
    if (context.getDataDumpPath().toFile().exists()) {
      return context.getDataDumpPath().toFile();
    }
    // create data directory
    File dataDumpDirectory = Paths.get(dumpDirectory.getAbsolutePath(), "data").toFile();
    if (!dataDumpDirectory.exists()) {
      if (dataDumpDirectory.mkdirs()) {
        logger.error("Creating data dump directory {}", dataDumpDirectory.toString());
      } else {
        throw new IllegalArgumentException("Directory " + dataDumpDirectory.toString() + " could not be created");
      }
    }
    return dataDumpDirectory;
  }

  protected static File createMetadataDumpDirectory(File dumpDirectory, ShellContext context) {
    // reuse actual metadata directory path
    if (context.getMetadataDumpPath().toFile().exists()) {
      return context.getMetadataDumpPath().toFile();
    }
    // create metadata directory
    File metadataDumpDirectory = Paths.get(dumpDirectory.getAbsolutePath(), "metadata").toFile();
    if (!metadataDumpDirectory.exists()) {
      if (metadataDumpDirectory.mkdirs()) {
        logger.error("Creating metadata dump directory {}", metadataDumpDirectory.toString());
        // create sub-directories for each type of metadata object
        List<String> typeList;
        if (context.getShellClient() instanceof MdShellClient) {
          typeList = MdObjectType.getList();
        } else {
          typeList = MetadataObjectType.getList();
        }
        for (String objectType : typeList) {
          // Subdirectories are placed under the context's metadata dump path, not under
          // metadataDumpDirectory. Because mkdirs returns false for a path that already exists, a
          // duplicate type name in the list ends in the exception.
          File subdirectory = Paths.get(context.getMetadataDumpPath().toString(), objectType).toFile();
          if (!subdirectory.mkdirs()) {
            throw new IllegalArgumentException("Metadata type subdirectory " + metadataDumpDirectory.getAbsolutePath() + " could not be created");
          }
        }
      } else {
        throw new IllegalArgumentException("Directory " + metadataDumpDirectory.toString() + " could not be created");
      }
    }
    return metadataDumpDirectory;
  }

}
