// Stand-in for the host's DefaultRenderingContext: a rendering context of a request.
package com.garnolor.dqc.web.page.elements;

import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.web.IWebRequest;

public class DefaultRenderingContext implements IRenderingContext {

    private final IWebRequest request;
    private final IMessageResources messageResources;
    private final String baseUrl;

    public DefaultRenderingContext(IWebRequest request, IMessageResources messageResources, String baseUrl) {
        this.request = request;
        this.messageResources = messageResources;
        this.baseUrl = baseUrl;
    }

    @Override
    public IWebRequest getRequest() {
        return request;
    }

    @Override
    public IMessageResources getMessageResources() {
        return messageResources;
    }

    @Override
    public String getBaseUrl() {
        return baseUrl;
    }
}
