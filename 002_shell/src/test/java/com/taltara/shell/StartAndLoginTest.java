package com.taltara.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Start (banner, welcome message from the versions document, prompt), setup, login and the error path.
 */
class StartAndLoginTest extends ShellTestSupport {

    private static final String OLDER = "{\"latestVersion\":{\"version\":\"1.1.0\",\"message\":\"Welcome to 1.1.0\"},"
            + "\"olderVersions\":[{\"version\":\"1.1.0\",\"messages\":[%s]},"
            + "{\"version\":\"1.0.0\",\"messages\":[\"Released 1.0.0\"]}]}";

    private static Path config() {
        return home.resolve(".cleverMaps").resolve("config.txt");
    }

    private static String server() {
        return " --server " + server.getBaseUrl() + " --dumpDirectory " + dumps;
    }

    /** Runs the shell at the prompt (no --cmdfile), typing the lines; the output without ANSI escapes. */
    private static Result interactive(String... lines) throws Exception {
        Result result = runShell(Map.of(), String.join("\n", lines) + "\nexit\n");
        return new Result(result.exitCode, result.output.replaceAll("\u001B\\[[0-9;?]*[a-zA-Z]|\u001B\\][^\u0007]*\u0007", ""));
    }

    @BeforeEach
    void noConfigAndCurrentVersion() throws Exception {
        Files.deleteIfExists(config());
        Files.writeString(home.resolve("versions.json"), "{\"latestVersion\":{\"version\":\"1.0.0\",\"message\":"
                + "\"Welcome to 1.0.0\"},\"olderVersions\":[{\"version\":\"1.0.0\",\"messages\":[\"current\"]}]}");
    }

    @Test
    void startShowsBannerWelcomeMessageAndPromptBeforeAndAfterLogin() throws Exception {
        Result result = interactive(loginLine());

        assertEquals(0, result.exitCode, result.toString());
        assertTrue(result.output.contains("Version: 1.0.0"), result.toString());
        assertTrue(result.output.contains("Welcome to 1.0.0"), result.toString());
        assertFalse(result.output.contains("old version"), result.toString());
        assertTrue(result.output.contains("CleverMaps$ login"), result.toString());
        assertTrue(result.output.contains("Successfully logged in as " + EMAIL), result.toString());
        assertTrue(result.output.contains("tester@" + server.getBaseUrl().replace("http://", "") + "$ exit"), result.toString());
    }

    @Test
    void olderVersionShowsUpgradeNoticeAndMissedNotesAndLoginTakesTheConfigFile() throws Exception {
        Files.createDirectories(config().getParent());
        Files.write(config(), List.of("accessToken=" + TOKEN, "server=" + server.getBaseUrl(), "dumpDirectory=" + dumps));
        Files.writeString(home.resolve("versions.json"), String.format(OLDER, "\"Added X\",\"Renamed Y\""));

        Result result = interactive("login");

        assertEquals(0, result.exitCode, result.toString());
        assertTrue(result.output.contains("You are using an old version of CleverMaps Shell.\nVersion 1.1.0 is out"), result.toString());
        assertTrue(result.output.contains("1.1.0 - Added X\n1.1.0 - Renamed Y\n"), result.toString());
        assertFalse(result.output.contains("Released 1.0.0"), result.toString());
        assertFalse(result.output.contains("Welcome to 1.1.0"), result.toString());
        assertTrue(result.output.contains("Found config file: " + config()), result.toString());
        assertTrue(result.output.contains("Successfully logged in as " + EMAIL + " (using access token)"), result.toString());
    }

    @Test
    void versionPartsOfTwoDigitsCompareByNumber() throws Exception {
        Files.writeString(home.resolve("versions.json"), "{\"latestVersion\":{\"version\":\"1.10.0\",\"message\":\"Hi\"},"
                + "\"olderVersions\":[{\"version\":\"1.10.0\",\"messages\":[\"Added Z\"]},"
                + "{\"version\":\"1.9.0\",\"messages\":[\"Added W\"]},{\"version\":\"1.0.0\",\"messages\":[\"Released\"]}]}");

        Result result = interactive();

        assertEquals(0, result.exitCode, result.toString());
        assertTrue(result.output.contains("Version 1.10.0 is out"), result.toString());
        assertTrue(result.output.contains("1.10.0 - Added Z\n1.9.0 - Added W\n"), result.toString());
        assertFalse(result.output.contains("Released"), result.toString());
    }

