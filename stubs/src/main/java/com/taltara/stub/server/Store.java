// Stand-in for the platform server: the whole in-memory state. Each API class reads and writes these maps;
// access is synchronized on the Store.
package com.taltara.stub.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Store {

    public final ObjectMapper json = new ObjectMapper();
    public String baseUrl;
    public final Path versionsFile;
    public final Path s3Folder;

    /** The one account of this stand-in: id and e-mail. */
    public final String accountId;
    public final String email;
    public final List<String> accessTokens;
    /** bearer token -> account id */
    public final Map<String, String> bearers = new ConcurrentHashMap<>();

    /** organization id -> {"id","title"} */
    public final Map<String, ObjectNode> organizations = new LinkedHashMap<>();
    /** project id -> ProjectDTO JSON */
    public final Map<String, ObjectNode> projects = new LinkedHashMap<>();
    /** project id -> (account id -> role) */
    public final Map<String, Map<String, String>> roles = new LinkedHashMap<>();
    /** project id -> (object id -> md object JSON, with "type" singular and "version") */
    public final Map<String, Map<String, ObjectNode>> objects = new LinkedHashMap<>();
    /** project id -> (dataset name -> rows; a row maps property name to its value, null for an empty value) */
    public final Map<String, Map<String, List<Map<String, String>>>> rows = new LinkedHashMap<>();
    /** upload id -> uploaded bytes (decompressed); multipart parts are kept under "<id>/<part>" until completed */
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    /** dump file name -> CSV bytes written by dataDump jobs */
    public final Map<String, byte[]> dumps = new ConcurrentHashMap<>();
    /** job type -> runner; filled by the API classes that own the type */
    public final Map<String, JobApi.Runner> jobRunners = new ConcurrentHashMap<>();
    /** job id -> JobDetailResponse JSON */
    public final Map<String, ObjectNode> jobs = new ConcurrentHashMap<>();

    private final SecureRandom random = new SecureRandom();

    public Store(String email, List<String> accessTokens, Path versionsFile, Path s3Folder) {
        this.email = email;
        this.accessTokens = accessTokens;
        this.versionsFile = versionsFile;
        this.s3Folder = s3Folder;
        this.accountId = newId();
    }

    /** A new id of 16 characters [a-z0-9]. */
    public String newId() {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            id.append(chars.charAt(random.nextInt(chars.length())));
        }
        return id.toString();
    }

    /** Account id of an "Authorization: Bearer X" header value, or null. */
    public String accountOfBearer(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        return bearers.get(authorization.substring("Bearer ".length()).trim());
    }

    /** The project, or 404. */
    public synchronized ObjectNode project(String projectId) {
        ObjectNode project = projects.get(projectId);
        if (project == null) {
            throw new HttpError(404, "Project " + projectId + " not found");
        }
        return project;
    }

    /** The caller's role in the project, or 403 when the caller is no member (404 for an unknown project). */
    public synchronized String role(String projectId, String accountId) {
        project(projectId);
        String role = roles.getOrDefault(projectId, Map.of()).get(accountId);
        if (role == null) {
            throw new HttpError(403, "Account is not a member of project " + projectId);
        }
        return role;
    }

    public synchronized Map<String, ObjectNode> objectsOf(String projectId) {
        project(projectId);
        return objects.computeIfAbsent(projectId, p -> new LinkedHashMap<>());
    }

    public synchronized Map<String, List<Map<String, String>>> rowsOf(String projectId) {
        project(projectId);
        return rows.computeIfAbsent(projectId, p -> new LinkedHashMap<>());
    }

    /** The stored objects of one singular type, in insertion order. */
    public synchronized List<ObjectNode> objectsOfType(String projectId, String singularType) {
        List<ObjectNode> result = new ArrayList<>();
        for (ObjectNode object : objectsOf(projectId).values()) {
            if (singularType.equals(object.path("type").asText())) {
                result.add(object);
            }
        }
        return result;
    }

    /** The stored object of a singular type by name, or null. */
    public synchronized ObjectNode objectByName(String projectId, String singularType, String name) {
        for (ObjectNode object : objectsOfType(projectId, singularType)) {
            if (name.equals(object.path("name").asText())) {
                return object;
            }
        }
        return null;
    }
}
