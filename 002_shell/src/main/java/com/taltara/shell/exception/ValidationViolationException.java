/*
 * Carries the Bean Validation violations found in one metadata object together with that object's
 * file name. ShellExceptionHandler reads both package-private fields directly and prints one error
 * line per violation.
 */
package com.taltara.shell.exception;

import com.taltara.service.md.rest.dto.MdObjectDumpDTO;

import jakarta.validation.ConstraintViolation;

import java.util.Set;

public class ValidationViolationException extends MetadataObjectSyntaxException {

  Set<ConstraintViolation<MdObjectDumpDTO>> violations;
  String fileName;

  public ValidationViolationException() {
    super();
  }

  public ValidationViolationException(String message) {
    super(message);
  }

  public ValidationViolationException(final Set<ConstraintViolation<MdObjectDumpDTO>> violations, final String fileName) {
    this.violations = violations;
    this.fileName = fileName;
  }
}
