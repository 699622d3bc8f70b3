// Stand-in for the platform server: DWH files (single and multipart uploads, CSV dumps, the S3 folder host) and the
// dataDump, dataPull and validate jobs over the stored datasets and rows.
package com.taltara.stub.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.commons.codec.digest.DigestUtils;

public class DwhApi {

    private static final Pattern UPLOAD_LINK = Pattern.compile("/rest/projects/([a-z0-9]+)/dwh/uploads/([a-z0-9]+)");

    /** upload id (single or multipart) -> project id */
    private final Map<String, String> uploadProjects = new ConcurrentHashMap<>();
    /** multipart upload id -> {"uploadId","parts"} */
    private final Map<String, ObjectNode> multipartUploads = new ConcurrentHashMap<>();
    /** "<upload id>/<part number>" -> md5 hex of the part as it was sent */
    private final Map<String, String> partETags = new ConcurrentHashMap<>();

    private final HttpClient httpClient = HttpClient.newHttpClient();

    void register(Router router, Store store) {
        router.add("POST", "/rest/projects/([a-z0-9]+)/dwh/uploads", ex -> {
            String projectId = ex.path(1);
            store.role(projectId, ex.accountId());
            String id = store.newId();
            uploadProjects.put(id, projectId);
            ObjectNode response = store.json.createObjectNode();
            response.put("id", id);
            response.put("uploadUrl", store.baseUrl + "/stub/uploads/" + id);
            response.set("links", selfLinks(store, "/rest/projects/" + projectId + "/dwh/uploads/" + id));
            return response;
        });
        router.add("PUT", "/stub/uploads/([a-z0-9]+)", ex -> {
            String id = ex.path(1);
            if (!uploadProjects.containsKey(id) || multipartUploads.containsKey(id)) {
                throw new HttpError(404, "Upload " + id + " not found");
            }
            byte[] body = ex.body();
            store.uploads.put(id, "gzip".equalsIgnoreCase(ex.header("Content-Encoding")) ? gunzip(body) : body);
            ex.send(200, null, null);
            return null;
        });
        router.add("POST", "/rest/projects/([a-z0-9]+)/dwh/multipartUploads", ex -> {
            String projectId = ex.path(1);
            store.role(projectId, ex.accountId());
            int parts = ex.json().path("parts").asInt();
            if (parts < 1) {
                throw new HttpError(400, "A multipart upload needs at least one part, parts=" + parts);
            }
            String id = store.newId();
            ObjectNode multipart = store.json.createObjectNode();
            multipart.put("uploadId", store.newId() + store.newId());
            multipart.put("parts", parts);
            multipartUploads.put(id, multipart);
            uploadProjects.put(id, projectId);
            ObjectNode response = store.json.createObjectNode();
            response.put("id", id);
            response.put("uploadId", multipart.get("uploadId").asText());
            ArrayNode urls = response.putArray("uploadUrls");
            for (int part = 1; part <= parts; part++) {
                urls.add(store.baseUrl + "/stub/uploads/" + id + "/parts/" + part);
            }
            response.set("links", selfLinks(store, "/rest/projects/" + projectId + "/dwh/uploads/" + id));
            return response;
        });
        router.add("PUT", "/stub/uploads/([a-z0-9]+)/parts/([0-9]+)", ex -> {
            String id = ex.path(1);
            int part = Integer.parseInt(ex.path(2));
            ObjectNode multipart = multipartUploads.get(id);
            if (multipart == null || part < 1 || part > multipart.get("parts").asInt()) {
                throw new HttpError(404, "Part " + part + " of multipart upload " + id + " not found");
            }
            byte[] body = ex.body();
            byte[] content;
            try {
                content = gunzip(body);
            } catch (IOException notGzip) {
                throw new HttpError(400, "Part " + part + " of upload " + id + " is not a gzip file: " + notGzip.getMessage());
            }
            String md5 = DigestUtils.md5Hex(body);
            store.uploads.put(id + "/" + part, content);
            partETags.put(id + "/" + part, md5);
            ex.setHeader("ETag", "\"" + md5 + "\"");
            ex.send(200, null, null);
            return null;
        });
        router.add("POST", "/rest/projects/([a-z0-9]+)/dwh/multipartUploads/([a-z0-9]+)/complete", ex -> {
            String projectId = ex.path(1);
            String id = ex.path(2);
            store.role(projectId, ex.accountId());
            ObjectNode multipart = multipartUploads.get(id);
            if (multipart == null || !projectId.equals(uploadProjects.get(id))) {
                throw new HttpError(404, "Multipart upload " + id + " not found in project " + projectId);
            }
            JsonNode request = ex.json();
            if (!multipart.get("uploadId").asText().equals(request.path("uploadId").asText())) {
                throw new HttpError(400, "uploadId " + request.path("uploadId").asText() + " does not belong to multipart upload " + id);
            }
            TreeMap<Integer, String> eTags = new TreeMap<>();
            for (JsonNode partETag : request.path("partETags")) {
                JsonNode eTag = partETag.has("eTag") ? partETag.get("eTag") : partETag.path("etag");
                eTags.put(partETag.path("partNumber").asInt(), eTag.asText().replace("\"", ""));
            }
            if (eTags.isEmpty()) {
                throw new HttpError(400, "No partETags given to complete multipart upload " + id);
            }
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            for (Map.Entry<Integer, String> eTag : eTags.entrySet()) {
                String key = id + "/" + eTag.getKey();
                byte[] part = store.uploads.get(key);
                if (part == null) {
                    throw new HttpError(400, "Part " + eTag.getKey() + " of multipart upload " + id + " was not uploaded");
                }
                if (!eTag.getValue().equals(partETags.get(key))) {
                    throw new HttpError(400, "ETag " + eTag.getValue() + " of part " + eTag.getKey() + " does not match the uploaded part");
                }
                joined.write(part);
            }
            for (int part = 1; part <= multipart.get("parts").asInt(); part++) {
                store.uploads.remove(id + "/" + part);
                partETags.remove(id + "/" + part);
            }
            multipartUploads.remove(id);
            store.uploads.put(id, joined.toByteArray());
            ex.send(200, null, null);
            return null;
        });
        router.add("GET", "/stub/dumps/([^/]+)", ex -> {
            byte[] csv = store.dumps.get(ex.path(1));
            if (csv == null) {
                throw new HttpError(404, "Dump " + ex.path(1) + " not found");
            }
            ex.setHeader("ETag", "\"" + DigestUtils.md5Hex(csv) + "\"");
            ex.send(200, csv, "text/csv");
            return null;
        });
        router.add("GET", "/s3/([^/]+)/(.+)", ex -> {
            Path file = s3File(store, ex.path(1), ex.path(2));
            if (file == null) {
                throw new HttpError(404, "NoSuchKey: " + ex.path(1) + "/" + ex.path(2));
            }
            ex.send(200, Files.readAllBytes(file), "application/octet-stream");
            return null;
        });
        store.jobRunners.put("dataDump", (projectId, content, accountId) -> dataDump(store, projectId, content));
        store.jobRunners.put("dataPull", (projectId, content, accountId) -> dataPull(store, projectId, content));
        store.jobRunners.put("validate", (projectId, content, accountId) -> DwhValidation.validate(store, projectId, content));
    }

