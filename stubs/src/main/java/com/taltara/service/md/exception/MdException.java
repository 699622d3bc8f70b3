// Stand-in for the platform's client library: error of an md service call, with the HTTP status the server answered.
package com.taltara.service.md.exception;

import com.taltara.exception.TaltaRaException;

import org.springframework.http.HttpStatus;

public class MdException extends TaltaRaException {

    public MdException(String message, HttpStatus status) {
        super(message, status);
    }
}