    @Test
    void fatalNoteOfNewerVersionForbidsLogin() throws Exception {
        Files.writeString(home.resolve("versions.json"), String.format(OLDER, "\"FATAL API changed\""));

        Result result = interactive(loginLine());

        assertEquals(1, result.exitCode, result.toString());
        assertTrue(result.output.contains("1.1.0 - FATAL API changed"), result.toString());
        assertTrue(result.output.contains("General error=It's forbidden to login if a change with 'FATAL' level has been"
                + " introduced. Please download the latest version."), result.toString());
        assertFalse(result.output.contains("Successfully logged in"), result.toString());
    }

    @Test
    void setupWritesTheGivenOptionsToTheConfigFile() throws Exception {
        Result result = run("setup --accessToken " + TOKEN + server() + " --proxyHost proxy.local --proxyPort 3128"
                + " --s3AccessKeyId AK --s3SecretAccessKey SK");

        assertEquals(0, result.exitCode, result.toString());
        assertTrue(result.output.contains("Config and credentials saved successfully"), result.toString());
        Properties saved = new Properties();
        try (FileInputStream in = new FileInputStream(config().toFile())) {
            saved.load(in);
        }
        assertEquals(Map.of("accessToken", TOKEN, "server", server.getBaseUrl(), "dumpDirectory", dumps.toString(),
                "proxyHost", "proxy.local", "proxyPort", "3128", "s3AccessKeyId", "AK", "s3SecretAccessKey", "SK"), saved);
    }

    @Test
    void setupWithoutOptionsAndLoginWithoutTokenPrintTheirHintsAndWriteNothing() throws Exception {
        Result result = run("setup", "login" + server());

        assertEquals(0, result.exitCode, result.toString());
        assertTrue(result.output.contains("Please at least one option (--accessToken, --server"), result.toString());
        assertTrue(result.output.contains("Please specify access token (--accessToken) for this command"), result.toString());
        assertTrue(result.output.contains("Tip: Use the 'setup' command"), result.toString());
        assertFalse(Files.exists(config()), result.toString());
    }

    @Test
    void loginTakesTheTokenFromTheEnvironmentOrABearerToken() throws Exception {
        String bearer = api("GET", "/stub/bearer?accessToken=" + TOKEN, null).path("access_token").asText();

        Result result = run(Map.of("CM_ACCESS_TOKEN", TOKEN), "login" + server(), "login --bearerToken " + bearer + server());

        assertEquals(0, result.exitCode, result.toString());
        assertTrue(result.output.contains("Successfully logged in as " + EMAIL + " (using access token)"), result.toString());
        assertTrue(result.output.contains("Successfully logged in as " + EMAIL + " (using bearer token)"), result.toString());
    }

    @Test
    void wrongTokenEndsInTheClientErrorAndExitCodeOne() throws Exception {
        Result result = run("login --accessToken wrong" + server(), "help");

        assertEquals(1, result.exitCode, result.toString());
        assertTrue(result.output.contains("Client error=401 - Unauthorized"), result.toString());
        assertTrue(result.output.matches("(?s).*Execution failed\\. Please contact support for assistance with"
                + " request_id=[a-z0-9]{16}\n.*"), result.toString());
        assertFalse(result.output.contains("Successfully logged in"), result.toString());
        assertFalse(result.output.contains("setup - "), result.toString());
    }

    @Test
    void failingCommandPrintsTheHandlersMessageAndRequestIdAndStops() throws Exception {
        Result result = run(loginLine(), "openProject --project nosuchproject000", "listProjects");

        assertEquals(1, result.exitCode, result.toString());
        assertTrue(result.output.contains("General error=404"), result.toString());
        assertTrue(result.output.contains("Project nosuchproject000 not found"), result.toString());
        assertTrue(result.output.contains("Execution failed. Please contact support for assistance with request_id="),
                result.toString());
        assertFalse(result.output.contains("There are no projects available"), result.toString());
    }

    @Test
    void helpListsTheCommandsOfTheBuildOnly() throws Exception {
        Result result = run("help");

        assertEquals(0, result.exitCode, result.toString());
        for (String command : ("addMetadata applyDiff copyMetadata createMetadata createProject deleteProject diff dumpCsv"
                + " dumpProject editProject fetch importDatabase importProject listProjects loadCsv login openDump openProject"
                + " pushProject removeMetadata renameMetadata restoreMetadata setup status truncateProject validate").split(" ")) {
            assertTrue(result.output.contains("* " + command + " - "), command + "\n" + result);
        }
        for (String command : List.of("add", "dump", "push", "import", "remove", "loadData", "listDumps", "dumpMetadata")) {
            assertFalse(result.output.contains("* " + command + " - "), command + "\n" + result);
        }
    }
}