    private JsonNode dataDump(Store store, String projectId, JsonNode content) throws IOException {
        String name = content.path("dataset").asText();
        JsonNode dataset = dwhDataset(store, projectId, name);
        List<String> columns = new ArrayList<>();
        for (JsonNode property : dataset.path("ref").path("properties")) {
            columns.add(property.path("name").asText());
        }
        List<Map<String, String>> rows;
        synchronized (store) {
            rows = new ArrayList<>(store.rowsOf(projectId).getOrDefault(name, List.of()));
        }
        String file = store.newId() + ".csv";
        store.dumps.put(file, CsvRows.write(columns, rows));
        ObjectNode result = store.json.createObjectNode();
        result.put("dataset", name);
        result.put("numberOfRows", rows.size());
        result.set("links", selfLinks(store, store.baseUrl + "/stub/dumps/" + file));
        return result;
    }

    private JsonNode dataPull(Store store, String projectId, JsonNode content) throws IOException, InterruptedException {
        String name = content.path("dataset").asText();
        JsonNode dataset = dwhDataset(store, projectId, name);
        String mode = content.path("mode").asText("full").toLowerCase();
        if (!mode.equals("full") && !mode.equals("incremental")) {
            throw new IllegalArgumentException("Unknown data pull mode=" + mode + ", expected full or incremental");
        }
        List<Map<String, String>> loaded = CsvRows.read(source(store, projectId, content), content.path("csvOptions"), dataset);
        String primaryKey = dataset.path("ref").path("primaryKey").asText();
        synchronized (store) {
            Map<String, List<Map<String, String>>> datasetRows = store.rowsOf(projectId);
            if (mode.equals("full")) {
                datasetRows.put(name, new ArrayList<>(loaded));
            } else {
                List<Map<String, String>> rows = new ArrayList<>(datasetRows.getOrDefault(name, List.of()));
                Map<String, Integer> byKey = new HashMap<>();
                for (int i = 0; i < rows.size(); i++) {
                    byKey.put(rows.get(i).get(primaryKey), i);
                }
                for (Map<String, String> row : loaded) {
                    String key = row.get(primaryKey);
                    Integer index = key == null ? null : byKey.get(key);
                    if (index != null) {
                        rows.set(index, row);
                    } else {
                        byKey.put(key, rows.size());
                        rows.add(row);
                    }
                }
                datasetRows.put(name, rows);
            }
        }
        ObjectNode result = store.json.createObjectNode();
        result.put("numberOfRowsLoaded", loaded.size());
        return result;
    }

