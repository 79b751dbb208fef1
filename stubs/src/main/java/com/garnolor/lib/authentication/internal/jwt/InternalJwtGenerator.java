// Stand-in for the host library's InternalJwtGenerator: makes HS256-signed JSON web tokens with the octet
// key ("k", base64url) of a JSON web key; claims sub (user id), name, roles, iat and exp (token expiration).
package com.garnolor.lib.authentication.internal.jwt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class InternalJwtGenerator {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final byte[] key;
    private final Duration tokenExpiration;

    private InternalJwtGenerator(byte[] key, Duration tokenExpiration) {
        this.key = key;
        this.tokenExpiration = tokenExpiration;
    }

    public static InternalJwtGenerator fromJWK(String jsonWebKey, Duration tokenExpiration, Duration streamingTokenExpiration) {
        try {
            JsonNode jwk = JSON.readTree(jsonWebKey);
            return new InternalJwtGenerator(Base64.getUrlDecoder().decode(jwk.get("k").asText()), tokenExpiration);
        } catch (Exception e) {
            throw new IllegalArgumentException("Not an octet JSON web key: " + e.getMessage(), e);
        }
    }

    public String generate(String userId, String username, Collection<String> roles) {
        try {
            Map<String, Object> claims = new LinkedHashMap<>();
            long now = Instant.now().getEpochSecond();
            claims.put("sub", userId);
            claims.put("name", username);
            claims.put("roles", roles);
            claims.put("iat", now);
            claims.put("exp", now + tokenExpiration.getSeconds());
            Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
            String head = enc.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
            String body = enc.encodeToString(JSON.writeValueAsBytes(claims));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            String sig = enc.encodeToString(mac.doFinal((head + "." + body).getBytes(StandardCharsets.US_ASCII)));
            return head + "." + body + "." + sig;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot sign token: " + e.getMessage(), e);
        }
    }
}
