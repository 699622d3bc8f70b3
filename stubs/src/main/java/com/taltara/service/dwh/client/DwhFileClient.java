// Stand-in for the platform's client library: DWH file transfers (uploads to presigned URLs, CSV dumps).
package com.taltara.service.dwh.client;

import com.taltara.common.client.CanRestClient;
import com.taltara.common.client.ClientSupport;
import com.taltara.service.dwh.exception.DwhException;
import com.taltara.service.dwh.rest.dto.DataCreateMultipartUploadResponse;
import com.taltara.service.dwh.rest.dto.DataCreateUploadResponse;
import com.taltara.service.dwh.rest.dto.PartETag;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.hateoas.IanaLinkRelations;
import org.springframework.hateoas.Link;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpStatusCodeException;

public class DwhFileClient {

    /** Progress is logged at error level, like the shell's own progress messages. */
    private static final Logger logger = LoggerFactory.getLogger(DwhFileClient.class);
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};

    private final CanRestClient canRestClient;
    /** Plain client for presigned URLs and dump links (no bearer token), through the proxy when one is set. */
    private final HttpClient httpClient;

    public DwhFileClient(CanRestClient canRestClient, String httpProxyHost, Integer httpProxyPort) {
        this.canRestClient = canRestClient;
        HttpClient.Builder builder = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1).followRedirects(HttpClient.Redirect.NORMAL);
        if (httpProxyHost != null && httpProxyPort != null) {
            builder.proxy(ProxySelector.of(new InetSocketAddress(httpProxyHost, httpProxyPort)));
        }
        this.httpClient = builder.build();
    }

    public DataCreateUploadResponse createFileUpload(String projectId) {
        return call(() -> canRestClient.postForObject(canRestClient.url("/projects/{p}/dwh/uploads"), null,
                DataCreateUploadResponse.class, projectId));
    }

    public DataCreateMultipartUploadResponse createMultipartFileUpload(String projectId, long parts) {
        return call(() -> canRestClient.postForObject(canRestClient.url("/projects/{p}/dwh/multipartUploads"),
                Map.of("parts", parts), DataCreateMultipartUploadResponse.class, projectId));
    }

    public void completeMultipartFileUpload(String projectId, String id, String uploadId, List<PartETag> partETags) {
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("uploadId", uploadId);
        request.put("partETags", partETags);
        call(() -> canRestClient.postForObject(canRestClient.url("/projects/{p}/dwh/multipartUploads/{id}/complete"),
                request, Void.class, projectId, id));
    }

    public void uploadCsv(File csvFile, String uploadUrl, boolean verbose) throws IOException {
        put(uploadUrl, csvFile.toPath(), false);
        if (verbose) {
            logger.error("[{}] Uploaded CSV file {} of size {}", formatCurrentTime(), csvFile.getName(), getSize(csvFile));
        }
    }

    /** Sends the file gzip-compressed, with "Content-Encoding: gzip". */
    public void uploadGzippedCsv(File csvFile, String uploadUrl, boolean verbose) throws IOException {
        Path gzipped = Files.createTempFile(csvFile.getName(), ".gz");
        try {
            try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(gzipped))) {
                Files.copy(csvFile.toPath(), out);
            }
            if (verbose) {
                logger.error("[{}] Compressed CSV file {} to size {}", formatCurrentTime(), csvFile.getName(),
                        getSize(gzipped.toFile()));
            }
            put(uploadUrl, gzipped, true);
        } finally {
            Files.deleteIfExists(gzipped);
        }
        if (verbose) {
            logger.error("[{}] Uploaded compressed CSV file {}", formatCurrentTime(), csvFile.getName());
        }
    }

    /** Uploads one gzip-compressed part; returns its ETag. */
    public String uploadFilePart(File filePart, String uploadUrl, boolean verbose) throws IOException {
        String eTag = stripQuotes(put(uploadUrl, filePart.toPath(), true).headers().firstValue("ETag").orElse(null));
        if (eTag == null) {
            throw new DwhException("Upload of file part=" + filePart.getName() + " returned no ETag");
        }
        if (verbose) {
            logger.error("[{}] Uploaded file part {}", formatCurrentTime(), filePart.getName());
        }
        return eTag;
    }

    /** Downloads the CSV dump at the link to the path; returns the MD5 from its ETag, null if it has none. */
    public String getCsv(String link, String path, String bearerToken) throws IOException {
        HttpRequest request = HttpRequest.newBuilder(absolute(link)).GET()
                .header("Authorization", "Bearer " + bearerToken).build();
        HttpResponse<InputStream> response = send(request, HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream body = response.body()) {
            if (response.statusCode() / 100 != 2) {
                throw new DwhException("Download of CSV dump=" + link + " failed: "
                        + new String(body.readAllBytes()), HttpStatus.valueOf(response.statusCode()));
            }
            Files.copy(body, Paths.get(path), StandardCopyOption.REPLACE_EXISTING);
        }
        return stripQuotes(response.headers().firstValue("ETag").orElse(null));
    }

    public void deleteFile(File file, boolean verbose) throws IOException {
        Files.delete(file.toPath());
        if (verbose) {
            logger.error("[{}] Deleted file {}", formatCurrentTime(), file.getName());
        }
    }

    /** Absolute URL of the "self" link; a relative href is resolved against the server URL. */
    public String findSelfLink(List<Link> links) {
        if (links != null) {
            for (Link link : links) {
                if (link.hasRel(IanaLinkRelations.SELF)) {
                    return absolute(link.getHref()).toString();
                }
            }
        }
        throw new DwhException("No self link in the server response");
    }

    public static String formatCurrentTime() {
        return LocalTime.now().format(TIME_FORMAT);
    }

    /** Human-readable file size, e.g. "512 B", "1.5 MB". */
    public static String getSize(File file) {
        double size = file.length();
        int unit = 0;
        while (size >= 1024 && unit < SIZE_UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return unit == 0 ? file.length() + " B" : String.format(Locale.ROOT, "%.1f %s", size, SIZE_UNITS[unit]);
    }

    private HttpResponse<String> put(String url, Path body, boolean gzipped) throws IOException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
                .PUT(HttpRequest.BodyPublishers.ofFile(body))
                .header("Content-Type", "text/csv");
        if (gzipped) {
            request.header("Content-Encoding", "gzip");
        }
        HttpResponse<String> response = send(request.build(), HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() / 100 != 2) {
            throw new DwhException("Upload of file=" + body.getFileName() + " failed: " + response.body(),
                    HttpStatus.valueOf(response.statusCode()));
        }
        return response;
    }

    private <T> HttpResponse<T> send(HttpRequest request, HttpResponse.BodyHandler<T> handler) throws IOException {
        try {
            return httpClient.send(request, handler);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while transferring " + request.uri());
        }
    }

    private URI absolute(String href) {
        return URI.create(href.startsWith("/") ? canRestClient.getServerUrl() + href : href);
    }

    private static String stripQuotes(String eTag) {
        return eTag == null ? null : eTag.replace("\"", "");
    }

    private static <T> T call(Supplier<T> request) {
        try {
            return request.get();
        } catch (HttpStatusCodeException ex) {
            throw new DwhException(ClientSupport.errorMessage(ex), ex.getStatusCode());
        }
    }
}
