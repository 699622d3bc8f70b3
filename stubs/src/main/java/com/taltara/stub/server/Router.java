// Stand-in for the platform server: matches method and path to the registered handlers and checks bearer tokens.
package com.taltara.stub.server;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Router implements HttpHandler {

    public interface Handler {
        /** Returns a body to send as JSON with status 200 (null: 204), or answers through the exchange itself. */
        Object handle(Exchange ex) throws Exception;
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, Pattern pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.handler = handler;
        }
    }

    private final Store store;
    private final List<Route> routes = new ArrayList<>();

    Router(Store store) {
        this.store = store;
    }

    /** Path patterns are regular expressions over the path without query; use groups for the variable parts. */
    public void add(String method, String pathRegex, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pathRegex), handler));
    }

    @Override
    public void handle(HttpExchange http) throws IOException {
        Exchange ex = new Exchange(http, store);
        try {
            String path = http.getRequestURI().getPath();
            boolean pathKnown = false;
            for (Route route : routes) {
                Matcher m = route.pattern.matcher(path);
                if (!m.matches()) {
                    continue;
                }
                pathKnown = true;
                if (!route.method.equals(http.getRequestMethod())) {
                    continue;
                }
                ex.matcher = m;
                if (path.startsWith("/rest/") && !path.equals("/rest/oauth/token")) {
                    ex.accountId = store.accountOfBearer(ex.header("Authorization"));
                    if (ex.accountId == null) {
                        throw new HttpError(401, "Invalid or missing bearer token");
                    }
                }
                Object result = route.handler.handle(ex);
                if (!ex.sent) {
                    if (result == null) {
                        ex.send(204, null, null);
                    } else {
                        ex.sendJson(200, result);
                    }
                }
                return;
            }
            throw new HttpError(pathKnown ? 405 : 404, "No route for " + http.getRequestMethod() + " " + path);
        } catch (HttpError err) {
            sendError(ex, err.status, err.getMessage());
        } catch (Exception err) {
            sendError(ex, 500, String.valueOf(err.getMessage()));
        } finally {
            http.close();
        }
    }

    private void sendError(Exchange ex, int status, String message) throws IOException {
        if (ex.sent) {
            return;
        }
        ObjectNode body = store.json.createObjectNode();
        body.put("status", status);
        body.put("message", message);
        ex.sendJson(status, body);
    }
}
