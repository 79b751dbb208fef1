// Stand-in for the host's HttpClientRequest: one HTTP request (method, URL, headers, body) for
// CommonHttpClient.
package com.garnolor.dqc.io.http;

import java.util.LinkedHashMap;
import java.util.Map;

public class HttpClientRequest {

    private final String method;
    private final String url;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private byte[] payload;

    public HttpClientRequest(String method, String url) {
        this.method = method;
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }
}
