// Stand-in for the platform server: one request with its path groups, query, body and response helpers.
package com.taltara.stub.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;

public class Exchange {

    final HttpExchange http;
    final Store store;
    Matcher matcher;
    String accountId;
    boolean sent;
    private byte[] body;

    Exchange(HttpExchange http, Store store) {
        this.http = http;
        this.store = store;
    }

    /** The n-th group of the matched path pattern. */
    public String path(int group) {
        return matcher.group(group);
    }

    public String accountId() {
        return accountId;
    }

    public String header(String name) {
        return http.getRequestHeaders().getFirst(name);
    }

    public Map<String, String> query() {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = http.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                query.put(key, value);
            }
        }
        return query;
    }

    public String query(String name) {
        return query().get(name);
    }

    public byte[] body() throws IOException {
        if (body == null) {
            try (InputStream in = http.getRequestBody()) {
                body = in.readAllBytes();
            }
        }
        return body;
    }

    public JsonNode json() throws IOException {
        byte[] bytes = body();
        if (bytes.length == 0) {
            return store.json.createObjectNode();
        }
        try {
            return store.json.readTree(bytes);
        } catch (IOException ex) {
            throw new HttpError(400, "Malformed JSON: " + ex.getMessage());
        }
    }

    public void setHeader(String name, String value) {
        http.getResponseHeaders().set(name, value);
    }

    public void sendJson(int status, Object value) throws IOException {
        setHeader("Content-Type", "application/json");
        send(status, store.json.writeValueAsBytes(value), "application/json");
    }

    /** Sends the bytes (null: no body). */
    public void send(int status, byte[] bytes, String contentType) throws IOException {
        if (contentType != null) {
            setHeader("Content-Type", contentType);
        }
        boolean noBody = bytes == null || "HEAD".equals(http.getRequestMethod());
        http.sendResponseHeaders(status, noBody ? -1 : bytes.length);
        if (!noBody) {
            try (OutputStream out = http.getResponseBody()) {
                out.write(bytes);
            }
        }
        sent = true;
    }
}
