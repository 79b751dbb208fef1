// Stand-in for the host's HttpClientResponse: the status and body of an answer to CommonHttpClient.
package com.garnolor.dqc.io.http;

import java.nio.charset.Charset;

public class HttpClientResponse {

    private final int responseCode;
    private final byte[] content;
    private final Charset charset;

    HttpClientResponse(int responseCode, byte[] content, Charset charset) {
        this.responseCode = responseCode;
        this.content = content;
        this.charset = charset;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public byte[] getContent() {
        return content;
    }

    /**
     * @param maxLength most characters to give; the rest is cut off
     */
    public String getContentAsString(int maxLength) {
        String s = new String(content, charset);
        return s.length() > maxLength ? s.substring(0, maxLength) : s;
    }
}
