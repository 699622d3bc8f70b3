/*
 * Records where a JSON parse failed, either a file or a named non-file source, along with the
 * command that triggered it and the wrapped Jackson exception.
 */
package com.taltara.shell.exception;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.File;

public class JsonSyntaxException extends TaltaRaShellException {

  private File errorFile;
  private Object causingCommand;
  private JsonProcessingException originalException;
  private String objectName;

  public JsonSyntaxException(
      final File errorFile, final Object causingCommand,
      final JsonProcessingException originalException) {
    this.errorFile = errorFile;
    this.causingCommand = causingCommand;
    this.originalException = originalException;
  }

  public JsonSyntaxException(
      final String objectName, final Object causingCommand,
      final JsonProcessingException originalException) {
    // The cast selects the File constructor and leaves errorFile null, so getErrorFileName falls
    // back to objectName.
    this((File) null, causingCommand, originalException);
    this.objectName = objectName;
  }

  public File getErrorFile() {
    return errorFile;
  }

  /**
   * Returns null if the File constructor was given a null file.
   */
  public String getErrorFileName() {
    return errorFile != null ? errorFile.getName() : objectName;
  }

  public Object getCausingCommand() {
    return causingCommand;
  }

  public JsonProcessingException getOriginalException() {
    return originalException;
  }
}
