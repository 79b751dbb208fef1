package com.garnolor.nme.rest.logging;

import org.springframework.web.context.annotation.RequestScope;

/**
 * Per-request context of a REST call: the API name and operation, set by the controllers and read
 * by the services to name the tasks they start.
 */
@RequestScope
public class LoggingContext {
    /**
     * Both values stay null until a controller sets them; request scope gives each call its own
     * instance.
     */
    private String apiName;
    private String apiOperation;

    public String getApiName() {
        return apiName;
    }

    public void setApiName(String apiName) {
        this.apiName = apiName;
    }

    public String getApiOperation() {
        return apiOperation;
    }

    public void setApiOperation(String apiOperation) {
        this.apiOperation = apiOperation;
    }
}
