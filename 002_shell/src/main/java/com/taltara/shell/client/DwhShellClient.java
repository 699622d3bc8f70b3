/*
 * Moves data between the shell and the DWH by running server-side jobs through JobClient and
 * reading their results. For a dump, one dataDump job runs per dataset, and the server's MD5
 * checks each downloaded CSV before its checksum is recorded through the context's shell client.
 * For a load, the data reaches the DWH in one of four ways: a single upload, a multipart upload of
 * gzip parts from splitFile sent on a small thread pool, a presigned S3 URL, or a raw S3 or HTTPS
 * reference. Each load then builds a DataPullRequest, and executeDataPullJob runs a dataPull job
 * and reports according to which upload field the request carries. Integrity validation runs a
 * validate job and can tally violations by type. The mapper and dwhFileClient are the only shared
 * state; the project and REST client come from ShellContext on each call.
 */
package com.taltara.shell.client;

import com.taltara.common.client.BearerTokenCanRestClient;
import com.taltara.common.client.CanRestClient;
import com.taltara.common.libs.aws.s3.S3UriSigner;
import com.taltara.common.libs.aws.stepfunctions.machines.dto.CsvOptions;
import com.taltara.common.libs.aws.stepfunctions.machines.dto.DataDumpRequest;
import com.taltara.common.libs.aws.stepfunctions.machines.dto.DataPullRequest;
import com.taltara.common.libs.aws.stepfunctions.machines.dto.DataValidator;
import com.taltara.common.libs.aws.stepfunctions.machines.dto.HttpsUpload;
import com.taltara.common.libs.aws.stepfunctions.machines.dto.ModelValidator;
import com.taltara.common.libs.aws.stepfunctions.machines.dto.S3Upload;
import com.taltara.common.libs.aws.stepfunctions.machines.dto.ValidateRequest;
import com.taltara.common.libs.aws.stepfunctions.machines.dto.ValidateResponse;
import com.taltara.common.libs.aws.stepfunctions.machines.dto.Violation;
import com.taltara.service.authn.client.GeneratedTokenClient;
import com.taltara.service.dwh.client.DwhFileClient;
import com.taltara.service.dwh.client.MultipartUploadAsyncTask;
import com.taltara.service.dwh.exception.DwhException;
import com.taltara.service.dwh.rest.dto.DataCreateMultipartUploadResponse;
import com.taltara.service.dwh.rest.dto.DataCreateUploadResponse;
import com.taltara.service.dwh.rest.dto.PartETag;
import com.taltara.service.job.JobDetailResponse;
import com.taltara.service.job.client.JobClient;
import com.taltara.service.job.type.DataDumpJobRequest;
import com.taltara.service.job.type.DataDumpJobResponse;
import com.taltara.service.job.type.DataPullJobRequest;
import com.taltara.service.job.type.DataPullJobResponse;
import com.taltara.service.job.type.ValidateJobRequest;
import com.taltara.service.md.rest.dto.dataset.DatasetDTO;
import com.taltara.service.md.util.AdditionalPropsAllowingMdObjectMapper;
import com.taltara.shell.DumpUtils;
import com.taltara.shell.config.ShellContext;
import com.taltara.shell.exception.CleverMapsShellException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

import software.amazon.awssdk.regions.Region;

public class DwhShellClient {

    private static final Logger logger = LoggerFactory.getLogger(DwhShellClient.class);
    /**
     * Turns the untyped result of each job into a typed response class, either directly with
     * convertValue or through a round trip to a JSON string.
     */
    private final ObjectMapper mapper = new AdditionalPropsAllowingMdObjectMapper();

    /**
     * Built once in the constructor and shared by every transfer, including the upload tasks that
     * run on pool threads in performAsyncPartUpload.
     */
    private final DwhFileClient dwhFileClient;

    /**
     * 52,428,800 bytes. splitFile uses it as the limit on uncompressed bytes per part, and the
     * estimated part count divides by it.
     */
    public static final long PART_SIZE = 50L * 1024L * 1024L;
    /**
     * 5,242,880 bytes, the S3 minimum for every multipart part except the last. It is compared
     * against the compressed size of each part on disk.
     */
    private static final long MINIMUM_PART_SIZE = 5L * 1024L * 1024L;
    /**
     * At most five parts upload at once; further part tasks wait in the pool's queue.
     */
    private static final int THREAD_POOL_SIZE = 5;

