// Stand-in for the platform's client library: a REST client that exchanges an access token for a bearer token.
package com.taltara.service.authn.client;

import com.taltara.common.client.CanRestClient;
import com.taltara.common.client.ClientSupport;
import com.taltara.common.exception.CleverMapsException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.web.client.HttpStatusCodeException;

public class GeneratedTokenClient extends CanRestClient {

    private volatile String bearerToken;

    public GeneratedTokenClient(String serviceName, String serverUrl, String accessToken,
                                ClientHttpRequestFactory requestFactory) {
        super(serviceName, serverUrl, requestFactory);
        ClientSupport.addInterceptor(this, () -> this.bearerToken);
        authenticate(accessToken);
    }

    /** Exchanges the access token (POST /rest/oauth/token) and keeps the bearer token it gives. */
    public void authenticate(String accessToken) {
        bearerToken = null;
        try {
            JsonNode token = postForObject(url("/oauth/token"), Map.of("refresh_token", accessToken), JsonNode.class);
            bearerToken = token.get("access_token").asText();
        } catch (HttpStatusCodeException ex) {
            throw new CleverMapsException(ClientSupport.errorMessage(ex), ex.getStatusCode());
        }
    }

    public String getAccessToken() {
        return bearerToken;
    }
}
