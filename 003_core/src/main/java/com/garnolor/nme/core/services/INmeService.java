/*
 * Contract for a named XML service. It reads a DOM request element, writes into a response
 * element, and can describe both as XML Schema complex types.
 */
package com.garnolor.nme.core.services;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.security.INmeServiceRequestInfo;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.w3c.dom.Element;

public interface INmeService {
    /**
     * Labels that a service may return from getGroup to place itself in one of these service
     * groups.
     */
    String SVC_GROUP_READ = "Read services";
    String SVC_GROUP_READ_COMPLEX = "Complex read services";
    String SVC_GROUP_WRITE = "Write services";
    String SVC_GROUP_SPECIAL = "Special services";
    String SVC_GROUP_OVERRIDES = "Overrides services";

    void execute(Element request, Element response, INmeServiceRequestInfo requestInfo) throws NmeException;
    String getName();
    String getGroup();
    boolean isDataService();

    void createRequestSchema(XmlSchema schema, XmlSchemaComplexType doc);
    void createResponseSchema(XmlSchema schema, XmlSchemaComplexType doc);
}