    /**
     * Used only to presign S3 download URLs in performS3Load.
     */
    private static final Region S3_REGION = Region.EU_WEST_1;

    /**
     * The proxy settings and this REST client go only to DwhFileClient, while the job calls use
     * the client held by ShellContext.
     */
    public DwhShellClient(CanRestClient canRestClient, String httpProxyHost, Integer httpProxyPort) {
        this.dwhFileClient = new DwhFileClient(canRestClient, httpProxyHost, httpProxyPort);
    }

    /**
     * Retrieve data from the DWH and store it to CSV file.
     */
    public void dumpData(ShellContext context, List<DatasetDTO> dwhDatasets, boolean isContinue) throws IOException {
        List<DataDumpJobResponse> dwhDatasetDumps;
        try {
            // Every job runs before any download starts. With isContinue, datasets whose job
            // failed are therefore simply missing from the returned list.
            dwhDatasetDumps = performDump(context, dwhDatasets, isContinue);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before wrapping the exception, so code further up the
            // stack can still see the interruption.
            Thread.currentThread().interrupt();
            throw new RuntimeException("Sleep thread interrupted.");
        }

        // Download CSV DumpDatasetResponse
        for (DataDumpJobResponse dumpDatasetResponse : dwhDatasetDumps) {
            // Only the first link of each result is checked. If its rel is not "self", the
            // IOException stops the remaining downloads, and files already downloaded stay on
            // disk.
            if (dumpDatasetResponse.getLinks().get(0).getRel().value().equals("self")) {
                String csvDumpLink = dumpDatasetResponse.getLinks().get(0).getHref();
                String datasetName = dumpDatasetResponse.getDataset();
                // The target path is the dump directory joined with the dataset name, which is
                // then passed through DumpUtils.appendExtension with ".csv".
                String csvFilePath = Paths.get(context.getDataDumpPath().toString(), datasetName).toString();
                csvFilePath = DumpUtils.appendExtension(csvFilePath, ".csv");

                // A token is fetched again for each dataset, just before its download.
                String bearerToken = getBearerToken(context.getCanRestClient());
                String md5hash = this.dwhFileClient.getCsv(csvDumpLink, csvFilePath, bearerToken);
                // When getCsv returns no hash, the check, the checksum record and the success log
                // are all skipped for that dataset.
                if (md5hash != null) {
                    checkDumpedFile(context, new File(csvFilePath), datasetName, dumpDatasetResponse.getNumberOfRows(), md5hash);
                }
            } else {
                throw new IOException("Failed to obtain CSV dump link.");
            }
        }
    }

    /**
     * Precondition: the client must be a GeneratedTokenClient or a BearerTokenCanRestClient. Any
     * other type fails the cast on the else branch with a ClassCastException.
     */
    private String getBearerToken(CanRestClient canRestClient) {
        if (canRestClient instanceof GeneratedTokenClient) {
            return ((GeneratedTokenClient) canRestClient).getAccessToken();
        } else {
            return ((BearerTokenCanRestClient) canRestClient).getBearerToken();
        }
    }

    /**
     * Submits one job per dataset in list order and checks each returned status before moving to
     * the next dataset. Successful results are collected in that same order.
     */
    private List<DataDumpJobResponse> performDump(ShellContext context, List<DatasetDTO> dwhDatasets, boolean isContinue) throws InterruptedException {
        List<DataDumpJobResponse> dumpResponses = new ArrayList<>();

        JobClient jobClient = new JobClient(context.getCanRestClient());
        logger.error("Asynchronous data dump started...\n");
        for (DatasetDTO dwhDataset : dwhDatasets) {
            DataDumpRequest dumpDatasetRequest = new DataDumpRequest()
                    .withDataset(dwhDataset.getName());

            DataDumpJobRequest dataDumpJobRequest = new DataDumpJobRequest()
                    .withType("dataDump")
                    .withProjectId(context.getCurrentProject())
                    .withContent(dumpDatasetRequest);
            JobDetailResponse jobResponse = jobClient.executeJob(dataDumpJobRequest);
            if (jobResponse.getStatus().equals(JobDetailResponse.Status.SUCCEEDED)) {
                // The result is mapped straight from its generic form into DataDumpJobResponse,
                // with no intermediate JSON string.
                dumpResponses.add(mapper.convertValue(jobResponse.getResult(), DataDumpJobResponse.class));
            } else {
                // Without isContinue, the first failed job throws out of the whole dump. Because
                // downloads start only after this method returns, no file is written, not even for
                // datasets whose job succeeded.
                if (!isContinue) {
                    throw new CleverMapsShellException("Data dump failed with status=" + jobResponse.getStatus() + "\nmessage="
                            + jobResponse.getMessage() + "\njob_id=" + jobResponse.getId());
                }
                // Only the first line of the failure message is logged; for example, a message
                // "A\nB" logs "A". The dataset is then left out of the list.
                logger.error(jobResponse.getMessage().split("\n")[0]);
            }
        }

        return dumpResponses;
    }

