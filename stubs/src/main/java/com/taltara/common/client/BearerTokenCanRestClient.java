// Stand-in for the platform's client library: a REST client that sends a bearer token obtained elsewhere.
package com.taltara.common.client;

import org.springframework.http.client.ClientHttpRequestFactory;

public class BearerTokenCanRestClient extends CanRestClient {

    private final String bearerToken;

    public BearerTokenCanRestClient(String serviceName, String serverUrl, String bearerToken,
                                    ClientHttpRequestFactory requestFactory) {
        super(serviceName, serverUrl, requestFactory);
        this.bearerToken = bearerToken;
        ClientSupport.addInterceptor(this, () -> this.bearerToken);
    }

    public String getBearerToken() {
        return bearerToken;
    }
}
