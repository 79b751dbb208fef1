// Stand-in for the host library's AuthorizationCallCredentials: gRPC call credentials putting an
// "authorization" header on each call: "Basic base64(user:password)" or "Bearer token".
package com.garnolor.lib.authentication.grpc.client.core;

import io.grpc.CallCredentials;
import io.grpc.Metadata;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;

public class AuthorizationCallCredentials extends CallCredentials {

    public static final Metadata.Key<String> AUTHORIZATION = Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER);

    private final String value;

    private AuthorizationCallCredentials(String value) {
        this.value = value;
    }

    public static AuthorizationCallCredentials basic(String user, String password) {
        String pair = user + ":" + password;
        return new AuthorizationCallCredentials("Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
    }

    public static AuthorizationCallCredentials internalJwt(String token) {
        return new AuthorizationCallCredentials("Bearer " + token);
    }

    @Override
    public void applyRequestMetadata(RequestInfo requestInfo, Executor appExecutor, MetadataApplier applier) {
        Metadata headers = new Metadata();
        headers.put(AUTHORIZATION, value);
        applier.apply(headers);
    }
}
