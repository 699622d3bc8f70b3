package com.taltara.shell.exception;

/**
 * A metadata object in the dump that cannot be mapped or violates constraints.
 */
public class MetadataObjectSyntaxException extends RuntimeException {

    public MetadataObjectSyntaxException() {
        super();
    }

    public MetadataObjectSyntaxException(String message) {
        super(message);
    }
}
