package com.taltara.shell.exception;

/**
 * A shell failure reported to the user by its message alone.
 */
public class CleverMapsShellException extends TaltaRaShellException {

    public CleverMapsShellException(String message) {
        super(message);
    }
}
