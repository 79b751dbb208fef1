// Stand-in for the host's CommonHttpClient: makes HTTP requests with the JDK's HttpURLConnection,
// optionally with basic authentication (sent up front when preemptive, else after a 401).
package com.garnolor.dqc.io.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

public class CommonHttpClient {

    private String authorization;
    private boolean preemptive;
    private int timeout = 60000;

    public void setAuthentication(String username, String password, boolean preemptive) {
        this.authorization = basicAuthorization(username, password);
        this.preemptive = preemptive;
    }

    /**
     * @return the Authorization header value of basic authentication for that user (no password: empty)
     */
    public static String basicAuthorization(String username, String password) {
        String credentials = username + ":" + (password == null ? "" : password);
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    /** @param timeout connect and read timeout in milliseconds, 0 for none */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public HttpClientResponse makeRequest(HttpClientRequest request) throws IOException {
        HttpClientResponse response = send(request, preemptive);
        if (response.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED && authorization != null && !preemptive) {
            response = send(request, true);
        }
        return response;
    }

    private HttpClientResponse send(HttpClientRequest request, boolean withAuth) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod(request.getMethod());
            for (Map.Entry<String, String> h : request.getHeaders().entrySet()) {
                connection.setRequestProperty(h.getKey(), h.getValue());
            }
            if (withAuth && authorization != null) {
                connection.setRequestProperty("Authorization", authorization);
            }
            byte[] payload = request.getPayload();
            if (payload != null) {
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(payload);
                }
            }
            int code = connection.getResponseCode();
            InputStream is = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            byte[] content = new byte[0];
            if (is != null) {
                try (InputStream in = is) {
                    content = in.readAllBytes();
                }
            }
            return new HttpClientResponse(code, content, charsetOf(connection.getContentType(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * @return the charset a Content-Type header names, or the fallback when it names none or one
     *         that is not known
     */
    public static Charset charsetOf(String contentType, Charset fallback) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                String p = part.trim();
                if (p.toLowerCase().startsWith("charset=")) {
                    try {
                        return Charset.forName(p.substring(8).replace("\"", "").trim());
                    } catch (RuntimeException e) {
                        break;
                    }
                }
            }
        }
        return fallback;
    }
}
