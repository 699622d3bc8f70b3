/*
 * Implements the shell's "login" command, which builds a session in the shared ShellContext. It
 * refuses to run when the context reports an incompatible version, reads an optional config file
 * and clears the context. It then fills the context with credentials and settings, taking each
 * value from the command option, an environment variable, the config file or a built-in default,
 * in that order. Last it picks the authentication server and builds a REST client whose
 * current-account lookup confirms the credentials. Any exception goes to the shared handler and
 * clears the context again, so a failed login leaves no half-built session.
 */
package com.taltara.shell.commands.login;

import com.taltara.common.client.CanRestClient;
import com.taltara.common.util.UriTool;
import com.taltara.service.authn.client.AccountsClient;
import com.taltara.shell.DumpUtils;
import com.taltara.shell.client.factory.ShellAuthnClientFactory;
import com.taltara.shell.client.factory.ShellClientType;
import com.taltara.shell.config.ShellConfig;
import com.taltara.shell.config.ShellContext;
import com.taltara.shell.exception.CleverMapsShellException;
import com.taltara.shell.exception.ShellExceptionHandler;

import java.io.File;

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
public class LoginCommand implements CommandMarker {
    final static Logger logger = LoggerFactory.getLogger(LoginCommand.class);

    @Value("${service.name}")
    private final String serviceName = null;
    @Value("${can.service.authn.serverUrl:#{null}}")
    private final String authnServerUrl = null;

    private String authnServer;
    private final ShellContext context;
    /**
     * These three environment values are read once, when the bean is constructed, so changing the
     * variables later in the same process has no effect on login.
     */
    private final String envVariableAccessToken = System.getenv("CM_ACCESS_TOKEN");
    private final String envVariableAccessKeyId = System.getenv("AWS_ACCESS_KEY_ID");
    private final String envVariableSecretAccessKey = System.getenv("AWS_SECRET_ACCESS_KEY");

    private static final String DEFAULT_SERVER = "https://portal.geoservice.example";
    private static final String SETUP_TIP = "Tip: Use the 'setup' command to setup your Shell credentials and configuration\n";

    @Autowired
    public LoginCommand(ShellContext context) {
        this.context = context;
    }

    @CliCommand(value = "login", help = "Log in as a user to CleverMaps with correct credentials.")
    public void loginCmd(
            @CliOption(key = "server", mandatory = false, help = "Server to connect to. Defaults to \"https://portal.geoservice.example.\"") final String server,
            @CliOption(key = "proxyHost", mandatory = false, help = "Hostname of the proxy server.") final String proxyHost,
            @CliOption(key = "proxyPort", mandatory = false, help = "Proxy server port number.") final Integer proxyPort,
            @CliOption(key = "dumpDirectory", mandatory = false, help = "Directory where your dumps will be stored.") final String dumpDirectory,
            @CliOption(key = "bearerToken", mandatory = false, help = "JWT token generated after signing with limited 1h validity.") final String bearerToken,
            @CliOption(key = "accessToken", mandatory = false, help = "Generated CleverMaps access token.") final String accessToken,
            @CliOption(key = "s3AccessKeyId", mandatory = false, help = "AWS S3 Access Key ID.", specifiedDefaultValue = "") final String s3AccessKeyId,
            @CliOption(key = "s3SecretAccessKey", mandatory = false, help = "AWS S3 Secret Access Key.", specifiedDefaultValue = "") final String s3SecretAccessKey) throws Exception {
        try {
            // Tags log output of this one invocation with a fresh request id through the logging
            // context.
            MDC.put("requestId", UriTool.randomId());

            if (context.isIncompatibleVersion()) {
                throw new CleverMapsShellException("It's forbidden to login if a change with 'FATAL' level has been introduced. Please download the latest version.");
            }

            // When no config file is found, the freshly created ShellConfig is used as it is.
            ShellConfig config = new ShellConfig();
            File configFile = DumpUtils.fetchConfigFile();

            if (configFile != null) {
                logger.error("Found config file: " + configFile.getAbsolutePath());
                DumpUtils.loadProperties(config, configFile);
            }

            // Clearing before filling keeps values from an earlier session out of the new one, for
            // example a proxy host that this login does not set again.
            context.clear();

            // A false result means neither an access token nor a bearer token was found; the
            // context then stays cleared and no client is built.
            boolean set = setContextProperties(config, accessToken, server, proxyHost, proxyPort, dumpDirectory, bearerToken, s3AccessKeyId, s3SecretAccessKey);
            if (!set) {
                return;
            }

            // A configured authentication URL takes precedence; otherwise the connected server
            // chosen in setContextProperties is reused, so that call must come first.
            if (authnServerUrl != null) {
                authnServer = authnServerUrl;
                logger.error("\nObtaining refresh token from " + authnServerUrl);
            } else {
                authnServer = context.getConnectedServer();
            }
            context.setAuthnServer(authnServer);

            context.setServiceName(serviceName);

            // Runs after the context is populated because the client factory is built from the
            // context, and the current-account lookup inside it throws on bad credentials, which
            // lands in the catch below.
            CanRestClient canRestClient = initCanRestClient(accessToken, bearerToken);
            context.setCanRestClient(canRestClient);

            context.setCurrentProject(null);
            context.setOpenDump(false);

        } catch (Exception ex) {
            try {
                ShellExceptionHandler.handle(ex, context);
            } finally {
                // The finally ensures the context is cleared even when the handler itself throws.
                context.clear();
            }
        }
    }

