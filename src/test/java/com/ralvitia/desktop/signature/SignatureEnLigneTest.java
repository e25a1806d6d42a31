/*
 * Tests online signing, in which the endpoint downloads a document from inputUrl, signs it in
 * PAdES with a timestamp from the crypto server, uploads the result to outputUrl and returns the
 * generated name. It also checks the callback probe and the messages shown when a download fails.
 */
package com.ralvitia.desktop.signature;

import static org.assertj.core.api.Assertions.assertThat;

import com.ralvitia.desktop.ContexteDeTest;
import com.ralvitia.desktop.FauxServeur.Reponse;

import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SignatureEnLigneTest extends ContexteDeTest {

    /**
     * Only the input URL varies between tests; the output always goes to /plateforme/depot with
     * timestamping on.
     */
    private static String demande(String entree) {
        return json(Map.of("certificateItem", Map.of("id", "sans-revocation", "smartCard", false),
                "url", Map.of("fileName", "acte.pdf", "inputUrl", entree, "outputUrl", SERVEUR.url() + "/plateforme/depot"),
                "serveurSignatureUrl", SERVEUR.url() + CRYPTO, "format", "PAdES", "plateforme", "essai", "horodatage", true));
    }

    @Test
    void repondAuRappelQuandLUrlRepond() {
        SERVEUR.route("/plateforme/rappel", r -> Reponse.ok("OK", "text/plain"));
        // The callback endpoint answers "true" when the given URL responds.
        assertThat(post("/signature-en-ligne/callback?callback=" + SERVEUR.url() + "/plateforme/rappel", "").getBody()).isEqualTo("true");
    }

    @Test
    void telechargeSigneHorodateEtDeposeLeDocument() throws Exception {
        byte[] acte = Files.readAllBytes(pdf("acte.pdf", 1));
        SERVEUR.route("/plateforme/documents/acte.pdf", r -> new Reponse(200, Map.of("Content-Type", "application/pdf"), acte));
        SERVEUR.route("/plateforme/depot", r -> Reponse.ok("OK", "text/plain"));
        String nom = post("/signature-en-ligne/sign", demande(SERVEUR.url() + "/plateforme/documents/acte.pdf")).getBody();
        // Unlike local signing, the online name carries no signature number.
        assertThat(nom).matches("acte - \\d{14} - Signature\\.pdf");
        var depot = SERVEUR.recues("/plateforme/depot").get(0);
        assertThat(depot.entete("Content-Disposition")).isEqualTo("attachment; filename=" + nom);
        // The uploaded PDF uses the CAdES detached subfilter, and the token request shows that a
        // timestamp was asked for.
        assertThat(depot.texte()).startsWith("%PDF").contains("/ETSI.CAdES.detached");
        assertThat(SERVEUR.recues(CRYPTO + "/signature/tokenRFC3161")).isNotEmpty();
    }

    @Test
    void unTelechargementRefuseOuImpossibleASonMessage() {
        // An unrouted path makes the fake server answer 404, which appears in the message. Port 1
        // refuses the connection, which gives the download-failure message instead.
        assertThat(post("/signature-en-ligne/sign", demande(SERVEUR.url() + "/plateforme/documents/absent.pdf")).getBody())
                .contains("refusé (code 404)");
        assertThat(post("/signature-en-ligne/sign", demande("http://localhost:1/acte.pdf")).getBody())
                .contains("n'a pas pu être téléchargé");
    }
}
