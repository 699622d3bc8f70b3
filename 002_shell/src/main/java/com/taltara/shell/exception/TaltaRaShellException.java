package com.taltara.shell.exception;

import com.taltara.exception.TaltaRaException;

/**
 * Adds no state; both constructors only forward to TaltaRaException.
 */
public class TaltaRaShellException extends TaltaRaException {
    public TaltaRaShellException() {
        super();
    }

    public TaltaRaShellException(String message) {
        super(message);
    }
}
