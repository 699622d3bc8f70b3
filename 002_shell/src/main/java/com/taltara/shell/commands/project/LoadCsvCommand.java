/*
 * Provides the "loadCsv" shell command, which loads CSV data into a dataset of the current project
 * from exactly one source: a file (in an open dump or on disk), an S3 URI or an HTTPS URL. The
 * command method checks the option combination, converts the mode string and CSV options, then
 * hands off to one of three load methods. Each load method builds a DwhShellClient from the shared
 * ShellContext and delegates the transfer to it. When a dump is open, each load then refetches the
 * dataset metadata into the dump, and a failure there is only logged.
 */
package com.taltara.shell.commands.project;

import com.taltara.common.libs.aws.stepfunctions.machines.dto.CsvOptions;
import com.taltara.common.libs.aws.stepfunctions.machines.dto.DataPullRequest;
import com.taltara.common.util.UriTool;
import com.taltara.service.md.client.MdDatasetClient;
import com.taltara.service.md.rest.dto.dataset.DatasetDTO;
import com.taltara.shell.DumpUtils;
import com.taltara.shell.client.DwhShellClient;
import com.taltara.shell.client.MdShellClient;
import com.taltara.shell.config.BannerProvider;
import com.taltara.shell.config.ShellContext;
import com.taltara.shell.exception.ShellExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.shell.core.CommandMarker;
import org.springframework.shell.core.annotation.CliAvailabilityIndicator;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class LoadCsvCommand implements CommandMarker {

    private static final Logger logger = LoggerFactory.getLogger(LoadCsvCommand.class);
    /**
     * Shared shell state that supplies the REST client, proxy settings, current project, dump
     * state and metadata clients to every method here.
     */
    private final ShellContext context;

    public LoadCsvCommand(ShellContext context) {
        this.context = context;
    }

    /**
     * Spring Shell offers "loadCsv" only while a server connection, a user email and a current
     * project are all non-null in the context.
     */
    @CliAvailabilityIndicator(value = {"loadCsv"})
    public boolean isCommandAvailable() {
        return context.getConnectedServer() != null &&
                context.getUserEmail() != null &&
                context.getCurrentProject() != null;
    }

    @CliCommand(value = "loadCsv", help = "Load CSV file into existing CleverMaps dataset.")
    public void loadCsvCmd(
            @CliOption(key = {"dataset"}, mandatory = true, help = "Name of dataset into which the data should be loaded.")
            final String datasetName,
            @CliOption(key = {"file"}, mandatory = false, help = "Path to a CSV file to be loaded. If a dump is opened " +
                    "and contains some CSV files, file can be specified by using just the filename ('restaurants.csv') " +
                    "instead of full path.") final String file,
            @CliOption(key = {"s3Uri"}, mandatory = false, help = "S3 object URI which contains a CSV file to be loaded into the dataset.")
            final String s3Uri,
            @CliOption(key = {"url"}, mandatory = false, help = "HTTPS URL which contains a CSV file to be loaded into the dataset.")
            final String url,
            @CliOption(key = {"mode"}, mandatory = true, help = "Data load mode. Allowed modes=[\"full\", \"incremental\"]." +
                    " Incremental mode appends the data to the end of the table.Full mode truncates the table and loads the table anew.")
            final String mode,
            @CliOption(key = {"csvHeader"}, mandatory = false, help = "Specifies if the CSV file has a header. " +
                    "Defaults to true.") final Boolean csvHeader,
            @CliOption(key = {"csvSeparator"}, mandatory = false, help = "Specifies the CSV column separator character. " +
                    "Defaults to ','.") final Character csvSeparator,
            @CliOption(key = {"csvQuote"}, mandatory = false, help = "Specifies the CSV quote character. " +
                    "Defaults to '\"'.") final Character csvQuote,
            @CliOption(key = {"csvEscape"}, mandatory = false, help = "Specifies the CSV escape character. " +
                    "Defaults to '\\'") final Character csvEscape,
            @CliOption(key = {"csvNull"}, mandatory = false, help = "Specifies the replacement of custom CSV null values.")
            final String csvNull,
            @CliOption(key = {"csvForceNull"}, mandatory = false, help = "Specifies which CSV columns should enforce the null replacement.")
            final String[] csvForceNull,
            @CliOption(key = {"verbose"}, mandatory = false, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Verbose option for more detailed output.")
            final boolean verbose,
            @CliOption(key = {"multipart"}, mandatory = false, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Use multipart file upload.")
            final boolean multipart,
            @CliOption(key = {"gzip"}, mandatory = false, unspecifiedDefaultValue = "true", help = "Enable or disable gzip compression.")
            final boolean gzip,
            @CliOption(key = {"skipRefreshingMaterializedViews"}, mandatory = false, help = "Skip refresh of dataset table for datasets with " +
                    "calculated property when loading linked dataset. Use when you are uploading multiple linked datasets in a row or you will be uploading data to dataset " +
                    "with calculated property soon.")
            final Boolean skipRefreshingMaterializedViews
    ) throws Exception {
        // Any exception from option checks, mode conversion, URI parsing or the load itself goes
        // to ShellExceptionHandler, so the command returns normally instead of throwing.
        try {
            // Tags every log line of this invocation with a fresh request id through the SLF4J
            // mapped diagnostic context.
            MDC.put("requestId", UriTool.randomId());

            // This check runs before the source checks, so --multipart together with --gzip false
            // is rejected whichever source was given.
            if (multipart && !gzip) {
                logger.error(BannerProvider.ANSI_MAGENTA + "The combination of --multipart and --gzip false is currently not supported" + BannerProvider.ANSI_RESET);
                return;
            }
            int argsUsed = 0;
            argsUsed = StringUtils.hasText(file) ? argsUsed + 1 : argsUsed;
            argsUsed = StringUtils.hasText(s3Uri) ? argsUsed + 1 : argsUsed;
            argsUsed = StringUtils.hasText(url) ? argsUsed + 1 : argsUsed;
            if (argsUsed == 0) {
                logger.error(BannerProvider.ANSI_MAGENTA + "One of --file, --s3Uri, --url CSV file locations must be specified" + BannerProvider.ANSI_RESET);
            } else if (argsUsed > 1) {
                logger.error(BannerProvider.ANSI_MAGENTA + "You can specify only one of --file, --s3Uri and --url CSV file locations" + BannerProvider.ANSI_RESET);
            } else if (StringUtils.hasText(s3Uri) && multipart || StringUtils.hasText(url) && multipart) {
                logger.error(BannerProvider.ANSI_MAGENTA + "The combination of --s3Uri or --url upload and --multipart is not supported" + BannerProvider.ANSI_RESET);
            } else {
                logger.error("Asynchronous data upload started...\n");
                // An invalid mode throws here, after the start message has already printed, and
                // the exception reaches the handler at the end of the method.
                DataPullRequest.Mode dataPullMode = convertDataPullRequestMode(mode);
                CsvOptions csvOptions = parseCsvOptions(csvHeader, csvSeparator, csvQuote, csvEscape, csvNull, csvForceNull);
                // Only one source can have text at this point, so the order of the branches just
                // selects it; the final branch therefore always has a non-blank file.
                if (StringUtils.hasText(s3Uri)) {
                    loadDataS3(datasetName, s3Uri, dataPullMode, csvOptions, verbose, skipRefreshingMaterializedViews);
                } else if (StringUtils.hasText(url)) {
                    // A malformed URL makes the URI constructor throw URISyntaxException, which
                    // the catch below handles.
                    loadDataHttps(datasetName, new URI(url), dataPullMode, csvOptions, verbose, skipRefreshingMaterializedViews);
                } else {
                    loadData(file, datasetName, dataPullMode, csvOptions, verbose, multipart, gzip, skipRefreshingMaterializedViews);
                }
                logger.error("");
            }
        } catch (Exception ex) {
            ShellExceptionHandler.handle(ex, context);
        }
    }

    /**
     * Passes each option through as given, so options the user left out stay null in CsvOptions.
     */
    private CsvOptions parseCsvOptions(Boolean csvHeader, Character csvSeparator, Character csvQuote,
                                       Character csvEscape, String csvNull, String[] csvForceNull) {
        CsvOptions csvOptions = new CsvOptions();
        csvOptions.setHeader(csvHeader);
        csvOptions.setSeparator(csvSeparator);
        csvOptions.setQuote(csvQuote);
        csvOptions.setEscape(csvEscape);
        csvOptions.setNull(csvNull);
        // A missing --csvForceNull stays null instead of becoming an empty list; a given array is
        // wrapped by Arrays.asList as a fixed-size list view backed by that array.
        if (csvForceNull == null) {
            csvOptions.setForceNull(null);
        } else {
            csvOptions.setForceNull(Arrays.asList(csvForceNull));
        }
        return csvOptions;
    }

    /**
     * csvName is either a bare file name held in the open dump (such as "restaurants.csv") or a
     * filesystem path; the dump is tried first.
     */
    public void loadData(String csvName, String datasetName, DataPullRequest.Mode mode, CsvOptions csvOptions,
                         boolean verbose, boolean multipart, boolean gzip,
                         Boolean skipRefreshingMaterializedViews) throws IOException {
        File csvFile = DumpUtils.findDataInDump(context, csvName);
        // A dump entry that is missing, absent on disk or unreadable falls back to treating
        // csvName as a path.
        if (csvFile == null || !csvFile.exists() || !csvFile.canRead()) { // not found or unreadable -> interpret as path
            csvFile = DumpUtils.getCsvFileFromPath(csvName);
        }

        // A new client is built per load from the context's REST client and proxy settings; the S3
        // and HTTPS loads do the same.
        DwhShellClient dwhShellClient = new DwhShellClient(context.getCanRestClient(),
                context.getProxyHost(), context.getProxyPort());

        // Only files strictly above PART_SIZE (50 × 1024 × 1024 bytes) use multipart; a file of
        // exactly that size goes through performLoad.
        if (multipart) {
            // multipart upload only for files larger than 50 MB
            if (csvFile.length() > DwhShellClient.PART_SIZE) {
                dwhShellClient.performMultipartLoad(context, csvFile, datasetName, mode, csvOptions, verbose, gzip, skipRefreshingMaterializedViews);
            } else {
                // For example, a 30 MB file given with --multipart still loads, through
                // performLoad with the same gzip flag.
                logger.error("File size of CSV file=" + csvName + " is less than 50 MB, using regular upload.\n");
                dwhShellClient.performLoad(context, csvFile, datasetName, mode, csvOptions, verbose, gzip, skipRefreshingMaterializedViews);
            }
        } else {
            dwhShellClient.performLoad(context, csvFile, datasetName, mode, csvOptions, verbose, gzip, skipRefreshingMaterializedViews);
        }

        // Reached only if the load did not throw; it refreshes the dump's copy of the dataset so
        // it matches the server after the load.
        if (context.isOpenDump()) {
            fetchUpdatedDataset(datasetName);
        }
    }

    /**
     * Unlike the HTTPS path, the S3 location is passed to the client as the raw string.
     */
    public void loadDataS3(String datasetName, String s3Uri, DataPullRequest.Mode mode, CsvOptions csvOptions,
                           boolean verbose,
                           Boolean skipRefreshingMaterializedViews) throws IOException, URISyntaxException {
        DwhShellClient dwhShellClient = new DwhShellClient(context.getCanRestClient(),
                context.getProxyHost(), context.getProxyPort());

        dwhShellClient.performS3Load(context, s3Uri, datasetName, mode, csvOptions, verbose,
                skipRefreshingMaterializedViews);

        if (context.isOpenDump()) {
            fetchUpdatedDataset(datasetName);
        }
    }

    /**
     * The URL arrives already parsed into a URI by the command method.
     */
    public void loadDataHttps(String datasetName, URI httpsUrl, DataPullRequest.Mode mode, CsvOptions csvOptions,
                              boolean verbose,
                              Boolean skipRefreshingMaterializedViews) throws IOException {
        DwhShellClient dwhShellClient = new DwhShellClient(context.getCanRestClient(),
                context.getProxyHost(), context.getProxyPort());

        dwhShellClient.performHttpsLoad(context, httpsUrl, datasetName, mode, csvOptions, verbose,
                skipRefreshingMaterializedViews);

        if (context.isOpenDump()) {
            fetchUpdatedDataset(datasetName);
        }
    }

    /**
     * Looks up the dataset by name in the current project through the metadata dataset client and
     * stores it in the dump through the shell client's wrapAndSaveMdObject.
     */
    private void fetchUpdatedDataset(String datasetName) {
        // load the updated dataset from MD and save it to the dump
        MdShellClient shellClient = (MdShellClient) context.getShellClient();
        MdDatasetClient datasetClient = context.getDatasetClient();
        try {
            DatasetDTO updatedDataset = datasetClient.getDatasetByName(context.getCurrentProject(), datasetName);
            shellClient.wrapAndSaveMdObject(context, updatedDataset);
        } catch (Exception ex) {    // if this fetch fails for any reason, just write to log without failing the command
            logger.error("Failed to fetch a new version of dataset name={}.", datasetName);
        }
    }

    /**
     * Rethrows a failed Mode.fromValue as a new IllegalArgumentException whose message lists every
     * Mode constant, for example for --mode partial; the original exception is not chained.
     */
    protected DataPullRequest.Mode convertDataPullRequestMode(String mode) throws IllegalArgumentException {
        try {
            return DataPullRequest.Mode.fromValue(mode);
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException("Invalid 'mode' parameter=" + mode + ". Supported values are="
                    + Arrays.toString(DataPullRequest.Mode.values()) + ".");
        }
    }
}
