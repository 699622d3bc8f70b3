/*
 * Supplies the shell's startup banner and welcome text: getBanner draws a colored block logo
 * followed by the version injected from the `version` property, and getWelcomeMessage fetches a
 * version manifest over HTTP and compares it with that version. Before fetching, it loads the
 * local config file and copies the proxy host and port into the shared ShellContext, so the
 * request and later prompts both see them. Versions are compared as integers built from their
 * first three numeric parts. When the running version is behind, the messages of each newer
 * release are listed, and a message beginning with FATAL marks the context as incompatible and set
 * to exit on error.
 */
package com.taltara.shell.config;

import com.taltara.shell.DumpUtils;
import com.taltara.shell.client.factory.ShellAuthnClientFactory;
import com.taltara.shell.commands.login.LoginCommand;
import com.taltara.shell.dto.OlderVersionDTO;
import com.taltara.shell.dto.VersionInfoDTO;
import com.taltara.shell.exception.CleverMapsShellException;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fusesource.jansi.Ansi;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.shell.plugin.support.DefaultBannerProvider;
import org.springframework.shell.support.util.OsUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Highest precedence makes Spring Shell pick this bean over its built-in banner provider.
 */
@Component
@Order(value = Ordered.HIGHEST_PRECEDENCE)
public class BannerProvider extends DefaultBannerProvider {

    private static final Logger logger = LoggerFactory.getLogger(BannerProvider.class);

    /**
     * Prebuilt ANSI color prefixes that are concatenated into the banner and welcome text;
     * ANSI_RESET ends each colored run so the color does not spill into later terminal output.
     */
    public static final Ansi ANSI_RED = Ansi.ansi().fg(Ansi.Color.RED);
    public static final Ansi ANSI_RED_BACKGROUND = Ansi.ansi().bg(Ansi.Color.RED);
    public static final Ansi ANSI_WHITE = Ansi.ansi().fg(Ansi.Color.WHITE);
    public static final Ansi ANSI_CYAN = Ansi.ansi().fg(Ansi.Color.CYAN);
    public static final Ansi ANSI_MAGENTA = Ansi.ansi().fg(Ansi.Color.MAGENTA);
    public static final Ansi ANSI_RESET = Ansi.ansi().reset();

    /**
     * Injected by Spring from the `version` property and read through getVersion, both for the
     * banner line and for the version comparison.
     */
    @Value("${version}")
    private final String version = null;

    private ShellContext context;

    private LoginCommand loginCommand;

    /**
     * The system property versions.url overrides the default manifest location.
     */
    private static final String VERSIONS_RESOURCE_URL = System.getProperty("versions.url", "https://updates.example/shell/versions");
    private final String versionCheckFailedMessage
            = "Failed to fetch info about latest Shell versions. \nPlease make sure that you use the latest version:" +
            " https://docs.example/docs/download\n";
    /**
     * {latestVersion} is a placeholder that getWelcomeMessage replaces with the latest version
     * string from the manifest.
     */
    private final String olderVersionMessage
            = "You are using an old version of CleverMaps Shell.\nVersion {latestVersion} is out," +
            " download here: https://docs.example/docs/download\n\n";

    /**
     * The same ShellContext bean is handed to the LoginCommand built here, so both work on one
     * session state.
     */
    @Autowired
    public BannerProvider(ShellContext context){
        this.context = context;
        this.loginCommand = new LoginCommand(context);
    }

    @Override
    public String getBanner() {
        // The banner is the block logo, a blank line, then a "Version: " line with the injected
        // version.
        StringBuilder builder = new StringBuilder(buildFullLogo());
        builder.append(OsUtils.LINE_SEPARATOR);
        builder.append("Version: ");
        builder.append(this.getVersion());
        builder.append(OsUtils.LINE_SEPARATOR);
        return builder.toString();
    }

