// Stand-in for the host's ErrorResponse: the JSON body of a REST error answer, i.e. the message,
// the class of the exception and the exception's own message.
package com.garnolor.dqc.web.controller;

public class ErrorResponse {

    private String message;
    private String exception;
    private String detail;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** @return class name of the exception */
    public String getException() {
        return exception;
    }

    /** @return message of the exception */
    public String getDetail() {
        return detail;
    }

    /**
     * @param exception the exception answered; its class name and message go into the body
     */
    public void setException(Exception exception) {
        this.exception = exception.getClass().getName();
        this.detail = exception.getMessage();
    }
}
