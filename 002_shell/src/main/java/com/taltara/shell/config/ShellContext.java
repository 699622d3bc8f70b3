/*
 * Holds the mutable session state that the banner, the prompt and the commands share as one Spring
 * bean: login identity and tokens, the connected and authentication servers, proxy settings, the
 * current project with its local dump, and behavior flags. Most members are plain accessors; the
 * derived ones compute a display username, a server address without its scheme, and dump paths
 * under dumpDirectory/currentProject. Those dump paths are returned only while a dump directory
 * and a project are set and openDump is true. clear() ends a session by resetting the connection
 * and project fields and leaves the access key pair and the four behavior flags as they were.
 */
package com.taltara.shell.config;

import com.taltara.common.client.CanRestClient;
import com.taltara.service.md.client.MdDatasetClient;
import com.taltara.shell.client.AbstractShellClient;
import com.taltara.shell.client.MdShellClient;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.stereotype.Component;

/**
 * The bean name shellContext lets other components look it up by name, and Spring creates a single
 * shared instance by default.
 */
@Component("shellContext")
public class ShellContext {

    /**
     * Every field starts unset; null or false means not logged in, no project chosen, or the flag
     * turned off.
     */
    private String userEmail = null;
    private String userPassword = null;
    private String accessToken = null;
    private String connectedServer = null;
    private String proxyHost = null;
    private Integer proxyPort = null;
    private String accessKeyId = null;
    private String secretAccessKey = null;
    private String dumpDirectory = null;
    /**
     * All the dump path getters below require openDump, except hasDumpMetadataFile.
     */
    private boolean openDump = false;
    private String currentProject = null;
    private String projectTitle = null;
    private boolean exitOnError = false;
    private boolean rethrowExceptions = false;
    private boolean incompatibleVersion = false;
    private boolean runningInDocker = false;

    private CanRestClient canRestClient = null;
    private String bearerToken = null;
    private String serviceName = null;
    private String authnServer = null;

    public String getUserEmail() {
        return userEmail;
    }