    /**
     * Recomputes the MD5 of the file on disk and compares it with the server's hash. md5hash must
     * be non-null because equals is called on it, which dumpData ensures. On a mismatch the file
     * stays on disk but its checksum is not recorded.
     */
    public void checkDumpedFile(ShellContext context, File csvFile, String datasetName, Long numberOfRows, String md5hash) throws IOException {
        if (csvFile.exists()) {
            String dumpedMd5Hash = DumpUtils.calculateMD5(csvFile);
            if (!md5hash.equals(dumpedMd5Hash)) {
                throw new CleverMapsShellException("MD5 checksum of dumped CSV file " + csvFile.getName() + " differs from the server file checksum.");
            }

            AbstractShellClient shellClient = context.getShellClient();
            // The checksum is recorded only after the hash has matched, so a corrupt download
            // never enters the checksum list.
            shellClient.putDataChecksumListElement(context, csvFile);
            logger.error("DWH data of dataset {} successfully dumped to {} ({} rows dumped)", datasetName, csvFile.getName(), numberOfRows);
        } else {
            // Reports the absolute path, so a relative dump directory can be traced to where the
            // file was expected.
            throw new FileNotFoundException("Dumped CSV file=" + csvFile.getAbsolutePath() + " not found.");
        }
    }

    /**
     * Load data from CSV file to DWH.
     */
    public void performLoad(ShellContext context, File csvFile, String datasetName, DataPullRequest.Mode mode,
                            CsvOptions csvOptions, boolean verbose, boolean gzipCsv, Boolean skipRefreshingMaterializedViews) throws IOException {
        // Captured before the upload URL is requested, so the reported time covers creating the
        // upload, the transfer and the pull job.
        long start = System.nanoTime();
        if (verbose) {
            logger.error("[{}] Started upload of CSV file {}", DwhFileClient.formatCurrentTime(), csvFile.getName());
        }

        String projectId = context.getCurrentProject();
        // The response carries both the encoded URL that the bytes go to and links whose self
        // entry later identifies this upload to the pull job.
        DataCreateUploadResponse dataCreateUploadResponse = this.dwhFileClient.createFileUpload(projectId);

        if (verbose) {
            logger.error("[{}] Created file upload URL", DwhFileClient.formatCurrentTime());
        }

        // gzipCsv only changes how the bytes are sent; the pull request built below declares type
        // CSV in both cases.
        if (gzipCsv) {
            this.dwhFileClient.uploadGzippedCsv(csvFile, dataCreateUploadResponse.getUploadUrlEncoded(), verbose);
        } else {
            this.dwhFileClient.uploadCsv(csvFile, dataCreateUploadResponse.getUploadUrlEncoded(), verbose);
        }

        // The self link must parse as a URI, or createDataPullRequest turns the parse error into
        // an IOException.
        String uploadLink = this.dwhFileClient.findSelfLink(dataCreateUploadResponse.getLinks());
        DataPullRequest dataPullRequest = createDataPullRequest(datasetName, mode, uploadLink, csvOptions, skipRefreshingMaterializedViews);
        // The local file is passed on so that, on success, handlePullResponse can record its
        // checksum.
        executeDataPullJob(context, csvFile, datasetName, dataPullRequest, verbose, start);
    }

