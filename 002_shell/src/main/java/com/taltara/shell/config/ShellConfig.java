/*
 * Holds the shell's login settings as plain bean properties: the server and its access token, an
 * optional HTTP proxy, the dump directory and an S3 key pair. Each field has a getter and setter
 * with no validation, so any property never set stays null.
 */
package com.taltara.shell.config;

/**
 * Settings stored by the setup command in the user's config file and read at login.
 */
public class ShellConfig {

    private String accessToken;
    private String server;
    private String proxyHost;
    /**
     * Boxed, so getProxyPort returns null until setProxyPort has been called. The setter takes an
     * int, which is autoboxed when stored.
     */
    private Integer proxyPort;
    private String dumpDirectory;
    private String s3AccessKeyId;
    private String s3SecretAccessKey;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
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

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getDumpDirectory() {
        return dumpDirectory;
    }

    public void setDumpDirectory(String dumpDirectory) {
        this.dumpDirectory = dumpDirectory;
    }

    public String getS3AccessKeyId() {
        return s3AccessKeyId;
    }

    public void setS3AccessKeyId(String s3AccessKeyId) {
        this.s3AccessKeyId = s3AccessKeyId;
    }

    public String getS3SecretAccessKey() {
        return s3SecretAccessKey;
    }

    public void setS3SecretAccessKey(String s3SecretAccessKey) {
        this.s3SecretAccessKey = s3SecretAccessKey;
    }
}
