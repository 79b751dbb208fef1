// Stand-in for the host's ResponseException: an error a REST controller throws to answer the
// request with the given HTTP status and message (BaseRestController turns it into the answer).
package com.garnolor.dqc.web.controller;

import org.springframework.http.HttpStatus;

public class ResponseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final HttpStatus status;

    /**
     * @param message message of the answer
     * @param status HTTP status of the answer
     */
    public ResponseException(String message, HttpStatus status) {
        super(message);
        this.status = status;
    }

    public HttpStatus getStatus() {
        return status;
    }
}