    private String buildFullLogo() {
        StringBuilder builder = new StringBuilder();
        // Each row starts with a space, paints 13 columns of red background and resets before the
        // line break so the background does not run on to the terminal edge. The two text rows
        // also fill 13 columns, two leading columns plus eleven of text and padding, so the block
        // stays rectangular.
        builder.append(ANSI_RESET + "\n "+ANSI_RED_BACKGROUND + "             " + ANSI_RESET);
        builder.append(OsUtils.LINE_SEPARATOR);
        builder.append(" " + ANSI_RED_BACKGROUND + "             " + ANSI_RESET);
        builder.append(OsUtils.LINE_SEPARATOR);
        builder.append(" " + ANSI_RED_BACKGROUND + "             " + ANSI_RESET);
        builder.append(OsUtils.LINE_SEPARATOR);
        builder.append(" " + ANSI_RED_BACKGROUND + "  " + ANSI_WHITE + "CLEVER\u00b0    " + ANSI_RESET);
        builder.append(OsUtils.LINE_SEPARATOR);
        builder.append(" " + ANSI_RED_BACKGROUND + "  " + ANSI_WHITE + "MAPS'      " + ANSI_RESET);
        builder.append(OsUtils.LINE_SEPARATOR);
        builder.append(" " + ANSI_RED_BACKGROUND + "             " + ANSI_RESET);
        builder.append(OsUtils.LINE_SEPARATOR);
        builder.append(" " + ANSI_RED_BACKGROUND + "             " + ANSI_RESET + "\n");
        return builder.toString();
    }

    private String buildLineLogo() {
        StringBuilder builder = new StringBuilder();
        builder.append(ANSI_RED +  "\u250c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2510");
        builder.append(OsUtils.LINE_SEPARATOR);
        builder.append(             "\u2502           \u2502");
        builder.append(OsUtils.LINE_SEPARATOR);
        builder.append(             "\u2502           \u2502");
        builder.append(OsUtils.LINE_SEPARATOR);
        builder.append(             "\u2502 " + ANSI_WHITE + "CLEVER\u00b0" + ANSI_RED + "   \u2502");
        builder.append(OsUtils.LINE_SEPARATOR);
        builder.append(             "\u2502 " + ANSI_WHITE + "MAPS'" + ANSI_RED + "     \u2502");
        builder.append(OsUtils.LINE_SEPARATOR);
        builder.append(             "\u2502           \u2502");
        builder.append(OsUtils.LINE_SEPARATOR);
        builder.append(             "\u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2518" + ANSI_RESET);
        return builder.toString();
    }

    @Override
    public String getWelcomeMessage() {
        // Check version and inform user
        VersionInfoDTO versionInfo = getVersionsInfo();
        StringBuilder versionMessageBuilder = new StringBuilder();
        // A null result stands for any failure while fetching, and the user then gets only the
        // generic reminder.
        if (versionInfo == null) {
            versionMessageBuilder.append(versionCheckFailedMessage);
        }
        else {
            logger.debug("Successfully fetched version info from url={}", VERSIONS_RESOURCE_URL);
            final String latestVersion = versionInfo.getLatestVersion().getVersion();
            // If either version is null this is false, so the older-version branch runs. A version
            // that does not start with three dotted numbers makes the comparison throw
            // CleverMapsShellException, and this method does not catch it.
            if (equalOrNewerVersions(this.getVersion(), latestVersion)){
                versionMessageBuilder.append(versionInfo.getLatestVersion().getMessage());
                versionMessageBuilder.append("\n");
            }
            else {
                versionMessageBuilder.append(olderVersionMessage.replace("{latestVersion}", latestVersion));
                // Lists the notes of every newer release, and this may also set the incompatible
                // and exit-on-error flags on the context.
                versionMessageBuilder.append(getMissedChanges(versionInfo, this.getVersion()));
            }
        }
        // The whole message is cyan and ends with a reset.
        return ANSI_CYAN + versionMessageBuilder.toString() + ANSI_RESET;
    }