    /**
     * Load data from S3 URI to DWH.
     */
    public void performS3Load(ShellContext context, String s3Uri, String datasetName, DataPullRequest.Mode mode, CsvOptions csvOptions,
                            boolean verbose, Boolean skipRefreshingMaterializedViews) throws IOException, URISyntaxException {
        long start = System.nanoTime();
        if (verbose) {
            logger.error("[{}] Started upload from S3 URI {}", DwhFileClient.formatCurrentTime(), s3Uri);
        }

        DataPullRequest dataPullRequest;

        // Both the key id and the secret must contain text. The URI is then presigned for download
        // in eu-west-1 and loaded as an HTTPS source, so the pull request holds only the signed
        // URL and never the keys. Because of this, the success message prints the signed URL
        // rather than s3Uri.
        if (StringUtils.hasText(context.getAccessKeyId()) && StringUtils.hasText(context.getSecretAccessKey())) {
            URI signedUrl = S3UriSigner.signS3Download(s3Uri, S3_REGION, context.getAccessKeyId(), context.getSecretAccessKey());

            if (verbose) {
                logger.error("[{}] Created file upload URL", DwhFileClient.formatCurrentTime());
            }

            dataPullRequest = createHttpsDataPullRequest(datasetName, mode, signedUrl, csvOptions, skipRefreshingMaterializedViews);
        } else {
            // Without credentials, the S3 URI is sent as is, with null key fields, for the server
            // to read directly.
            dataPullRequest = createS3DataPullRequest(datasetName, mode, s3Uri, null, null, csvOptions, skipRefreshingMaterializedViews);
        }
        // No local file exists here, so null is passed; the S3 and HTTPS handlers never read
        // csvFile.
        executeDataPullJob(context, null, datasetName, dataPullRequest, verbose, start);
    }

    /**
     * Load data from https URI to DWH.
     */
    public void performHttpsLoad(ShellContext context, URI httpsUrl, String datasetName, DataPullRequest.Mode mode,
                                 CsvOptions csvOptions, boolean verbose, Boolean skipRefreshingMaterializedViews) throws IOException {
        long start = System.nanoTime();
        if (verbose) {
            logger.error("[{}] Started upload from URL {}", DwhFileClient.formatCurrentTime(), httpsUrl);
        }

        // The URL is put into the request unchanged; nothing is uploaded from the shell.
        DataPullRequest dataPullRequest = createHttpsDataPullRequest(datasetName, mode, httpsUrl, csvOptions, skipRefreshingMaterializedViews);
        executeDataPullJob(context, null, datasetName, dataPullRequest, verbose, start);
    }

    /**
     * Load data from CSV file to DWH using S3 multipart upload in parts.
     */
    public void performMultipartLoad(ShellContext context, File csvFile, String datasetName, DataPullRequest.Mode mode,
                                     CsvOptions csvOptions, boolean verbose, boolean gzipCsv, Boolean skipRefreshingMaterializedViews) throws IOException {
        // Timing covers splitting, the part uploads and the data pull job, as performLoad's does.
        long start = System.nanoTime();
        if (verbose) {
            logger.error("[{}] Started multipart upload of CSV file {}", DwhFileClient.formatCurrentTime(), csvFile.getName());
        }

        // --- MULTIPART UPLOAD PART ---
        long parts = csvFile.length() / PART_SIZE + 1;

        // The part count is estimated from the uncompressed length, e.g. 120 MiB / 50 MiB = 2,
        // plus 1 = 3 parts. splitFile cuts on line boundaries, so the actual number of parts can
        // differ; the signed URLs are requested for the parts it made.
        String projectId = context.getCurrentProject();

        // The estimated part count appears only in this log message. Everything after this point
        // works from the parts splitFile actually produces.
        if (verbose) {
            logger.error("[{}] Splitting the file of size {} into {} parts", DwhFileClient.formatCurrentTime(),
                    DwhFileClient.getSize(csvFile), parts);
        }
        // Parts are gzip-compressed whatever gzipCsv says; gzipCsv matters only if the
        // single-upload fallback below runs.
        List<File> fileParts = splitFile(csvFile, PART_SIZE, verbose);
        // The last part is excluded because it may be small. For example, a 120 MiB file splits
        // into roughly 50, 50 and 20 MiB of raw text; if the first part compresses to 4 MiB, the
        // whole load falls back to a regular upload.
        for (int i = 0; i < fileParts.size() - 1; i++) {
            if (fileParts.get(i).length() < MINIMUM_PART_SIZE) {
                logger.error("[{}] WARNING: Some compressed files are smaller than 5 MB, using regular upload\n",
                        DwhFileClient.formatCurrentTime());
                // The parts are deleted before falling back, so the fallback leaves no part files
                // behind. performLoad then starts its own timing and logs.
                for (File filePart : fileParts) {
                    this.dwhFileClient.deleteFile(filePart, verbose);
                }
                // The fallback sends the original file, honouring gzipCsv.
                performLoad(context, csvFile, datasetName, mode, csvOptions, verbose, gzipCsv, skipRefreshingMaterializedViews);
                return;
            }
        }

        // Asks for one signed URL per part that was actually produced, not per estimated part.
        DataCreateMultipartUploadResponse response = this.dwhFileClient.createMultipartFileUpload(projectId, fileParts.size());
        List<String> uploadUrls = response.getUploadUrlsEncoded();
        // Parts and signed URLs are paired by index, so the counts must match exactly.
        if (fileParts.size() != uploadUrls.size()) {
            throw new CleverMapsShellException("The number of multipart upload file parts (" + fileParts.size() +
                    ") differs from the number of signed URLs (" + uploadUrls.size() + ").");
        }
        // Returns ETags in part order, which is the order completeMultipartFileUpload needs.
        List<PartETag> partETags = performAsyncPartUpload(fileParts, uploadUrls, verbose);

        // --- MULTIPART UPLOAD ---
        this.dwhFileClient.completeMultipartFileUpload(projectId, response.getId(), response.getUploadId(), partETags);
        if (verbose) {
            logger.error("[{}] Completed the multipart file upload", DwhFileClient.formatCurrentTime());
        }

        // Deletion happens only on this success path. If an upload or the completion throws, the
        // part files stay next to the source file.
        for (File filePart : fileParts) {
            this.dwhFileClient.deleteFile(filePart, verbose);
        }

        // The self link of the multipart response plays the same role as the one in performLoad.
        String uploadLink = this.dwhFileClient.findSelfLink(response.getLinks());
        DataPullRequest dataPullRequest = createDataPullRequest(datasetName, mode, uploadLink, csvOptions, skipRefreshingMaterializedViews);
        executeDataPullJob(context, csvFile, datasetName, dataPullRequest, verbose, start);
    }

