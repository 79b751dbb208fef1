/*
 * Describes a service by name and URI, and adds its request and response shapes to a given XML
 * schema root type.
 */
package com.garnolor.nme.core.services;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaComplexType;

public interface IServiceInfo {
    String getName();
    String getServiceUri();
    void createRequestSchema(XmlSchema schema, XmlSchemaComplexType rootType);
    void createResponseSchema(XmlSchema schema, XmlSchemaComplexType rootType);
}
