// Stand-in for the platform's client library: base of its unchecked exceptions, with the HTTP status when a call failed.
package com.taltara.common.exception;

import org.springframework.http.HttpStatus;

public class CleverMapsException extends RuntimeException {

    private HttpStatus status;

    public CleverMapsException() {
        super();
    }

    public CleverMapsException(String message) {
        super(message);
    }

    public CleverMapsException(String message, HttpStatus status) {
        super(message);
        this.status = status;
    }

    public HttpStatus getStatus() {
        return status;
    }
}
