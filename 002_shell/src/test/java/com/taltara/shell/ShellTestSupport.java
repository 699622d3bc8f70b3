package com.taltara.shell;

import com.taltara.stub.server.StubServer;

import java.io.File;
import java.io.IOException;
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

    protected static final String TOKEN = "test-token";
    protected static final String EMAIL = "tester@example.com";

    protected static StubServer server;
    protected static Path home;
    protected static Path dumps;
    protected static Path s3;

    public static class Result {
        public final int exitCode;
        public final String output;

        Result(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }

        @Override
        public String toString() {
            return "exit=" + exitCode + "\n" + output;
        }
    }

    @BeforeAll
    static void startServer() throws IOException {
        home = Files.createTempDirectory("shell-home");
        dumps = Files.createDirectories(home.resolve("dumps"));
        s3 = Files.createDirectories(home.resolve("s3"));
        Path versions = home.resolve("versions.json");
        Files.writeString(versions, "{\"latestVersion\":{\"version\":\"1.0.0\",\"message\":\"Welcome to 1.0.0\"},"
                + "\"olderVersions\":[{\"version\":\"1.0.0\",\"messages\":[\"current\"]}]}");
        server = new StubServer(0, List.of(TOKEN), EMAIL, versions, s3);
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    protected static String loginLine() {
        return "login --accessToken " + TOKEN + " --server " + server.getBaseUrl() + " --dumpDirectory " + dumps;
    }

    /** Runs the commands with --cmdfile, one per line. */
    protected static Result run(String... commands) throws Exception {
        return run(Map.of(), commands);
    }

    protected static Result run(Map<String, String> env, String... commands) throws Exception {
        Path cmdFile = Files.createTempFile(home, "commands", ".txt");
        Files.write(cmdFile, List.of(commands), StandardCharsets.UTF_8);
        return runShell(env, null, "--cmdfile", cmdFile.toString());
    }

    /** Runs the shell with the given arguments, feeding stdin when not null; returns exit code and all output. */
    protected static Result runShell(Map<String, String> env, String stdin, String... args) throws Exception {
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        List<String> command = new ArrayList<>(List.of(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", classPath,
                "-Duser.home=" + home,
                "-Dversions.url=" + server.getBaseUrl() + "/shell/versions",
                "-Ds3.endpoint=" + server.getBaseUrl() + "/s3",
                ShellApplication.class.getName()));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).directory(home.toFile());
        builder.environment().remove("CM_ACCESS_TOKEN");
        builder.environment().putAll(env);
        Process process = builder.start();
        if (stdin != null) {
            process.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
        }
        process.getOutputStream().close();
        byte[] output = process.getInputStream().readAllBytes();
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        return new Result(process.exitValue(), new String(output, StandardCharsets.UTF_8));
    }
}
