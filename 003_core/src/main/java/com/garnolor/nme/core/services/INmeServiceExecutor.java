/*
 * Registry and dispatcher of services by name. Services are added with a config context and can be
 * listed, checked and looked up by name. A service is run by name with request data and a parent
 * element that receives the result.
 */
package com.garnolor.nme.core.services;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.security.INmeServiceRequestInfo;

import java.util.Collection;

import org.w3c.dom.Element;

public interface INmeServiceExecutor {
    void execute(String serviceName, Element data, Element resultParent, INmeServiceRequestInfo requestInfo) throws NmeException;
    Collection<String> getServiceNames();
    boolean isServiceDefined(String serviceName);
    INmeService getService(String serviceName);
    INmeServiceEndpoint[] getEndpoints();

    void addService(INmeService service, INmeConfigContext configContext) throws NmeConfigException;
}