    private VersionInfoDTO getVersionsInfo() {
        try {
            // The proxy from the config file is stored in the context before the client factory is
            // built from that context, so the request can use it. The values stay in the context
            // even if the request later fails.
            ShellConfig config = new ShellConfig();
            File configFile = DumpUtils.fetchConfigFile();
            DumpUtils.loadProperties(config, configFile);
            context.setProxyHost(config.getProxyHost());
            context.setProxyPort(config.getProxyPort());

            final ShellAuthnClientFactory clientFactory = new ShellAuthnClientFactory(context);
            final RestTemplate restTemplate = new RestTemplate(clientFactory.initRequestFactory());
            // Maps the response body to VersionInfoDTO; anything thrown by the config loading, the
            // connection or the mapping lands in the catch below.
            return restTemplate.getForObject(VERSIONS_RESOURCE_URL, VersionInfoDTO.class);
        }
        catch (Exception ex) {
            // Logged only at debug level and turned into null, so startup goes on without version
            // info.
            logger.debug("Failed to fetch version info from url={}", VERSIONS_RESOURCE_URL);
            return null;
        }
    }

    /**
     * Both boxed results are unboxed for >=, so "2.3.1" against "2.3.0" compares 2003001 >=
     * 2003000 and gives true.
     */
    private boolean equalOrNewerVersions(String thisVersion, String latestVersion) {
        return (thisVersion != null && latestVersion != null &&
                convertVersionNumber(thisVersion) >= convertVersionNumber(latestVersion));
    }

    /**
     * Uses equals because the values are boxed Integers, and == would compare object identity for
     * values outside the small Integer cache. Suffixes are dropped first, so "2.3.1-SNAPSHOT"
     * equals "2.3.1".
     */
    private boolean equalVersions(String thisVersion, String latestVersion) {
        return (thisVersion != null && latestVersion != null &&
                convertVersionNumber(thisVersion).equals(convertVersionNumber(latestVersion)));
    }

    // Turns a version starting with "x.y.z" into the number x * 1000000 + y * 1000 + z
    private Integer convertVersionNumber(String input) {
        // Each of the three parts may have up to three digits, and anything after them is dropped.
        // For example, "2.3.1-SNAPSHOT" gives 2003001 and "2.10.0" gives 2010000. Input that does
        // not start that way throws CleverMapsShellException.
        final Pattern numberPattern = Pattern.compile("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})(.*)$");
        final Matcher matcher = numberPattern.matcher(input);
        if (matcher.matches()) {
            // With each part at most 999, the largest result is 999999999, which still fits in an
            // int.
            return Integer.valueOf(matcher.group(1)) * 1000000 + Integer.valueOf(matcher.group(2)) * 1000
                    + Integer.valueOf(matcher.group(3));
        }
        else {
            throw new CleverMapsShellException("Failed to convert version=" + input);
        }
    }

    private String getMissedChanges(VersionInfoDTO versionInfo, String thisVersion) {
        final StringBuilder missedChanges = new StringBuilder();
        // Walks the older versions in the order the manifest lists them and stops at the entry
        // equal to the running version, so only entries before it are reported. For example, with
        // entries 2.3.0, 2.2.0 and 2.1.0 and running version 2.2.0, only the messages of 2.3.0
        // appear. If no entry matches, every entry is listed.
        for (OlderVersionDTO olderVersion : versionInfo.getOlderVersions()) {
            if (equalVersions(olderVersion.getVersion(), thisVersion)) {
                break;
            }
            for (String message : olderVersion.getMessages()) {
                // Each message becomes one line in the form "version - message".
                missedChanges.append(olderVersion.getVersion());
                missedChanges.append(" - ");
                missedChanges.append(message);
                missedChanges.append("\n");
                // Once a FATAL message sets these flags, nothing in this class sets them back to
                // false.
                if (message.startsWith("FATAL")) {
                    this.context.setIncompatibleVersion(true);
                    this.context.setExitOnError(true);
                }
            }
        }
        return missedChanges.toString();
    }

    @Override
    public String getProviderName() {
        return "CleverMaps";
    }

    @Override
    public String getVersion() {
        return this.version;
    }

}