    /** The CSV bytes named by the request's upload (self link), s3Upload or httpsUpload. */
    private byte[] source(Store store, String projectId, JsonNode content) throws IOException, InterruptedException {
        if (content.hasNonNull("upload")) {
            String link = content.get("upload").asText();
            Matcher m = UPLOAD_LINK.matcher(link);
            if (!m.find() || !m.group(1).equals(projectId) || !projectId.equals(uploadProjects.get(m.group(2)))) {
                throw new IllegalArgumentException("Upload " + link + " not found in project " + projectId);
            }
            byte[] csv = store.uploads.get(m.group(2));
            if (csv == null) {
                throw new IllegalArgumentException("Upload " + link + " holds no uploaded file");
            }
            return csv;
        }
        if (content.hasNonNull("s3Upload")) {
            String uri = content.get("s3Upload").path("uri").asText();
            int slash = uri.indexOf('/', "s3://".length());
            Path file = uri.startsWith("s3://") && slash > 0
                    ? s3File(store, uri.substring("s3://".length(), slash), uri.substring(slash + 1)) : null;
            if (file == null) {
                throw new IllegalArgumentException("S3 object " + uri + " not found");
            }
            return Files.readAllBytes(file);
        }
        if (content.hasNonNull("httpsUpload")) {
            String url = content.get("httpsUpload").path("url").asText();
            HttpResponse<byte[]> response = httpClient.send(HttpRequest.newBuilder(URI.create(url)).GET().build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            if (response.statusCode() != 200) {
                throw new IllegalArgumentException("Download of " + url + " failed with HTTP status " + response.statusCode());
            }
            return response.body();
        }
        throw new IllegalArgumentException("The data pull request names no upload, s3Upload or httpsUpload");
    }

    /** The stored dataset of that name whose ref type is "dwh"; throws otherwise. */
    static JsonNode dwhDataset(Store store, String projectId, String name) {
        ObjectNode dataset = store.objectByName(projectId, "dataset", name);
        if (dataset == null) {
            throw new IllegalArgumentException("Dataset " + name + " not found in project " + projectId);
        }
        if (!"dwh".equals(dataset.path("ref").path("type").asText())) {
            throw new IllegalArgumentException("Dataset " + name + " is not a DWH dataset");
        }
        return dataset.deepCopy();
    }

    private static Path s3File(Store store, String bucket, String key) {
        if (store.s3Folder == null) {
            return null;
        }
        Path file = store.s3Folder.resolve(bucket).resolve(key);
        return Files.isRegularFile(file) ? file : null;
    }

    private static ArrayNode selfLinks(Store store, String href) {
        ArrayNode links = store.json.createArrayNode();
        links.addObject().put("rel", "self").put("href", href);
        return links;
    }

    private static byte[] gunzip(byte[] bytes) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            return in.readAllBytes();
        }
    }
}
