/*
 * Shared base for the REST controllers. It holds the server configuration through
 * BaseRestController, a query-parameter validator and the servlet context path. It also maps
 * engine, argument and JSON exceptions to ErrorResponse bodies with fixed HTTP statuses.
 * Subclasses use getBasePath to build links and ensureDefault to fill in missing request values.
 */
package com.garnolor.nme.rest.controller;

import com.garnolor.dqc.server.config.ConfigException;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.dqc.web.controller.BaseRestController;
import com.garnolor.dqc.web.controller.ErrorResponse;
import com.garnolor.nme.core.NmeClientErrorException;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.security.NmeSecurityException;
import com.garnolor.nme.rest.validation.QueryParamsValidator;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.function.Predicate;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class NmeRestControllerBase extends BaseRestController {

    /**
     * Each controller instance gets its own validator, created here rather than injected.
     */
    protected final QueryParamsValidator queryParamsValidator = new QueryParamsValidator();

    /**
     * Spring fills this from the servlet context path, which is "" for a root deployment or
     * something like "/app" otherwise.
     */
    @Value("#{servletContext.contextPath}")
    private String path;

    protected String getBasePath(HttpServletRequest request) {
    	// Example: context path "/app" and servlet path "/rest" give "/app/rest".
    	return path + request.getServletPath();
    }

    @Autowired
    public NmeRestControllerBase(IServerConfig serverConfig) throws ConfigException {
        super(serverConfig);
    }

    /**
     * The more specific security, config and client-error handlers take precedence over the general
     * NmeException handler for their subclasses.
     */
    @ExceptionHandler(NmeSecurityException.class)
    public ResponseEntity<ErrorResponse> errorSecurity(NmeSecurityException nmeSecurityException) {
        return errorResponse(nmeSecurityException, "Security error", HttpStatus.FORBIDDEN);
    }

    @ExceptionHandler(NmeConfigException.class)
    public ResponseEntity<ErrorResponse> errorConfig(NmeConfigException nmeSecurityException) {
        return errorResponse(nmeSecurityException, "Configuration error", HttpStatus.INTERNAL_SERVER_ERROR);
    }

    @ExceptionHandler(NmeClientErrorException.class)
    public ResponseEntity<ErrorResponse> errorClient(NmeClientErrorException ex) {
        return errorResponse(ex, "Client error", HttpStatus.BAD_REQUEST);
    }

    @ExceptionHandler(NmeException.class)
    public ResponseEntity<ErrorResponse> errorGeneral(NmeException nmeException) {
        return errorResponse(nmeException, "Server error", HttpStatus.INTERNAL_SERVER_ERROR);
    }

    /**
     * IllegalArgumentException and its subclass NumberFormatException each have a handler. Spring
     * picks the closest type, so number-parsing failures answer "Format error", other argument
     * errors answer "Error", and both use 400.
     */
    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<ErrorResponse> errorIllegalArgument(IllegalArgumentException ex) {
        return errorResponse(ex, "Error", HttpStatus.BAD_REQUEST);
    }

    @ExceptionHandler(NumberFormatException.class)
    public ResponseEntity<ErrorResponse> errorNumberFormat(NumberFormatException ex) {
        return errorResponse(ex, "Format error", HttpStatus.BAD_REQUEST);
    }

    /**
     * Jackson parsing and mapping failures that reach this controller answer 400 with "JSON
     * error".
     */
    @ExceptionHandler(JsonProcessingException.class)
    public ResponseEntity<ErrorResponse> errorJsonProcessing(JsonProcessingException ex) {
        return errorResponse(ex, "JSON error", HttpStatus.BAD_REQUEST);
    }

    /**
     * The body's message is the fixed label chosen by the calling handler, such as "Security
     * error", and the exception itself is attached for detail.
     */
    private ResponseEntity<ErrorResponse> errorResponse (Exception ex, String error, HttpStatus httpCode) {
        ErrorResponse resp = new ErrorResponse();
        resp.setException(ex);
        resp.setMessage(error);

        return new ResponseEntity<>(resp, httpCode);
    }

    /**
     * Returns defaultValue when in is null or the predicate accepts it. The null check runs first,
     * so the predicate never sees null. Example: ensureDefault(0, n -> n <= 0, 50) returns 50,
     * while ensureDefault(7, n -> n <= 0, 50) returns 7.
     */
    protected <T> T ensureDefault(T in, Predicate<T> defaultWhen, T defaultValue) {
        if(in == null || defaultWhen.test(in))
            return defaultValue;
        return in;
    }

}
