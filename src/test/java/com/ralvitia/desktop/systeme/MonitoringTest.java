/*
 * Exercises the monitoring endpoints through the helpers inherited from ContexteDeTest. One test
 * reads the heap figures and checks that they agree with each other. The other records a browser
 * User-Agent and checks that three kinds of outgoing call to SERVEUR carry it: the callback, the
 * PDF download and the deposit.
 */
package com.ralvitia.desktop.systeme;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.ralvitia.desktop.ContexteDeTest;
import com.ralvitia.desktop.FauxServeur.Reponse;

import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MonitoringTest extends ContexteDeTest {

    @Test
    void donneDesChiffresDuTasCoherents() throws Exception {
        // The figures must obey xmx ≥ xms, used = xms − free and maxFree = xmx − used; for
        // example, xms 256, free 56 and xmx 1024 give used 200 and maxFree 824.
        JsonNode memoire = lire(get("/monitoring/memoire"));
        long xms = memoire.get("xms").asLong();
        long utilisee = memoire.get("memoireUtilisee").asLong();
        assertThat(memoire.get("xmx").asLong()).isGreaterThanOrEqualTo(xms);
        assertThat(utilisee).isEqualTo(xms - memoire.get("memoireLibre").asLong());
        assertThat(memoire.get("maxMemoireLibre").asLong()).isEqualTo(memoire.get("xmx").asLong() - utilisee);
    }

    @Test
    void leUserAgentDuNavigateurAccompagneLesAppelsSortantsEtUneValeurInvalideEstIgnoree() throws Exception {
        SERVEUR.route("/agent/rappel", r -> Reponse.ok("OK", "text/plain"));
        // Only this first agent is valid; the two posts that follow, one with CR LF inside and one
        // of 513 characters, must leave it unchanged, which the User-Agent on the callback then
        // shows.
        assertThat(post("/monitoring/navigateur", "{\"user-agent\":\"Essai/1.0 (X11)\"}").getBody()).isEqualTo("OK");
        post("/monitoring/navigateur", json(Map.of("userAgent", "Pirate/1.0\r\nX-Injecte: 1")));
        post("/monitoring/navigateur", json(Map.of("userAgent", "A".repeat(513))));
        post("/signature-en-ligne/callback?callback=" + SERVEUR.url() + "/agent/rappel", "");
        assertThat(SERVEUR.recues("/agent/rappel").get(0).entete("User-Agent")).isEqualTo("Essai/1.0 (X11)");

        byte[] acte = Files.readAllBytes(pdf("agent.pdf", 1));
        SERVEUR.route("/agent/acte.pdf", r -> new Reponse(200, Map.of(), acte));
        SERVEUR.route("/agent/depot", r -> Reponse.ok("OK", "text/plain"));
        // Signing makes the application fetch the PDF from inputUrl and send the result to
        // outputUrl, so both of those requests must also carry the remembered agent.
        post("/signature-en-ligne/sign", json(Map.of("certificateItem", Map.of("id", "sans-revocation", "smartCard", false),
                "url", Map.of("fileName", "agent.pdf", "inputUrl", SERVEUR.url() + "/agent/acte.pdf", "outputUrl", SERVEUR.url() + "/agent/depot"),
                "serveurSignatureUrl", SERVEUR.url() + CRYPTO, "format", "CAdES", "plateforme", "essai")));
        assertThat(SERVEUR.recues("/agent/acte.pdf").get(0).entete("User-Agent")).isEqualTo("Essai/1.0 (X11)");
        assertThat(SERVEUR.recues("/agent/depot").get(0).entete("User-Agent")).isEqualTo("Essai/1.0 (X11)");
    }
}
