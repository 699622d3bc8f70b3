// Stand-in for the platform's client library: the platform's exception family, one with CleverMapsException.
package com.taltara.exception;

import com.taltara.common.exception.CleverMapsException;

import org.springframework.http.HttpStatus;

public class TaltaRaException extends CleverMapsException {

    public TaltaRaException() {
        super();
    }

    public TaltaRaException(String message) {
        super(message);
    }

    public TaltaRaException(String message, HttpStatus status) {
        super(message, status);
    }
}
