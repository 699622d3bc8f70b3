// Stand-in for the platform's client library: a RestTemplate bound to one server, sending the shell's user agent.
package com.taltara.common.client;

import org.springframework.http.HttpHeaders;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public class CanRestClient extends RestTemplate {

    private final String serverUrl;
    private final String userAgent;

    public CanRestClient(String serviceName, String serverUrl, ClientHttpRequestFactory requestFactory) {
        super(requestFactory);
        this.serverUrl = serverUrl;
        this.userAgent = serviceName + "/shell/" + CanRestClient.class.getPackage().getImplementationVersion();
        getInterceptors().add((request, body, execution) -> {
            request.getHeaders().set(HttpHeaders.USER_AGENT, this.userAgent);
            return execution.execute(request, body);
        });
    }

    public String getServerUrl() {
        return serverUrl;
    }

    /** Absolute URL of a path under the server's REST root, e.g. url("/projects"). */
    public String url(String restPath) {
        return serverUrl + "/rest" + restPath;
    }

    public String getUserAgent() {
        return userAgent;
    }
}