    /**
     * Task i pairs part i with URL i. Each task's result string is used as that part's ETag.
     */
    private List<PartETag> performAsyncPartUpload(List<File> fileParts, List<String> uploadUrls, boolean verbose) {
        // Asynchronous upload
        List<Callable<String>> callableList = new ArrayList<>();

        for (int i = 0; i < fileParts.size(); i++) {
            callableList.add(new MultipartUploadAsyncTask(this.dwhFileClient, fileParts.get(i),
                    uploadUrls.get(i), verbose));
        }

        // A new pool is created on every call and shut down before the method returns or throws.
        ExecutorService executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
        List<Future<String>> futureList = new ArrayList<>();

        for (Callable<String> callable : callableList) {
            Future<String> future = executor.submit(callable);
            futureList.add(future);
        }
        List<PartETag> partETags = new ArrayList<>();
        // get() blocks on each future in submission order. Part numbers therefore follow list
        // order even when later parts finish first.
        for (int i = 0; i < futureList.size(); i++) {
            try {
                // Part numbers start at 1; for example, the third future becomes part 3.
                partETags.add(new PartETag().withPartNumber(i + 1).witheTag(futureList.get(i).get()));
            } catch (InterruptedException | ExecutionException ex) {
                logger.error("Failed to extract future ETag=" + ex.getMessage(), ex);
                // On the first failure, shutdownNow interrupts running tasks and drops queued
                // ones. The ETags collected so far are discarded with the exception.
                executor.shutdownNow();
                throw new CleverMapsShellException("Failed to extract future ETag=" + ex.getMessage());
            }
        }
        // Reached only after every future has returned, so shutdown just lets the idle threads
        // end.
        executor.shutdown();
        return partETags;
    }

