// Stand-in for the platform's client library: a failed DWH file operation, with the HTTP status when a call failed.
package com.taltara.service.dwh.exception;

import com.taltara.exception.TaltaRaException;

import org.springframework.http.HttpStatus;

public class DwhException extends TaltaRaException {

    public DwhException(String message) {
        super(message);
    }

    public DwhException(String message, HttpStatus status) {
        super(message, status);
    }
}
