/*
 * Adds headers to each outbound request just before it is sent: the browser user agent, once one
 * has been recorded, and a proxy authorization value when one can be obtained. The user agent is a
 * mutable static field shared by every thread and every template.
 */
package com.ralvitia.desktop.config;

import java.io.IOException;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * Ajoute aux appels sortants le user agent du navigateur de l'utilisateur et, si le proxy d'entreprise
 * le demande, l'en-tête {@code Proxy-Authorization}.
 */
public class RestTemplateHeaderModifierInterceptor implements ClientHttpRequestInterceptor {

    /**
     * User agent reçu par {@code /monitoring/navigateur}, commun à tout le processus.
     */
    public static String userAgent;

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        // Until a user agent is recorded, whatever User-Agent header the client sets is left
        // untouched.
        if (userAgent != null) {
            request.getHeaders().set(HttpHeaders.USER_AGENT, userAgent);
        }
        // The value is looked up again on every request rather than cached here, and set replaces
        // any earlier value of the header.
        ProxyAuthorization.fromEnvironment().ifPresent(valeur -> request.getHeaders().set(ProxyAuthorization.HEADER, valeur));
        return execution.execute(request, body);
    }
}
