/*
 * Builds RestTemplate instances for outbound calls that all share one Apache HttpClient. Each
 * template gets its own timeouts and a header interceptor. Routing is left to the JVM default
 * ProxySelector on every call, so the selector installed at startup applies without rebuilding the
 * client. The class also exposes the proxy chosen for a URL, and a TLS context built on the JVM's
 * default trust store.
 */
package com.ralvitia.desktop.config;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.routing.SystemDefaultRoutePlanner;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Fabrique des clients HTTP des appels sortants (Apache HttpClient 5) : routes choisies par le
 * {@link ProxySelector} par défaut, user agent et authentification au proxy ajoutés à chaque appel.
 */
@Component
public class RestTemplateConfig {

    /**
     * Connection timeout used by every template built here: 10 seconds.
     */
    private static final int DELAI_CONNEXION_MS = 10_000;
    /**
     * Default read timeout of 60 seconds, counted between two reads of the response.
     */
    private static final int DELAI_LECTURE_MS = 60_000;
    /**
     * Les gros fichiers arrivent en flux : seul un silence de cette durée interrompt le téléchargement.
     */
    private static final int DELAI_LECTURE_TELECHARGEMENT_MS = 600_000;

    /**
     * Client partagé : sans sélecteur fixé, le planificateur de routes interroge le sélecteur par défaut
     * à chaque appel.
     */
    private final CloseableHttpClient httpClient = HttpClientBuilder.create()
            .addRequestInterceptorFirst(new ContentLengthHeaderRemover())
            .setRoutePlanner(new SystemDefaultRoutePlanner(null))
            .build();

    /**
     * Template with the default timeouts: 10 s to connect and 60 s per read.
     */
    public RestTemplate getRestTemplate() {
        return getRestTemplate(DELAI_CONNEXION_MS, DELAI_LECTURE_MS);
    }

    /**
     * A new factory and template are built on each call, but they wrap the same client, so
     * connections are pooled across templates while timeouts stay per template.
     */
    public RestTemplate getRestTemplate(int connectTimeoutMs, int readTimeoutMs) {
        // Timeouts are set on the factory, not on the shared client, so different values never
        // leak from one template to another.
        HttpComponentsClientHttpRequestFactory fabrique = new HttpComponentsClientHttpRequestFactory(httpClient);
        fabrique.setConnectTimeout(connectTimeoutMs);
        fabrique.setReadTimeout(readTimeoutMs);
        RestTemplate restTemplate = new RestTemplate(fabrique);
        // The interceptor is attached to this template only, and runs on each of its requests just
        // before sending.
        restTemplate.getInterceptors().add(new RestTemplateHeaderModifierInterceptor());
        return restTemplate;
    }

    /**
     * Client des téléchargements volumineux, lus en flux par l'appelant.
     */
    public RestTemplate getRestTemplateTelechargement() {
        // Same connection timeout, with a read timeout of 600 000 ms: the download only aborts
        // after ten minutes without data.
        return getRestTemplate(DELAI_CONNEXION_MS, DELAI_LECTURE_TELECHARGEMENT_MS);
    }

    /**
     * @return le proxy que le sélecteur par défaut retient pour cette URL, {@link Proxy#NO_PROXY} à défaut
     */
    public Proxy getProxy(String url) {
        ProxySelector selecteur = ProxySelector.getDefault();
        // The default selector can have been set to null; in that case the connection is direct.
        if (selecteur == null) {
            return Proxy.NO_PROXY;
        }
        // The selector may return several proxies in order of preference, and only the first one
        // is used. An empty list falls back to NO_PROXY. URI.create throws
        // IllegalArgumentException on a malformed URL.
        return selecteur.select(URI.create(url)).stream().findFirst().orElse(Proxy.NO_PROXY);
    }

    /**
     * Nouveau contexte TLS sur les autorités de confiance de la JVM.
     */
    public SSLContext createSSLContext() throws GeneralSecurityException {
        TrustManagerFactory confiance = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null key store makes the factory use the JVM's default trust anchors.
        confiance.init((KeyStore) null);
        SSLContext contexte = SSLContext.getInstance("TLS");
        // No key managers are given, so no client certificate is presented; a null random source
        // means the default one is used.
        contexte.init(null, confiance.getTrustManagers(), null);
        return contexte;
    }
}
