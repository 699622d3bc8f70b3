/*
 * Unchecked exception that carries only a caller-supplied message.
 */
package com.taltara.shell.exception;

public class JdbcShellClientException extends RuntimeException {

    public JdbcShellClientException(String message) {
        super(message);
    }
}