    /**
     * Copies settings into the context, each with a fixed precedence, and returns false only when
     * no access token is found in any source and no bearer token was given. Server and dump
     * directory always end up set; proxy host, proxy port and the S3 keys are left unset when no
     * source has them.
     */
    private boolean setContextProperties(ShellConfig config, String accessToken, String server, String proxyHost,
                                         Integer proxyPort, String dumpDirectory, String bearerToken,
                                         String accessKeyId, String secretAccessKey) {
        boolean accessTokenSet = true;

        if (accessToken != null) {
            context.setAccessToken(accessToken);
        } else if (envVariableAccessToken != null) {
            context.setAccessToken(envVariableAccessToken);
        } else if (config.getAccessToken() != null) {
            context.setAccessToken(config.getAccessToken());
        } else {
            accessTokenSet = false;
        }

        // A bearer token on its own is enough; only when it is missing must an access token have
        // been found.
        if (bearerToken == null) {
            if (!accessTokenSet) {
                logger.error("\nPlease specify access token (--accessToken) for this command\n");
                logger.error(SETUP_TIP);
                return false;
            }
        } else {
            context.setBearerToken(bearerToken);
        }

        // Set when the server or the dump directory falls back to a built-in default, so the setup
        // tip is printed once at the end rather than once per default.
        boolean showConfigTip = false;

        if (server != null) {
            context.setConnectedServer(server);
        } else if (config.getServer() != null) {
            logger.error("\t* setting " + config.getServer() + " as default server");
            context.setConnectedServer(config.getServer());
        } else {
            logger.error("\t* setting " + DEFAULT_SERVER + " as default server");
            context.setConnectedServer(DEFAULT_SERVER);
            showConfigTip = true;
        }

        if (dumpDirectory != null) {
            context.setDumpDirectory(dumpDirectory);
        } else if (config.getDumpDirectory() != null) {
            logger.error("\t* setting " + config.getDumpDirectory() + " as default dump directory");
            context.setDumpDirectory(config.getDumpDirectory());
        } else {
            logger.error("\t* setting " + System.getProperty("user.dir") + " as default dump directory");
            context.setDumpDirectory(System.getProperty("user.dir"));
            showConfigTip = true;
        }

        if (proxyHost != null) {
            context.setProxyHost(proxyHost);
        } else if (config.getProxyHost() != null) {
            logger.error("\t* setting " + config.getProxyHost() + " as default proxy server hostname");
            context.setProxyHost(config.getProxyHost());
        }

        if (proxyPort != null) {
            context.setProxyPort(proxyPort);
        } else if (config.getProxyPort() != null) {
            logger.error("\t* setting " + config.getProxyPort() + " as default proxy server port number");
            context.setProxyPort(config.getProxyPort());
        }

        // Because the S3 options declare an empty specified default, "--s3AccessKeyId" given
        // without a value yields "", which is non-null and wins over the environment variable and
        // the config file.
        if (accessKeyId != null) {
            context.setAccessKeyId(accessKeyId);
        } else if (envVariableAccessKeyId != null) {
            context.setAccessKeyId(envVariableAccessKeyId);
        } else if (config.getS3AccessKeyId() != null) {
            context.setAccessKeyId(config.getS3AccessKeyId());
        }

        if (secretAccessKey != null) {
            context.setSecretAccessKey(secretAccessKey);
        } else if (envVariableSecretAccessKey != null) {
            context.setSecretAccessKey(envVariableSecretAccessKey);
        } else if (config.getS3SecretAccessKey() != null) {
            context.setSecretAccessKey(config.getS3SecretAccessKey());
        }

        if (showConfigTip) {
            logger.error("\n" + SETUP_TIP);
        }

        return true;
    }

    /**
     * Chooses the client type from the explicit options first: a given --accessToken wins over a
     * given --bearerToken, and only when neither option was passed is an access token from the
     * environment or config file in the context used. For example, running "login --bearerToken X"
     * with CM_ACCESS_TOKEN set uses the bearer token branch, although the context also holds the
     * environment access token.
     */
    private CanRestClient initCanRestClient(String accessToken, String bearerToken) {
        final ShellAuthnClientFactory clientFactory = new ShellAuthnClientFactory(context);

        final CanRestClient canRestClient;

        if (accessToken != null) {
            canRestClient = clientFactory.getClient(ShellClientType.ACCESS_TOKEN);
            // Fetching the current account both confirms the credentials and records the user's
            // email in the context for later commands.
            context.setUserEmail(new AccountsClient(canRestClient).currentAccount().getEmail());
            logger.error("\nSuccessfully logged in as " + context.getUserEmail() + " (using access token)\n");
        } else if (bearerToken != null) {
            canRestClient = clientFactory.getClient(ShellClientType.BEARER_TOKEN);
            // With a bearer token the lookup is passed the token from the context explicitly
            // rather than relying on the client alone.
            context.setUserEmail(new AccountsClient(canRestClient).currentAccount(context.getBearerToken()).getEmail());
            logger.error("\nSuccessfully logged in as " + context.getUserEmail() + " (using bearer token)\n");
        } else if (context.getAccessToken() != null) {
            canRestClient = clientFactory.getClient(ShellClientType.ACCESS_TOKEN);
            context.setUserEmail(new AccountsClient(canRestClient).currentAccount().getEmail());
            logger.error("\nSuccessfully logged in as " + context.getUserEmail() + " (using access token)\n");
        } else {
            canRestClient = clientFactory.getClient(ShellClientType.BEARER_TOKEN);
            context.setUserEmail(new AccountsClient(canRestClient).currentAccount(context.getBearerToken()).getEmail());
            logger.error("\nSuccessfully logged in as " + context.getUserEmail() + " (using bearer token)\n");
        }

        return canRestClient;
    }
}
