/*
 * Builds the REST client a shell session uses, choosing one of three ways to authenticate from the
 * requested client type. Each getClient call first creates a fresh HTTP request factory from the
 * shared context, with fixed timeouts and an optional HTTP proxy. That factory goes to the chosen
 * client, which then gets its own new list of converters for UTF-8 text, Jackson JSON and form
 * data. Server addresses, credentials and proxy settings are read from the context when getClient
 * runs, not when the factory is constructed.
 */
package com.taltara.shell.client.factory;

import com.taltara.common.client.BearerTokenCanRestClient;
import com.taltara.common.client.CanRestClient;
import com.taltara.service.authn.client.AuthnClient;
import com.taltara.service.authn.client.GeneratedTokenClient;
import com.taltara.service.authn.client.UserCredentialsCanRestClient;
import com.taltara.shell.config.ShellContext;
import com.taltara.shell.exception.CleverMapsShellException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

public class ShellAuthnClientFactory {
    private final ShellContext context;

    public ShellAuthnClientFactory(ShellContext context) {
        this.context = context;
    }

    /**
     * Each branch builds its own request factory, so no two clients returned here share one. A
     * null clientType throws NullPointerException on the equals call before any branch is chosen.
     */
    public CanRestClient getClient(ShellClientType clientType) {
        if (clientType.equals(ShellClientType.USER_CREDENTIALS)) {
            return initCredentialsClient(context, initRequestFactory());
        } else if (clientType.equals(ShellClientType.ACCESS_TOKEN)) {
            return initGeneratedTokenClient(context, initRequestFactory());
        } else if (clientType.equals(ShellClientType.BEARER_TOKEN)) {
            return initBearerTokenClient(context, initRequestFactory());
        } else {
            throw new CleverMapsShellException("Unknown Shell client type=" + clientType);
        }
    }

    /**
     * The nested AuthnClient talks to the authentication server, while the outer client targets
     * the connected server with the user's email and password. Both use the same request factory,
     * so they share its timeouts and proxy.
     */
    private UserCredentialsCanRestClient initCredentialsClient(ShellContext context,
                                                               ClientHttpRequestFactory requestFactory) {
        UserCredentialsCanRestClient client = new UserCredentialsCanRestClient(
                new AuthnClient(context.getServiceName(), context.getAuthnServer(), requestFactory),
                context.getServiceName(),
                context.getConnectedServer(),
                context.getUserEmail(),
                context.getUserPassword(),
                requestFactory);
        // Converters are set after construction, using a list built fresh for this client.
        client.setMessageConverters(initMessageConverters());
        return client;
    }

    private GeneratedTokenClient initGeneratedTokenClient(ShellContext context,
                                                          ClientHttpRequestFactory requestFactory) {
        GeneratedTokenClient client =
                new GeneratedTokenClient(context.getServiceName(), context.getConnectedServer(),
                        context.getAccessToken(), requestFactory);
        client.setMessageConverters(initMessageConverters());
        return client;
    }

    private BearerTokenCanRestClient initBearerTokenClient(ShellContext context,
                                                           ClientHttpRequestFactory requestFactory) {
        BearerTokenCanRestClient client = new BearerTokenCanRestClient(context.getServiceName(),
                context.getConnectedServer(), context.getBearerToken(), requestFactory);
        client.setMessageConverters(initMessageConverters());
        return client;
    }

    private List<HttpMessageConverter<?>> initMessageConverters() {
        // Arrays.asList gives a fixed-size list, so converters cannot be added to or removed from
        // it later. Plain strings are read and written as UTF-8, not the platform default charset.
        return Arrays.asList(new StringHttpMessageConverter(StandardCharsets.UTF_8),
                new MappingJackson2HttpMessageConverter(new ObjectMapper()),
                new FormHttpMessageConverter());
    }

    /**
     * The method is public, so callers can get a factory with the same timeout and proxy setup
     * without building a client.
     */
    public SimpleClientHttpRequestFactory initRequestFactory() {
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        // The factory writes request bodies straight to the connection instead of copying them
        // into its own buffer. With output streaming off, it sets no chunked or fixed-length mode
        // on the connection.
        requestFactory.setBufferRequestBody(false);
        requestFactory.setOutputStreaming(false);

        // Both limits are in milliseconds, so 30000 means a connect or read waiting longer than 30
        // seconds fails.
        requestFactory.setConnectTimeout(30000);
        requestFactory.setReadTimeout(30000);

        // A proxy is used only when a host is set. A port given without a host is ignored, while a
        // host without a port stops here with an exception telling the user how to fix it.
        if (context.getProxyHost() != null) {
            if (context.getProxyPort() == null) {
                throw new CleverMapsShellException("No proxy port number specified. Check config file or " +
                        "provide the --proxyPort parameter");
            }
            InetSocketAddress address =
                    new InetSocketAddress(context.getProxyHost(), context.getProxyPort().intValue());
            // Only an HTTP-type proxy is created; there is no option for another type.
            Proxy proxy = new Proxy(Proxy.Type.HTTP, address);
            requestFactory.setProxy(proxy);
        }

        return requestFactory;
    }

}
