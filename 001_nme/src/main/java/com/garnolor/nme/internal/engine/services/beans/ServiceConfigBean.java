/*
 * Holds the configured service creators, service endpoints and access control handler configs as
 * three arrays. They start empty, and each setter turns null into a zero-length array, so the
 * getters never return null. The getters hand back the stored array itself, so a caller that
 * changes an element changes this bean's contents.
 */
package com.garnolor.nme.internal.engine.services.beans;

import com.garnolor.nme.core.services.INmeAccessControlHandlerConfig;
import com.garnolor.nme.core.services.INmeServiceCreator;
import com.garnolor.nme.core.services.INmeServiceEndpoint;

/**
 * Container for service configuration.
 *
 */
public class ServiceConfigBean {

    private INmeServiceCreator[] services = {};
    private INmeServiceEndpoint[] endpoints = {};
    private INmeAccessControlHandlerConfig[] accessControlHandlers = {};

    public INmeServiceCreator[] getServices() {
        return services;
    }
    public void setServices(INmeServiceCreator[] services) {
        // A null argument becomes a zero-length array, so code that loops over getServices() needs
        // no null check. The same rule holds in the other two setters.
        if (services == null) {
            services = new INmeServiceCreator[0];
        }
        this.services = services;
    }
    public INmeServiceEndpoint[] getEndpoints() {
        return endpoints;
    }
    public void setEndpoints(INmeServiceEndpoint[] endpoints) {
        if (endpoints == null) {
            endpoints = new INmeServiceEndpoint[0];
        }
        this.endpoints = endpoints;
    }
    public INmeAccessControlHandlerConfig[] getAccessControlHandlers() {
        return accessControlHandlers;
    }
    public void setAccessControlHandlers(INmeAccessControlHandlerConfig[] accessControlHandlers) {
        if (accessControlHandlers == null) {
            accessControlHandlers = new INmeAccessControlHandlerConfig[0];
        }
        this.accessControlHandlers = accessControlHandlers;
    }
}
