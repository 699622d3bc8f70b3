// Stand-in for the platform's client library: sign-in by e-mail and password (POST /rest/oauth/token).
package com.taltara.service.authn.client;

import com.taltara.common.client.CanRestClient;
import com.taltara.common.client.ClientSupport;
import com.taltara.common.exception.CleverMapsException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.web.client.HttpStatusCodeException;

public class AuthnClient {

    private final CanRestClient canRestClient;

    public AuthnClient(String serviceName, String authnServerUrl, ClientHttpRequestFactory requestFactory) {
        this.canRestClient = new CanRestClient(serviceName, authnServerUrl, requestFactory);
    }

    /** The bearer token issued for the credentials. */
    public String signIn(String email, String password) {
        try {
            JsonNode token = canRestClient.postForObject(canRestClient.url("/oauth/token"),
                    Map.of("username", email, "password", password), JsonNode.class);
            return token.get("access_token").asText();
        } catch (HttpStatusCodeException ex) {
            throw new CleverMapsException(ClientSupport.errorMessage(ex), ex.getStatusCode());
        }
    }
}
