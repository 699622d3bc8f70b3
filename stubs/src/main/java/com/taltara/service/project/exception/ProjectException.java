// Stand-in for the platform's client library: a failed project-service call, with its HTTP status.
package com.taltara.service.project.exception;

import com.taltara.exception.TaltaRaException;

import org.springframework.http.HttpStatus;

public class ProjectException extends TaltaRaException {

    public ProjectException(String message, HttpStatus status) {
        super(message, status);
    }
}
