// Stand-in for the platform's client library: helpers shared by its clients (bearer header, error bodies).
package com.taltara.common.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.function.Supplier;

import org.springframework.http.HttpHeaders;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

public final class ClientSupport {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private ClientSupport() {
    }

    /** Sends "Authorization: Bearer <token>" unless the request already carries an Authorization header. */
    public static void addInterceptor(RestTemplate restTemplate, Supplier<String> bearer) {
        restTemplate.getInterceptors().add((request, body, execution) -> {
            String token = bearer.get();
            if (token != null && !request.getHeaders().containsKey(HttpHeaders.AUTHORIZATION)) {
                request.getHeaders().setBearerAuth(token);
            }
            return execution.execute(request, body);
        });
    }

    /** The "message" of a JSON error body {"status","message"}; the status text when the body has none. */
    public static String errorMessage(HttpStatusCodeException ex) {
        try {
            JsonNode message = MAPPER.readTree(ex.getResponseBodyAsString()).get("message");
            if (message != null && !message.isNull()) {
                return message.asText();
            }
        } catch (Exception ignored) {
            // not a JSON body
        }
        return ex.getStatusText();
    }
}