    /**
     * On success, the request's upload fields are checked in order: Upload, then S3Upload, then
     * HttpsUpload. Each builder in this class sets exactly one of them. Any status other than
     * SUCCEEDED ends in an exception.
     */
    private void executeDataPullJob(ShellContext context, File csvFile, String datasetName, DataPullRequest pullDatasetRequest, boolean verbose, long start) throws IOException {
        DataPullJobRequest dataPullJobRequest = new DataPullJobRequest()
                .withType("dataPull")
                .withProjectId(context.getCurrentProject())
                .withContent(pullDatasetRequest);
        JobDetailResponse jobDetailResponse = startDataPullJob(dataPullJobRequest, context, verbose);
        if (jobDetailResponse.getStatus().equals(JobDetailResponse.Status.SUCCEEDED)) {
            if (verbose) {
                logger.error("[{}] Data pull job finished", DwhFileClient.formatCurrentTime());
            }
            // The conversion runs only for succeeded jobs, whose result holds the row count that
            // the handlers log.
            DataPullJobResponse dataPullResponse = convertJobDetailResponse(jobDetailResponse);
            if (pullDatasetRequest.getUpload() != null) { // regular CSV load from file
                handlePullResponse(context, csvFile, dataPullResponse, datasetName, verbose, start);
            } else if (pullDatasetRequest.getS3Upload() != null) {
                String s3Uri = pullDatasetRequest.getS3Upload().getUri();
                handleS3PullResponse(dataPullResponse, s3Uri, datasetName, verbose, start);
            } else if (pullDatasetRequest.getHttpsUpload() != null) {
                URI httpsUrl = pullDatasetRequest.getHttpsUpload().getUrl();
                handleHttpsPullResponse(dataPullResponse, httpsUrl, datasetName, verbose, start);
            }
        } else {
            handleDataPullFailedResponse(jobDetailResponse, datasetName, verbose);
        }
    }

    /**
     * Requires a non-null csvFile, which only the file-based loads supply. The elapsed time is
     * nanoseconds divided by 1,000,000; for example, 2,500,000,000 ns is logged as 2500 ms.
     */
    private void handlePullResponse(ShellContext context, File csvFile, DataPullJobResponse dataPullResponse, String datasetName, boolean verbose, long start) throws IOException {
        // save md5sum of uploaded file
        AbstractShellClient shellClient = context.getShellClient();
        // The checksum of the source file is recorded only after the server has confirmed the
        // load.
        shellClient.putDataChecksumListElement(context, csvFile);

        if (verbose) {
            logger.error("[{}] CSV file {} successfully loaded into dataset {} ({} rows loaded)",
                    DwhFileClient.formatCurrentTime(), csvFile.getName(), datasetName,
                    dataPullResponse.getNumberOfRowsLoaded());
            logger.error("[{}] Upload took {} ms",
                    DwhFileClient.formatCurrentTime(), (System.nanoTime() - start) / 1_000_000);
        } else {
            logger.error("CSV file {} successfully loaded into dataset {} ({} rows loaded)", csvFile.getName(),
                    datasetName, dataPullResponse.getNumberOfRowsLoaded());
        }
    }

    /**
     * Only logs; the elapsed time counts from the start captured in performS3Load.
     */
    private void handleS3PullResponse(DataPullJobResponse dataPullJobResponse, String s3Uri, String datasetName, boolean verbose, long start) {
        if (verbose) {
            logger.error("[{}] S3 file from URI {} successfully loaded into dataset {} ({} rows loaded)",
                    DwhFileClient.formatCurrentTime(), s3Uri, datasetName,
                    dataPullJobResponse.getNumberOfRowsLoaded());
            logger.error("[{}] Upload took {} ms",
                    DwhFileClient.formatCurrentTime(), (System.nanoTime() - start) / 1_000_000);
        } else {
            logger.error("S3 file from URI {} successfully loaded into dataset {} ({} rows loaded)",
                    s3Uri, datasetName, dataPullJobResponse.getNumberOfRowsLoaded());
        }
    }

    /**
     * Also used for presigned S3 loads, since those are sent as HTTPS sources.
     */
    private void handleHttpsPullResponse(DataPullJobResponse dataPullJobResponse, URI httpsUrl, String datasetName, boolean verbose, long start) {
        if (verbose) {
            logger.error("[{}] File from URL {} successfully loaded into dataset {} ({} rows loaded)",
                    DwhFileClient.formatCurrentTime(), httpsUrl, datasetName,
                    dataPullJobResponse.getNumberOfRowsLoaded());
            logger.error("[{}] Upload took {} ms",
                    DwhFileClient.formatCurrentTime(), (System.nanoTime() - start) / 1_000_000);
        } else {
            logger.error("File from URL {} successfully loaded into dataset {} ({} rows loaded)",
                    httpsUrl, datasetName, dataPullJobResponse.getNumberOfRowsLoaded());
        }
    }

