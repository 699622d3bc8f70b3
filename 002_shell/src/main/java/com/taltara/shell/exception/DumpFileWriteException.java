/*
 * Unchecked exception that carries only a caller-supplied message.
 */
package com.taltara.shell.exception;

public class DumpFileWriteException extends RuntimeException {

    public DumpFileWriteException(String message) {
        super(message);
    }
}
