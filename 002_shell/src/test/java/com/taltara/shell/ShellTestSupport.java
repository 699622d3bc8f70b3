/*
 * Test base class that runs the shell end to end against a StubServer. The @BeforeAll method
 * builds a temporary home with dumps and s3 folders and a versions document, then starts the
 * server on them; @AfterAll stops it. Subclasses seed data through api and the helpers built on it
 * (createProject, postObject, loadRows, with dataset building the JSON). They then drive the shell
 * through run or runShell, which start ShellApplication as a separate java process aimed at the
 * server and return its exit code and output. The static fields are shared by every test of a
 * subclass and must be set by startServer before any helper runs, since all of them read
 * server.getBaseUrl().
 */
package com.taltara.shell;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.taltara.stub.server.StubServer;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Starts the stand-in server on a free port and runs the shell's main class in a child JVM, as a user starts it,
 * with a temporary home folder.
 */
public abstract class ShellTestSupport {

    /**
     * The one access token handed to the server at startup; api and loginLine both authenticate
     * with it.
     */
    protected static final String TOKEN = "test-token";
    protected static final String EMAIL = "tester@example.com";

    /**
     * Set once per test class by startServer; home also serves as the child's user.home and
     * working directory.
     */
    protected static StubServer server;
    protected static Path home;
    protected static Path dumps;
    protected static Path s3;

    /**
     * output holds stdout and stderr together, because runShell merges the two streams.
     */
    public static class Result {
        public final int exitCode;
        public final String output;

        Result(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }

        @Override
        public String toString() {
            // The tests pass this as the assertion message, so a failure shows both the exit code
            // and the whole output.
            return "exit=" + exitCode + "\n" + output;
        }
    }

    @BeforeAll
    static void startServer() throws IOException {
        home = Files.createTempDirectory("shell-home");
        dumps = Files.createDirectories(home.resolve("dumps"));
        s3 = Files.createDirectories(home.resolve("s3"));
        Path versions = home.resolve("versions.json");
        // Both the latest version and the only older entry are 1.0.0. The server gets this file's
        // path, and tests may rewrite it between runs.
        Files.writeString(versions, "{\"latestVersion\":{\"version\":\"1.0.0\",\"message\":\"Welcome to 1.0.0\"},"
                + "\"olderVersions\":[{\"version\":\"1.0.0\",\"messages\":[\"current\"]}]}");
        server = new StubServer(0, List.of(TOKEN), EMAIL, versions, s3);
    }

