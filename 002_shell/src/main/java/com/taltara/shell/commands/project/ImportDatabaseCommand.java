/*
 * Spring Shell command that imports table definitions and rows from an external database into the
 * local dump of the current project. It first reopens the existing dump, or else creates a
 * metadata-only dump through DumpProjectCommand. It then builds a JDBC URL, connects through
 * JdbcShellClient, and takes either all tables or the named ones. Each table becomes one dataset
 * request. The metadata import asks the MD client to generate a dataset and saves it as JSON under
 * the metadata dump path. The data import writes one CSV per table under the data dump path. The
 * connection is closed in a finally block, and failures go to ShellExceptionHandler.
 */
package com.taltara.shell.commands.project;

import com.taltara.common.util.UriTool;
import com.taltara.service.md.rest.dto.GenerateDatasetRequestDTO;
import com.taltara.service.md.rest.dto.dataset.DatasetDTO;
import com.taltara.shell.DumpUtils;
import com.taltara.shell.client.MdShellClient;
import com.taltara.shell.client.jdbc.JdbcShellClient;
import com.taltara.shell.config.ShellContext;
import com.taltara.shell.exception.ShellExceptionHandler;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.jooq.Table;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.shell.ShellException;
import org.springframework.shell.core.CommandMarker;
import org.springframework.shell.core.annotation.CliAvailabilityIndicator;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;
import org.springframework.stereotype.Component;

@Component
public class ImportDatabaseCommand implements CommandMarker {

  final static Logger logger = LoggerFactory.getLogger(ImportDatabaseCommand.class);

  @Value("${service.name}")
  private final String serviceName = null;

  private final ShellContext context;
  private final DumpProjectCommand dumpProjectCommand;
  private final OpenDumpCommand openDumpCommand;

  @Autowired
  public ImportDatabaseCommand(ShellContext context, DumpProjectCommand dumpProjectCommand, OpenDumpCommand openDumpCommand) {
    this.context = context;
    this.dumpProjectCommand = dumpProjectCommand;
    this.openDumpCommand = openDumpCommand;
  }

  @CliAvailabilityIndicator(value = "importDatabase")
  public boolean isCommandAvailable() {
    return (context.getConnectedServer() != null)
        && (context.getUserEmail() != null)
        && (context.getCurrentProject() != null);
  }

  @CliCommand(value = "importDatabase", help = "Allows you to create datasets and import data from an external database.")
  public void importDatabaseCmd

