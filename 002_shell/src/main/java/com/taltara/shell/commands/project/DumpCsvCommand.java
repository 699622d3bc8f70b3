/*
 * Spring Shell command that writes the rows of one DWH-type dataset of the current project into
 * the local dump. First it makes sure a dump exists. For that it reuses DumpProjectCommand's
 * static helpers to create the shell, project, data and metadata directories, and asks the shell
 * client for a metadata dump file when none exists. It then looks the dataset up by name, rejects
 * other dataset types, and hands a one-element list to a DwhShellClient. Exceptions go to
 * ShellExceptionHandler instead of reaching the shell.
 */
package com.taltara.shell.commands.project;

import com.taltara.common.util.UriTool;
import com.taltara.service.md.client.MdDatasetClient;
import com.taltara.service.md.rest.dto.dataset.DatasetDTO;
import com.taltara.service.md.rest.dto.dataset.DatasetTypeEnum;
import com.taltara.shell.DumpUtils;
import com.taltara.shell.client.AbstractShellClient;
import com.taltara.shell.client.DwhShellClient;
import com.taltara.shell.config.ShellContext;
import com.taltara.shell.exception.ShellExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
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
public class DumpCsvCommand implements CommandMarker {

  final static Logger logger = LoggerFactory.getLogger(DumpCsvCommand.class);

  @Value("${service.name}")
  private String serviceName;

  private final ShellContext context;

  @Autowired
  public DumpCsvCommand(ShellContext context) {
    this.context = context;
  }

  /**
   * The command is offered only when a connected server, a user email and a current project are
   * all set in the shared context.
   */
  @CliAvailabilityIndicator(value = "dumpCsv")
  public boolean isCommandAvailable() {
    return context.getConnectedServer() != null &&
        context.getUserEmail() != null &&
        context.getCurrentProject() != null;
  }

  @CliCommand(value = "dumpCsv", help = "Dump data from a specified dataset into a CSV file. Creates new dump with dumped data.")
  public void dumpCsvCmd(@CliOption(key = {"dataset"}, mandatory = true, help = "Name of the dataset to dump.") final String datasetName,
                         @CliOption(key = {"force"}, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Overwrites current data.") final boolean force
                         ) throws Exception {
    try {
      // Tags every log line of this invocation with a fresh request id through the MDC.
      MDC.put("requestId", UriTool.randomId());

      // Directory setup runs when no dump is open or its metadata file is missing. The
      // createProjectDirectory call also sets the open-dump flag in the context.
      if (!context.isOpenDump() || !context.hasDumpMetadataFile()) {
        File shellDirectory = DumpProjectCommand.createShellDirectory(context);
        File dumpDirectory = DumpProjectCommand.createProjectDirectory(shellDirectory, context);
        DumpProjectCommand.createDataDumpDirectory(dumpDirectory, context);
        DumpProjectCommand.createMetadataDumpDirectory(dumpDirectory, context);

        logger.error("");

        // The metadata file is created only when it is still absent, so an existing file is kept
        // when only the open flag was unset.
        if(!context.hasDumpMetadataFile()) {
          AbstractShellClient shellClient = context.getShellClient();
          shellClient.createMetadataDumpFile(context);
        }

        logger.error("Dump opened and set as current\n");
      }

      // Also reached directly when a dump with a metadata file was already open, in which case no
      // directory is touched.
      this.dumpDataset(datasetName, force);
    }
    catch (Exception ex) {
      ShellExceptionHandler.handle(ex, context);
    }
  }

  /**
   * Throws IllegalArgumentException for a non-DWH dataset, which the caller's catch block passes
   * to ShellExceptionHandler.
   */
  private void dumpDataset(String datasetName, boolean force) throws IOException {
    MdDatasetClient datasetClient = context.getDatasetClient();
    DatasetDTO dataset = datasetClient.getDatasetByName(context.getCurrentProject(), datasetName);

    // Compares the string form of the dataset reference type with DWH_TYPE's toString value.
    if(!dataset.getRef().getType().equals(DatasetTypeEnum.DWH_TYPE.toString())) {
      throw new IllegalArgumentException("Dataset " + datasetName + " is not of DWH type, it's data cannot be dumped.");
    }

    File dumpCsvFile = DumpUtils.findDataInDump(context, datasetName);

    // An existing CSV for this dataset is kept unless force is set. With force the dump proceeds
    // and leaves the overwriting to DwhShellClient.
    if (dumpCsvFile != null && !force) {
      logger.error("DWH data of dataset {} exist in current dump. Use --force to overwrite existing data.\n", datasetName);
      return;
    }

    List<DatasetDTO> oneDataset = new ArrayList<>();
    oneDataset.add(dataset);

    // A new DwhShellClient is built per call from the context's REST client and proxy settings.
    // The last argument is the skip-errors flag that DumpProjectCommand passes on from
    // ignoreFailedDatasets; here it is always false.
    DwhShellClient dwhShellClient = new DwhShellClient(context.getCanRestClient(), context.getProxyHost(), context.getProxyPort());
    dwhShellClient.dumpData(context, oneDataset, false);
  }

}
