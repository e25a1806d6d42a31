/*
 * Routes the application's outgoing HTTP through a local FauxServeur acting as a proxy, set
 * through the http.proxyHost and http.proxyPort system properties around each test. It checks that
 * the callback call and the DSS data loader both go through it with credentials.
 */
package com.ralvitia.desktop.systeme;

import static org.assertj.core.api.Assertions.assertThat;

import com.ralvitia.desktop.ContexteDeTest;
import com.ralvitia.desktop.FauxServeur;
import com.ralvitia.desktop.FauxServeur.Reponse;
import com.ralvitia.desktop.config.DssConfiguration;
import com.ralvitia.desktop.config.RestTemplateConfig;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Un proxy d'entreprise local qui exige « u:p » (HTTP_PROXY_USER et HTTP_PROXY_PASS des tests) ; les hôtes
 * locaux ne passent pas par lui, les adresses « .exemple.test » si.
 */
class ProxyTest extends ContexteDeTest {

    private static final FauxServeur PROXY = new FauxServeur();

    @BeforeEach
    void proxyDuSysteme() {
        // The proxy answers every path; without the expected Proxy-Authorization it replies 407
        // with a Basic challenge, so a client that waits for the challenge can retry, which is why
        // the DSS check uses anyMatch while the callback check reads the first request.
        PROXY.route("/*", r -> "Basic dTpw".equals(r.entete("Proxy-Authorization"))
                ? Reponse.ok("par le proxy", "text/plain")
                : new Reponse(407, Map.of("Proxy-Authenticate", "Basic realm=\"entreprise\""), new byte[0]));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(PROXY.port()));
    }

    @AfterEach
    void sansProxy() {
        // Clearing both properties keeps other tests in the same JVM off the proxy.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    void lesAppelsSortantsSuiventLeProxyDuSystemeAvecSonAuthentification() {
        assertThat(post("/signature-en-ligne/callback?callback=http://plateforme.exemple.test/rappel", "").getBody()).isEqualTo("true");
        var recue = PROXY.recues("/rappel").get(0);
        assertThat(recue.entete("Proxy-Authorization")).isEqualTo("Basic dTpw");
        // The proxy saw the real target host, so the call went through it and not straight to that
        // host.
        assertThat(recue.entete("Host")).isEqualTo("plateforme.exemple.test");
    }

    @Test
    void lesChargeursDssRecoiventLeMemeProxy() {
        // The loader is built outside the Spring context and must still follow the system proxy
        // settings.
        var chargeur = new DssConfiguration().dataLoader(new RestTemplateConfig());
        byte[] contenu = chargeur.get("http://listes.exemple.test/lotl.xml");
        assertThat(new String(contenu, StandardCharsets.UTF_8)).isEqualTo("par le proxy");
        assertThat(PROXY.recues("/lotl.xml")).anyMatch(r -> "Basic dTpw".equals(r.entete("Proxy-Authorization")));
    }
}
