// Stand-in for the platform server: sign-in (access token -> bearer), the current account and the versions document.
package com.taltara.stub.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Files;

public class AuthApi {

    void register(Router router, Store store) {
        router.add("POST", "/rest/oauth/token", ex -> {
            JsonNode body = ex.json();
            if (!body.hasNonNull("refresh_token")) {
                throw new HttpError(401, "Sign-in by username and password is not available; use an access token");
            }
            return exchange(store, body.get("refresh_token").asText());
        });
        router.add("GET", "/stub/bearer", ex -> exchange(store, ex.query("accessToken")));
        router.add("GET", "/rest/accounts/current", ex -> {
            ObjectNode account = store.json.createObjectNode();
            account.put("id", ex.accountId());
            account.put("email", store.email);
            return account;
        });
        router.add("GET", "/shell/versions", ex -> {
            if (store.versionsFile == null) {
                throw new HttpError(404, "No versions document");
            }
            ex.send(200, Files.readAllBytes(store.versionsFile), "application/json");
            return null;
        });
    }

    /** Issues a new bearer for the account when the access token is one of those given at start, else 401. */
    private static ObjectNode exchange(Store store, String accessToken) {
        if (accessToken == null || !store.accessTokens.contains(accessToken)) {
            throw new HttpError(401, "Invalid access token");
        }
        String bearer = store.newId() + store.newId();
        store.bearers.put(bearer, store.accountId);
        ObjectNode token = store.json.createObjectNode();
        token.put("access_token", bearer);
        token.put("token_type", "Bearer");
        return token;
    }
}
