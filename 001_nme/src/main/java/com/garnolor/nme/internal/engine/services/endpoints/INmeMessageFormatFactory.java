package com.garnolor.nme.internal.engine.services.endpoints;

import com.garnolor.dqc.io.commons.IRequest;
import com.garnolor.dqc.io.commons.IResponse;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.nme.core.services.IServiceInfo;

import java.io.IOException;

import org.w3c.dom.Element;

/**
 * Common interface for request formats handled by {@link HttpEndpoint}.
 *
 */
public interface INmeMessageFormatFactory {

    /**
     * @param listenerType listener type id
     * @return message format object mapped to the listener
     */
    INmeMessageFormat getMessageFormat(String listenerType);

    /**
     * Common interface for request formats handled by {@link HttpEndpoint}.
     * Handles parsing service request and creation of service response.
     *
     */
    interface INmeMessageFormat {

        /**
         * Extract service name from input request
         * @param request
         *          input request to get service name from
         * @return the service name, or null
         */
        String getServiceName(IRequest request);

        /**
         * Create service input element for the input service
         * @param svcName
         *            service name
         * @param request
         *            the request
         * @return input element
         * @throws Exception
         *             error
         */
        Element createRequest(String svcName, IRequest request) throws Exception;

        /**
         * Create response handler wrapping the message response stream.
         * @param svcName
         *            service name
         * @param response
         *            the response
         * @return the service output
         * @throws Exception
         *             error
         */
        INmeServiceOutput createResponse(String svcName, IResponse response) throws Exception;

        /**
         * Format and write service results to response stream
         * @param response
         *            the response
         * @param output
         *            service output handler
         * @throws IOException
         *             error
         */
        void writeResponse(IResponse response, INmeServiceOutput output) throws IOException;

        /**
         * Format and write exception to response stream
         * @param request
         *            the request
         * @param response
         *            the response
         * @param ex
         *            the exception
         * @throws IOException
         *             error
         */
        void handleException(IRequest request, IResponse response, Exception ex) throws IOException;

        /**
         * Handle 'get service info' request (write to response stream)
         * @param request the request
         * @param serviceInfo the service
         * @throws IOException error
         */
        void renderServiceInfo(IWebRequest request, IServiceInfo serviceInfo) throws IOException;

        /**
         * Handle 'get service WSDL' request (write to response stream)
         * @param request the request
         * @param serviceInfo the service
         * @throws IOException error
         */
        void renderServiceWsdl(IWebRequest request, IServiceInfo serviceInfo) throws IOException;
    }

    /**
     * Common interface for buffering service output before the output is formatted and written
     *
     */
    interface INmeServiceOutput {
        /**
         * @return XML element to store service results in
         */
        Element getContent();

        /**
         * Flush service output (write to remote caller)
         * @throws IOException error
         */
        void flush() throws IOException;
    }
}