    private JobDetailResponse startDataPullJob(DataPullJobRequest dataPullJobRequest,
                                               ShellContext context, boolean verbose) {
        // A new JobClient is built on each call from the context's REST client. executeJob returns
        // the job's final detail, and its status is checked by the caller.
        JobClient jobClient = new JobClient(context.getCanRestClient());
        try {
            if (verbose) {
                logger.error("[{}] Data pull job started", DwhFileClient.formatCurrentTime());
            }
            return jobClient.executeJob(dataPullJobRequest);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Sleep thread interrupted.");
        }
    }

    /**
     * Always throws. The timestamp prefix is added only in verbose mode, giving for example
     * "[<time>]: Data upload of dataset=x failed with status=..." followed by the message and job
     * id.
     */
    private void handleDataPullFailedResponse(JobDetailResponse jobResponse, String datasetName, boolean verbose) {
        String messagePrefix = verbose ? "[" + DwhFileClient.formatCurrentTime() + "]: " : "";
        String message = "Data upload of dataset=" + datasetName + " failed with status=" + jobResponse.getStatus()
                + "\nmessage=" + jobResponse.getMessage() + "\njob_id=" + jobResponse.getId();

        throw new CleverMapsShellException(messagePrefix + message);
    }

    /**
     * Splits the file by lines into gzip-compressed parts, each holding at most partSize uncompressed bytes.
     */
    public List<File> splitFile(final File file, final long partSize, final Boolean verbose) {
        // An empty source file produces no parts and returns an empty list.
        final List<File> fileParts = new ArrayList<>();
        // Suffixes are three-digit and start at 1, giving name.001, name.002 and so on. A
        // thousandth part would get four digits.
        int index = 1;

        // FileReader decodes with the platform's default charset, and each line is encoded back
        // with that same charset.
        try (final BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line = br.readLine();
            while (line != null) {
                // Parts are written in the source file's directory; a file with no parent path
                // places them in the working directory.
                final File filePart = new File(file.getParent(), file.getName() + "." + String.format("%03d", index++));
                try (final GZIPOutputStream gos = new GZIPOutputStream(new FileOutputStream(filePart))) {
                    // Counts the uncompressed bytes written to this part, which is what gets
                    // compared against partSize.
                    int fileSize = 0;
                    while (line != null) {
                        // Lines are rewritten with the platform line separator, so original
                        // endings are replaced and the final line always ends with a separator.
                        final byte[] bytes = (line + System.lineSeparator()).getBytes(Charset.defaultCharset());
                        // The line that would push the part past partSize is kept in `line`. It
                        // becomes the first line of the next part; a part always takes at least one
                        // line, so a line longer than partSize makes a part of its own.
                        if (fileSize > 0 && fileSize + bytes.length > partSize) {
                            break;
                        }
                        gos.write(bytes);
                        fileSize += bytes.length;
                        line = br.readLine();
                    }
                }
                // The part is listed only after its stream has closed, so the gzip trailer is on
                // disk before its size is logged or uploaded.
                fileParts.add(filePart);
                if (verbose) {
                    logger.error("[{}] Created compressed file {} of size {}", DwhFileClient.formatCurrentTime(),
                            filePart.getName(), DwhFileClient.getSize(filePart));
                }
            }
        } catch (IOException ex) {
            // Any part files written before the failure stay on disk and are not returned.
            throw new DwhException("[" + DwhFileClient.formatCurrentTime() + "] Failed to split file="
                    + file.getName() + " into parts.");
        }
        return fileParts;
    }

    /**
     * Turns an unparsable self link into an IOException naming the link. The other request
     * builders are identical except for the upload field they set.
     */
    protected DataPullRequest createDataPullRequest(String datasetName, DataPullRequest.Mode pullMode, String selfLink,
                                                    CsvOptions csvOptions, Boolean skipRefreshingMaterializedViews) throws IOException {
        try {
            return new DataPullRequest()
                    .withDataset(datasetName)
                    .withMode(pullMode)
                    .withUpload(new URI(selfLink))
                    .withType(DataPullRequest.Type.CSV)
                    .withCsvOptions(csvOptions)
                    .withSkipRefreshingMaterializedViews(skipRefreshingMaterializedViews);
        } catch (URISyntaxException ex) {
            throw new IOException("Failed to parse self link=" + selfLink);
        }
    }