      (@CliOption(key = {"engine"}, mandatory = true, help = "Name of the database engine. Currently supported=[postgresql].") final String engine,
       @CliOption(key = {"host"}, mandatory = true, help = "Database server hostname. For local databases use 'localhost'.") final String host,
       @CliOption(key = {"port"}, mandatory = true, help = "Database server port.") final String port,
       @CliOption(key = {"database"}, mandatory = true, help = "Name of the database.") final String database,
       @CliOption(key = {"user"}, mandatory = true, help = "User name for login to the database.") final String user,
       @CliOption(key = {"password"}, mandatory = true, help = "User's password.") final String password,
       @CliOption(key = {"schema"}, mandatory = false, help = "Name of the database schema. Leave out if your engine does not support schemas, or the schema is public") final String schema,
       @CliOption(key = {"tables"}, mandatory = false, help = "List of tables to import. Leave out if you want to import all tables from the database") final String[] inputTablesArray,
       @CliOption(key = {"skipData"}, mandatory = false, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Skip data import.") final boolean skipData,
       @CliOption(key = {"skipMetadata"}, mandatory = false, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Skip metadata import.") final boolean skipMetadata) throws Exception {

    try {
      MDC.put("requestId", UriTool.randomId());

      // Either an open flag or an existing metadata file counts as an existing dump, which is
      // reopened through OpenDumpCommand.
      if(context.isOpenDump() || context.hasDumpMetadataFile()) {
        openDumpCommand.openDumpCmd();
      }
      else {
        logger.error("No dump of project {} opened, making a dump first...\n", context.getCurrentProject());
        // The arguments mean skipData=true, skipMetadata=false, nativeDatasetsOnly=false,
        // force=false and ignoreFailedDatasets=false, so only project metadata is dumped.
        dumpProjectCommand.dumpProject(true, false, false, false, false);
      }

      // Declared outside the inner try so that the finally block can close whatever client was
      // created.
      JdbcShellClient jdbcShellClient = null;

      try {
        String url = constructUrl(engine, host, port, database);
        // Without a schema option the client is built with the three-argument constructor.
        if (schema == null) {
          jdbcShellClient = new JdbcShellClient(url, user, password);
        } else {
          jdbcShellClient = new JdbcShellClient(url, schema, user, password);
        }

        List<Table<?>> tablesToImport;

        // A null or empty tables option imports every table the client returns.
        if (inputTablesArray == null || inputTablesArray.length == 0) {
          tablesToImport = jdbcShellClient.getAllTables();
        } else {
          List<String> inputTables = Arrays.asList(inputTablesArray);
          tablesToImport = jdbcShellClient.getTables(inputTables);
        }

        logger.error("Import of {} database tables started...\n", tablesToImport.size());

        // The requests are built once and shared by the metadata and data import. Both name their
        // output files after each request's table name.
        List<GenerateDatasetRequestDTO> requests = jdbcShellClient.generateDatasetRequests(tablesToImport);

        if (!skipMetadata) {
          this.importMetadata(requests);
        }
        if (!skipData) {
          this.importData(requests, jdbcShellClient);
        }

        // The reported counts are the number of requests for each part that ran and 0 for a
        // skipped part, not counts of successful writes. For example, 5 tables with skipData
        // report 5 datasets and 0 CSV files.
        this.printImportMessage(url, context.getCurrentProject(), context.getProjectTitle(), skipMetadata ? 0 : requests.size(), skipData ? 0 : requests.size() );
      }
      finally {
        // Still null when URL construction or client creation threw, for example for an
        // unsupported engine.
        if(jdbcShellClient != null) {
          jdbcShellClient.closeConnection();
        }
      }
    } catch (Exception ex) {
      ShellExceptionHandler.handle(ex, context);
    }

  }

  private void importMetadata(List<GenerateDatasetRequestDTO> requests) throws IOException {
    // The cast requires the context's shell client to be an MdShellClient. Any other type throws
    // ClassCastException, which the outer catch handles.
    MdShellClient mdShellClient = (MdShellClient) context.getShellClient();

    for (GenerateDatasetRequestDTO request : requests) {
      DatasetDTO generatedDataset = mdShellClient.generateDataset(context.getCurrentProject(), request);

      // The target is metadataDumpPath/datasets/<table>, built without an extension, whereas
      // importData appends .csv itself.
      Path path = Paths.get(context.getMetadataDumpPath().toString(), "datasets", request.getTableName());
      DumpUtils.saveObjectToJson(generatedDataset, path.toString());

      logger.error("Created dataset " + request.getTableName() + ".json");
    }

    logger.error("");
  }

  private void importData(List<GenerateDatasetRequestDTO> requests, JdbcShellClient jdbcShellClient) throws IOException {

    for (GenerateDatasetRequestDTO request: requests) {
      Path path = Paths.get(context.getDataDumpPath().toString(), request.getTableName());
      // The Path is turned into a string and .csv is appended, for example data/orders.csv for
      // table orders.
      jdbcShellClient.dumpDataToCsv(request.getTableName(), path + ".csv");

      logger.error("Created CSV file " + request.getTableName() +".csv");
    }

    logger.error("");
  }

  /**
   * The counts decide the closing hints: the addMetadata hint appears only when datasets were
   * imported, and the pushProject hint only when CSV files were.
   */
  private void printImportMessage(String databaseUrl, String destinationProjectId, String destinationProjectTitle, int importedDatasets, int importedCsvs) {
    logger.error("\nImport finished!");
    logger.error("Imported database URL: {}", databaseUrl);
    logger.error("Destination project: {} ({})", destinationProjectId, destinationProjectTitle);
    logger.error("Imported datasets: {}", importedDatasets);
    logger.error("Imported CSV files: {}", importedCsvs);
    logger.error("\nTo view detailed imported content, use status command.");
    logger.error("Now you can make changes, or import another database.");

    if(importedDatasets > 0) {
      logger.error("When you're done, use addMetadata command to add the metadata to the project.");
    }

    if(importedCsvs > 0) {
      logger.error("To push the data to the project, use pushProject command.");
    }

    logger.error("");
  }

  private String constructUrl(String engine, String host, String port, String database) {

    StringBuilder builder = new StringBuilder();

    builder.append("jdbc:");

    if (engine.equals("postgresql")) {
      builder.append("postgresql://");
    } else {
      throw new ShellException("Unsupported database engine=" + engine + ". Supported engines=[postgresql]. Please contact support for information about implementation of a new engine.");
    }

    builder.append(host);
    builder.append(":");
    builder.append(port);
    builder.append("/");

    builder.append(database);

    return builder.toString();
  }
}
