/*
 * Selects which authentication style the client factory builds.
 */
package com.taltara.shell.client.factory;

public enum ShellClientType {
    USER_CREDENTIALS,
    BEARER_TOKEN,
    ACCESS_TOKEN,
}