    /**
     * Both credentials may be null; this class always passes null.
     */
    protected DataPullRequest createS3DataPullRequest(String datasetName, DataPullRequest.Mode pullMode, String s3Uri,
                                                      String s3AccessKeyId, String s3SecretAccessKey, CsvOptions csvOptions,
                                                      Boolean skipRefreshingMaterializedViews) {
        return new DataPullRequest()
                .withDataset(datasetName)
                .withMode(pullMode)
                .withS3Upload(new S3Upload().withUri(s3Uri).withAccessKeyId(s3AccessKeyId)
                        .withSecretAccessKey(s3SecretAccessKey))
                .withType(DataPullRequest.Type.CSV)
                .withCsvOptions(csvOptions)
                .withSkipRefreshingMaterializedViews(skipRefreshingMaterializedViews);
    }

    protected DataPullRequest createHttpsDataPullRequest(String datasetName, DataPullRequest.Mode pullMode,
                                                         URI httpsUrl, CsvOptions csvOptions, Boolean skipRefreshingMaterializedViews) {
        return new DataPullRequest()
                .withDataset(datasetName)
                .withMode(pullMode)
                .withHttpsUpload(new HttpsUpload().withUrl(httpsUrl))
                .withType(DataPullRequest.Type.CSV)
                .withCsvOptions(csvOptions)
                .withSkipRefreshingMaterializedViews(skipRefreshingMaterializedViews);
    }

    /**
     * Serialises the generic result to a JSON string and reads it back as DataPullJobResponse. A
     * failure in either direction becomes a CleverMapsShellException.
     */
    protected DataPullJobResponse convertJobDetailResponse(JobDetailResponse jobDetailResponse) {
        try {
            return mapper.readValue(mapper.writeValueAsString(jobDetailResponse.getResult()), DataPullJobResponse.class);
        } catch (IOException ex) {
            throw new CleverMapsShellException("Failed to convert JobDetailResponse to the DataPullJobResponse object.");
        }
    }

    /**
     * Runs both the model and the data validators, then counts violations per type. For example,
     * violations of types A, A and B give {A=2, B=1}; no violations give an empty map.
     */
    public Map<String, Integer> simpleProjectIntegrityCheck(CanRestClient canRestClient, String projectId) throws IOException {
        logger.error("Validating DWH model/data integrity of project " + projectId + "... ");
        ValidateResponse validateResponse = validateProjectIntegrity(canRestClient, projectId, false, false);
        Map<String, Integer> violationTypes = new HashMap<>();
        for (Violation violation : validateResponse.getViolations()) {
            // The increment makes a new boxed Integer, so the count has to be put back into the
            // map.
            if (violationTypes.containsKey(violation.getViolationType())) {
                Integer violationCount = violationTypes.get(violation.getViolationType());
                violationCount++;
                violationTypes.put(violation.getViolationType(), violationCount);
            } else {
                violationTypes.put(violation.getViolationType(), 1);
            }
        }
        return violationTypes;
    }

    /**
     * Each skip flag leaves its validator unset in the request; with both flags true, the request
     * carries neither validator.
     */
    public ValidateResponse validateProjectIntegrity(CanRestClient canRestClient, String projectId, boolean skipModel, boolean skipData) throws IOException {
        ValidateRequest validateRequest = new ValidateRequest();
        if (!skipModel) {
            validateRequest.setModelValidator(new ModelValidator());
        }
        if (!skipData) {
            validateRequest.setDataValidator(new DataValidator());
        }
        try {
            return performValidation(canRestClient, projectId, validateRequest);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Sleep thread interrupted.");
        }
    }

    protected ValidateResponse performValidation(CanRestClient canRestClient, String projectId,
                                                 ValidateRequest validateRequest) throws IOException, InterruptedException {
        // The job runs against the given projectId, not the project held by ShellContext.
        ValidateJobRequest validateJobRequest = new ValidateJobRequest()
                .withType("validate")
                .withProjectId(projectId)
                .withContent(validateRequest);

        JobClient jobClient = new JobClient(canRestClient);
        JobDetailResponse jobResponse = jobClient.executeJob(validateJobRequest);
        if (jobResponse.getStatus().equals(JobDetailResponse.Status.SUCCEEDED)) {
            // Like convertJobDetailResponse, this goes through a JSON string to reach
            // ValidateResponse. Any status other than SUCCEEDED throws with the status and
            // message.
            return mapper.readValue(mapper.writeValueAsString(jobResponse.getResult()), ValidateResponse.class);
        } else {
            throw new CleverMapsShellException("Project validation job failed with status=" + jobResponse.getStatus() +
                    " message=" + jobResponse.getMessage() + "\n");
        }
    }
}
