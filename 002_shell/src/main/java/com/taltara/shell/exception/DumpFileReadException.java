package com.taltara.shell.exception;

/**
 * A dump file that could not be parsed or mapped to the expected class.
 */
public class DumpFileReadException extends RuntimeException {

    public DumpFileReadException(String filePath, String className, String message) {
        super("Cannot read file=" + filePath + " as " + className + ": " + message);
    }
}
