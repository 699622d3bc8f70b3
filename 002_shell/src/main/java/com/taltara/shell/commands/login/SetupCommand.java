/*
 * Implements the shell's "setup" command, which stores credentials and settings in a properties
 * file in the user's home directory for later logins to read. It creates the directory and file
 * when missing, loads the current values into a ShellConfig, overwrites them from the command
 * options and saves the result. At least one option must be given, and any exception is passed to
 * the shared handler.
 */
package com.taltara.shell.commands.login;

import com.taltara.common.util.UriTool;
import com.taltara.shell.DumpUtils;
import com.taltara.shell.config.ShellConfig;
import com.taltara.shell.config.ShellContext;
import com.taltara.shell.exception.ShellExceptionHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.shell.core.CommandMarker;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;
import org.springframework.stereotype.Component;

@Component
public class SetupCommand implements CommandMarker {
    final static Logger logger = LoggerFactory.getLogger(SetupCommand.class);

    @Value("${service.name}")
    private final String serviceName = null;
    @Value("${can.service.authn.serverUrl:#{null}}")
    private final String authnServerUrl = null;

    private final ShellContext context;

    @Autowired
    public SetupCommand(ShellContext context) {
        this.context = context;
    }

    @CliCommand(value = "setup", help = "Store your config and credentials in a file so you don't have to specify them each time you log in.")
    public void setupCmd(
            @CliOption(key = "accessToken", mandatory = false, help = "Generated CleverMaps access token.", specifiedDefaultValue = "") final String accessToken,
            @CliOption(key = "server", mandatory = false, help = "Server to connect to.", specifiedDefaultValue = "") final String server,
            @CliOption(key = "proxyHost", mandatory = false, help = "Hostname of the proxy server.", specifiedDefaultValue = "") final String proxyHost,
            @CliOption(key = "proxyPort", mandatory = false, help = "Proxy server port number.", specifiedDefaultValue = "") final String proxyPort,
            @CliOption(key = "dumpDirectory", mandatory = false, help = "Directory where your dumps will be stored.", specifiedDefaultValue = "") final String dumpDirectory,
            @CliOption(key = "s3AccessKeyId", mandatory = false, help = "AWS S3 Access Key ID.", specifiedDefaultValue = "") final String s3AccessKeyId,
            @CliOption(key = "s3SecretAccessKey", mandatory = false, help = "AWS S3 Secret Access Key.", specifiedDefaultValue = "") final String s3SecretAccessKey) throws Exception {
        try {
            MDC.put("requestId", UriTool.randomId());

            // All options null means none was typed at all; an option given with an empty value
            // still counts.
            if (accessToken == null && server == null && proxyHost == null && proxyPort == null && dumpDirectory == null && s3AccessKeyId == null && s3SecretAccessKey == null) {
                logger.error("Please at least one option (--accessToken, --server, --proxyHost, --proxyPort, --dumpDirectory, --s3AccessKeyId, --s3SecretAccessKey) for this command\n");
                return;
            }

            Path directoryPath = Paths.get(System.getProperty("user.home"), ".cleverMaps");
            Path configPath = Paths.get(System.getProperty("user.home"), ".cleverMaps", "config.txt");

            if (!directoryPath.toFile().exists()) {
                // Creates only the last directory level, so the user's home directory must already
                // exist.
                Files.createDirectory(directoryPath);
                logger.error("Created CleverMaps Shell directory: " + directoryPath);
            }
            if (!configPath.toFile().exists()) {
                Files.createFile(configPath);
                logger.error("Created config file: " + configPath);
            }

            ShellConfig config = new ShellConfig();
            // Loading first keeps the values stored earlier in the file as the starting point
            // before the options are applied.
            DumpUtils.loadProperties(config, configPath.toFile());

            // Every field is assigned, so options that were not given pass null to their setters.
            config.setAccessToken(accessToken);
            config.setServer(server);
            config.setProxyHost(proxyHost);
            // A missing or empty port becomes 0, and a number is parsed, for example "8080" to
            // 8080; a non-numeric value throws NumberFormatException before saving, though the
            // directory and file may already have been created.
            config.setProxyPort(proxyPort != null && !proxyPort.equals("") ? Integer.parseInt(proxyPort) : 0);
            config.setDumpDirectory(dumpDirectory);
            config.setS3AccessKeyId(s3AccessKeyId);
            config.setS3SecretAccessKey(s3SecretAccessKey);
            DumpUtils.saveProperties(config, configPath.toFile());

            logger.error("\nConfig and credentials saved successfully to " + directoryPath + " \n");

        } catch (Exception ex) {
            // Unlike login, a failure here leaves the shell context as it was, since setup never
            // touches the session.
            ShellExceptionHandler.handle(ex, context);
        }
    }
}