    /**
     * userEmail must be set before this is called, and PromptProvider calls it only after checking
     * that. Returns the text before the first "@", so "dev@x" gives "dev", while an email without
     * "@" comes back whole.
     */
    public String getUsername() {
        if (userEmail.contains("@")) {
            return userEmail.split("@")[0];
        }
        else {
            return userEmail;
        }
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getConnectedServer() {
        return connectedServer;
    }

    public String getConnectedServerRelativeUrl() {
        if (connectedServer.startsWith("https")) {
            return connectedServer.replace("https://", "");
        }
        else {
            return connectedServer.replace("http://", "");
        }
    }

    public void setConnectedServer(String connectedServer) {
        this.connectedServer = connectedServer;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public Integer getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(Integer proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public String getSecretAccessKey() {
        return secretAccessKey;
    }

    public void setSecretAccessKey(String secretAccessKey) {
        this.secretAccessKey = secretAccessKey;
    }

    public String getDumpDirectory() {
        return dumpDirectory;
    }

    public void setDumpDirectory(String dumpDirectory) {
        this.dumpDirectory = dumpDirectory;
    }

    public boolean isOpenDump() {
        return openDump;
    }

    public void setOpenDump(boolean openDump) {
        this.openDump = openDump;
    }

    public String getCurrentProject() {
        return currentProject;
    }

    public void setCurrentProject(String currentProject) {
        this.currentProject = currentProject;
    }

    public String getProjectTitle() {
        return projectTitle;
    }

    public void setProjectTitle(String projectTitle) {
        this.projectTitle = projectTitle;
    }

    public boolean isExitOnError() {
        return exitOnError;
    }

    public void setExitOnError(boolean exitOnError) {
        this.exitOnError = exitOnError;
    }

    public boolean isRethrowExceptions() {
        return rethrowExceptions;
    }

    public void setRethrowExceptions(boolean rethrowExceptions) {
        this.rethrowExceptions = rethrowExceptions;
    }

    public boolean isIncompatibleVersion() {
        return incompatibleVersion;
    }

    public void setIncompatibleVersion(boolean incompatibleVersion) {
        this.incompatibleVersion = incompatibleVersion;
    }

    public boolean isRunningInDocker() {
        return runningInDocker;
    }

    public void setRunningInDocker(boolean runningInDocker) {
        this.runningInDocker = runningInDocker;
    }

    /**
     * Each call builds a new client from whatever canRestClient holds at that moment, which is
     * null before it is set and after clear().
     */
    public AbstractShellClient getShellClient() {
        return new MdShellClient(canRestClient);
    }

    public MdDatasetClient getDatasetClient() {
        return new MdDatasetClient(canRestClient);
    }

    public CanRestClient getCanRestClient() {
        return canRestClient;
    }

    public void setCanRestClient(CanRestClient canRestClient) {
        this.canRestClient = canRestClient;
    }

    public String getBearerToken() {
        return bearerToken;
    }

    public void setBearerToken(String bearerToken) {
        this.bearerToken = bearerToken;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getAuthnServer() {
        return authnServer;
    }

    public void setAuthnServer(String authnServer) {
        this.authnServer = authnServer;
    }

    /**
     * For example, dumpDirectory "dumps" and project "p1" with openDump true give dumps/p1, and
     * the data and metadata getters below add one more segment, "data" or "metadata".
     */
    public Path getProjectPath() {
        if ((this.getDumpDirectory() != null) &&
                (this.getCurrentProject() != null) &&
                (openDump)) {
            return Paths.get(this.getDumpDirectory(), this.getCurrentProject());
        }
        else {
            return null;
        }
    }

    public Path getDataDumpPath() {
        if ((this.getDumpDirectory() != null) &&
             (this.getCurrentProject() != null) &&
                 (openDump)) {
            return Paths.get(this.getDumpDirectory(), this.getCurrentProject(), "data");
        }
        else {
            return null;
        }
    }

    public Path getMetadataDumpPath() {
        if ((this.getDumpDirectory() != null) &&
                (this.getCurrentProject() != null) &&
                (openDump)) {
            return Paths.get(this.getDumpDirectory(), this.getCurrentProject(), "metadata");
        }
        else {
            return null;
        }
    }

    /**
     * Returns only a File handle and does not check that the file exists; hasDumpMetadataFile does
     * that check.
     */
    public File getDumpMetadataFile() {
        if ((this.getDumpDirectory() != null) &&
                (this.getCurrentProject() != null) &&
                (openDump)) {
            final Path dumpMetadataFilePath =
                    Paths.get(this.getDumpDirectory(), this.getCurrentProject(),
                            "dumpMetadata.json");
            return dumpMetadataFilePath.toFile();
        }
        else {
            return null;
        }
    }

    /**
     * Unlike the getters above, this ignores openDump and checks the disk, so it can report an
     * existing dumpMetadata.json for a project whose dump is not open.
     */
    public boolean hasDumpMetadataFile() {
        if ((this.getDumpDirectory() != null) &&
                (this.getCurrentProject() != null)
            ) {
            final Path dumpMetadataFilePath =
                    Paths.get(this.getDumpDirectory(), this.getCurrentProject(),
                            "dumpMetadata.json");
            return Files.exists(dumpMetadataFilePath);
        }
        else {
            return false;
        }
    }

    /**
     * Resetting userEmail and connectedServer switches PromptProvider back to its default prompt,
     * and after canRestClient is nulled, getShellClient and getDatasetClient build their clients
     * around null.
     */
    public void clear() {
        this.userEmail = null;
        this.userPassword = null;
        this.accessToken = null;
        this.bearerToken = null;
        this.connectedServer = null;
        this.proxyHost = null;
        this.proxyPort = null;
        this.dumpDirectory = null;
        this.openDump = false;
        this.currentProject = null;
        this.projectTitle = null;
        this.canRestClient = null;
        this.serviceName = null;
        this.authnServer = null;
    }
}