    protected static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /** Calls the stand-in server's HTTP API as the test account (body: JSON text or null); fails on an error status. */
    protected static JsonNode api(String method, String path, String body) throws Exception {
        // Each call first swaps TOKEN for a bearer token at /stub/bearer, so every api call sends
        // two requests; the token is not cached, and this first response's status is not checked.
        JsonNode bearer = JSON.readTree(HTTP.send(HttpRequest.newBuilder(
                URI.create(server.getBaseUrl() + "/stub/bearer?accessToken=" + TOKEN)).build(),
                HttpResponse.BodyHandlers.ofString()).body());
        HttpRequest request = HttpRequest.newBuilder(URI.create(server.getBaseUrl() + path))
                .header("Authorization", "Bearer " + bearer.path("access_token").asText())
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() >= 400) {
            throw new IllegalStateException(method + " " + path + " -> " + response.statusCode() + " " + response.body());
        }
        // An empty body gives null, not a missing node, so callers must not chain path() on it.
        return response.body().isEmpty() ? null : JSON.readTree(response.body());
    }

    /** Creates a project on the server and returns its id. */
    protected static String createProject(String title) throws Exception {
        // The title goes into the JSON text as is, so it must not contain quotes or backslashes; a
        // reply without an id gives "".
        return api("POST", "/rest/projects", "{\"title\":\"" + title + "\",\"description\":\"\"}").path("id").asText();
    }

    /** Stores a metadata object of the plural type and returns the stored object. */
    protected static JsonNode postObject(String projectId, String types, String objectJson) throws Exception {
        return api("POST", "/rest/projects/" + projectId + "/md/" + types, objectJson);
    }

    /** A DWH dataset definition: properties given as "name:type" pairs, the first is the primary key. */
    protected static String dataset(String name, String... properties) {
        // Example: dataset("orders", "id:integer", "c:string:customers") yields properties id and
        // c, with c carrying foreignKey customers and primaryKey id. The comma is skipped only
        // while props is still empty. At least one property is needed, and each needs a ':' or the
        // indexing throws.
        StringBuilder props = new StringBuilder();
        for (String property : properties) {
            String[] parts = property.split(":");
            props.append(props.length() == 0 ? "" : ",").append("{\"name\":\"").append(parts[0])
                    .append("\",\"title\":\"").append(parts[0]).append("\",\"column\":\"").append(parts[0])
                    .append("\",\"type\":\"").append(parts[1]).append("\"")
                    .append(parts.length > 2 ? ",\"foreignKey\":\"" + parts[2] + "\"" : "").append("}");
        }
        return "{\"name\":\"" + name + "\",\"type\":\"dataset\",\"title\":\"" + name + "\",\"ref\":{\"type\":\"dwh\","
                + "\"subtype\":\"basic\",\"primaryKey\":\"" + properties[0].split(":")[0] + "\",\"properties\":[" + props + "]}}";
    }

    /** Loads CSV text (with header) into the dataset's rows on the server, replacing them (upload + dataPull job). */
    protected static void loadRows(String projectId, String datasetName, String csv) throws Exception {
        JsonNode upload = api("POST", "/rest/projects/" + projectId + "/dwh/uploads", null);
        // The CSV is PUT straight to the returned uploadUrl with the plain client, without the
        // Authorization header that api adds.
        HttpResponse<String> put = HTTP.send(HttpRequest.newBuilder(URI.create(upload.path("uploadUrl").asText()))
                .PUT(HttpRequest.BodyPublishers.ofString(csv)).build(), HttpResponse.BodyHandlers.ofString());
        if (put.statusCode() >= 400) {
            throw new IllegalStateException("upload -> " + put.statusCode());
        }
        // The href of the upload's first link serves as the job's reference to the uploaded file.
        String self = upload.path("links").get(0).path("href").asText();
        JsonNode job = api("POST", "/rest/jobs", "{\"type\":\"dataPull\",\"projectId\":\"" + projectId + "\",\"content\":{"
                + "\"dataset\":\"" + datasetName + "\",\"mode\":\"full\",\"type\":\"csv\",\"upload\":\"" + self + "\","
                + "\"csvOptions\":{\"header\":true,\"separator\":\",\",\"quote\":\"\\\"\",\"escape\":\"\\\\\"}}}");
        // Polls every 100 ms with no time limit. The loop ends at the first status that is not
        // RUNNING, and only SUCCEEDED passes the check below.
        while ("RUNNING".equals(job.path("status").asText())) {
            Thread.sleep(100);
            job = api("GET", "/rest/jobs/" + job.path("id").asText(), null);
        }
        if (!"SUCCEEDED".equals(job.path("status").asText())) {
            throw new IllegalStateException("dataPull failed: " + job);
        }
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    protected static String loginLine() {
        // Gives the shell everything it needs to log in: the token, the server URL and the dump
        // folder of this class.
        return "login --accessToken " + TOKEN + " --server " + server.getBaseUrl() + " --dumpDirectory " + dumps;
    }

    /** Runs the commands with --cmdfile, one per line. */
    protected static Result run(String... commands) throws Exception {
        return run(Map.of(), commands);
    }

    protected static Result run(Map<String, String> env, String... commands) throws Exception {
        // Each run writes a new command file under home, one command per line in UTF-8.
        Path cmdFile = Files.createTempFile(home, "commands", ".txt");
        Files.write(cmdFile, List.of(commands), StandardCharsets.UTF_8);
        return runShell(env, null, "--cmdfile", cmdFile.toString());
    }

    /** Runs the shell with the given arguments, feeding stdin when not null; returns exit code and all output. */
    protected static Result runShell(Map<String, String> env, String stdin, String... args) throws Exception {
        // Under Maven Surefire the test class path is taken from its property, so the child JVM
        // sees both the test and the main classes.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // Uses this JVM's own java binary. Setting user.home to home keeps the config file the
        // shell writes inside the temporary folder.
        List<String> command = new ArrayList<>(List.of(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", classPath,
                "-Duser.home=" + home,
                "-Dversions.url=" + server.getBaseUrl() + "/shell/versions",
                "-Ds3.endpoint=" + server.getBaseUrl() + "/s3",
                ShellApplication.class.getName()));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).directory(home.toFile());
        // Drops any CM_ACCESS_TOKEN inherited from the parent, so only tests that pass it in env
        // give the shell that token; putAll runs after this, so env values win.
        builder.environment().remove("CM_ACCESS_TOKEN");
        builder.environment().putAll(env);
        Process process = builder.start();
        if (stdin != null) {
            process.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
        }
        // stdin is always closed, so the shell reads end of input after any given text and does
        // not wait for more.
        process.getOutputStream().close();
        // Blocks until the child closes its output, normally when it exits. With stderr merged,
        // only one pipe has to be drained.
        byte[] output = process.getInputStream().readAllBytes();
        // If the child has not ended within 120 seconds of its output closing, it is killed.
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        return new Result(process.exitValue(), new String(output, StandardCharsets.UTF_8));
    }
}
