/*
 * Describes a single service so a message format can render its info page or WSDL. It joins the
 * service's name and its request and response schema builders with an address taken from the HTTP
 * request. That address is built once in the constructor, while the schema methods delegate
 * straight to the service.
 */
package com.garnolor.nme.internal.engine.services.endpoints;

import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.nme.core.services.INmeService;
import com.garnolor.nme.core.services.IServiceInfo;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaComplexType;

/**
 * Description of Service endpoint.
 *
 */
public class HttpServiceInfo implements IServiceInfo {

    private INmeService service;
    private String serviceUri;

    /**
     * Construction
     * @param service
     *          the service
     * @param request
     *          the request to get endpoint info from
     */
    public HttpServiceInfo(INmeService service, IWebRequest request) {
        super();
        this.service = service;
        serviceUri = createServiceUri(request);
    }

    private String createServiceUri(IWebRequest request) {
        StringBuilder sb = new StringBuilder();
        sb.append(request.isSsl() ? "https://" : "http://");
        sb.append(request.getHostAndPort());
        sb.append(request.getPath());
        return sb.toString();
    }

    @Override
    public String getName() {
        return service.getName();
    }

    @Override
    public String getServiceUri() {
        return serviceUri;
    }

    @Override
    public void createRequestSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
        service.createRequestSchema(schema, schemaType);
    }

    @Override
    public void createResponseSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
        service.createResponseSchema(schema, schemaType);
    }
}
