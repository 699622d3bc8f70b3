// Stand-in for the platform's client library: the project has no organization, or it does not exist (404).
package com.taltara.service.project.exception;

import com.taltara.exception.TaltaRaException;

import org.springframework.http.HttpStatus;

public class OrganizationNotFoundException extends TaltaRaException {

    public OrganizationNotFoundException(String message) {
        super(message, HttpStatus.NOT_FOUND);
    }
}
