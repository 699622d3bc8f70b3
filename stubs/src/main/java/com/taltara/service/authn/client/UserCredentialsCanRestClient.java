// Stand-in for the platform's client library: a REST client signed in by e-mail and password through AuthnClient.
package com.taltara.service.authn.client;

import com.taltara.common.client.CanRestClient;
import com.taltara.common.client.ClientSupport;

import org.springframework.http.client.ClientHttpRequestFactory;

public class UserCredentialsCanRestClient extends CanRestClient {

    private final AuthnClient authnClient;
    private final String email;
    private final String password;
    private volatile String bearerToken;

    public UserCredentialsCanRestClient(AuthnClient authnClient, String serviceName, String serverUrl,
                                        String email, String password, ClientHttpRequestFactory requestFactory) {
        super(serviceName, serverUrl, requestFactory);
        this.authnClient = authnClient;
        this.email = email;
        this.password = password;
        ClientSupport.addInterceptor(this, () -> this.bearerToken);
        refreshAccessToken();
    }

    /** Signs in again and keeps the new bearer token. */
    public void refreshAccessToken() {
        bearerToken = authnClient.signIn(email, password);
    }
}
