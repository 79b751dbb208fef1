// Stand-in for the host's BaseRestController: base of the Spring MVC REST controllers deployed on
// the server's HTTP listeners; it answers a ResponseException with the exception's HTTP status and
// an ErrorResponse body.
package com.garnolor.dqc.web.controller;

import com.garnolor.dqc.server.config.ConfigException;
import com.garnolor.dqc.server.config.IServerConfig;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;

public class BaseRestController {

    /**
     * @param serverConfig the running server's configuration (a bean of the deployed context's parent)
     */
    public BaseRestController(IServerConfig serverConfig) throws ConfigException {
        if (serverConfig == null) {
            throw new ConfigException("No server configuration for the REST controller " + getClass().getName());
        }
    }

    @ExceptionHandler(ResponseException.class)
    public ResponseEntity<ErrorResponse> errorResponseException(ResponseException ex) {
        ErrorResponse resp = new ErrorResponse();
        resp.setException(ex);
        resp.setMessage(ex.getMessage());
        return new ResponseEntity<>(resp, ex.getStatus());
    }
}
