// Stand-in for the platform's client library: the signed-in account.
package com.taltara.service.authn.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountDTO {

    private String email;

    public String getEmail() {
        return email;
    }
}
