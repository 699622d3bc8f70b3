// Stand-in for the platform server: an error answered with its HTTP status and a JSON message.
package com.taltara.stub.server;

public class HttpError extends RuntimeException {

    final int status;

    public HttpError(int status, String message) {
        super(message);
        this.status = status;
    }
}
