// Stand-in for the platform's client library: reads the account behind the client's (or a given) bearer token.
package com.taltara.service.authn.client;

import com.taltara.common.client.CanRestClient;
import com.taltara.common.client.ClientSupport;
import com.taltara.common.exception.CleverMapsException;
import com.taltara.service.authn.rest.dto.AccountDTO;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.HttpStatusCodeException;

public class AccountsClient {

    private final CanRestClient canRestClient;

    public AccountsClient(CanRestClient canRestClient) {
        this.canRestClient = canRestClient;
    }

    public AccountDTO currentAccount() {
        return currentAccount(new HttpHeaders());
    }

    public AccountDTO currentAccount(String bearerToken) {
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(bearerToken);
        return currentAccount(headers);
    }

    private AccountDTO currentAccount(HttpHeaders headers) {
        try {
            return canRestClient.exchange(canRestClient.url("/accounts/current"), HttpMethod.GET,
                    new HttpEntity<>(headers), AccountDTO.class).getBody();
        } catch (HttpStatusCodeException ex) {
            throw new CleverMapsException(ClientSupport.errorMessage(ex), ex.getStatusCode());
        }
    }
}
