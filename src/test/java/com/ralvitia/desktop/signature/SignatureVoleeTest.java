/*
 * Tests the "volee" flow, where the crypto server does the signing. init-request uploads the PDF
 * as a base64 data URL along with the user details and gets back a request id. send-code and
 * accept-politique are then called with that id. Finally, sign-file with signRequestId and code
 * downloads the server-signed PDF and writes it locally. The fake routes act as the server and
 * return the PDF only for the expected code and id.
 */
package com.ralvitia.desktop.signature;

import static org.assertj.core.api.Assertions.assertThat;

import com.ralvitia.desktop.ContexteDeTest;
import com.ralvitia.desktop.FauxServeur.Reponse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;

class SignatureVoleeTest extends ContexteDeTest {

    /**
     * Arbitrary bytes, compared byte for byte with the file written after signing.
     */
    private static final byte[] PDF_SIGNE_PAR_LE_SERVEUR = "%PDF-1.7 signé par le serveur".getBytes(StandardCharsets.UTF_8);

    @Test
    void deposeEnvoieLeCodeAccepteLaPolitiqueEtEcritLePdfSigneParLeServeur() throws Exception {
        AtomicReference<String> depose = new AtomicReference<>();
        String base = CRYPTO + "/signature/";
        // Keeps the body of the upload for the checks that follow, and answers with request id 7.
        SERVEUR.route(base + "signature-document", r -> {
            depose.set(r.texte());
            return Reponse.json("7");
        });
        SERVEUR.route(base + "signature-code/7", r -> Reponse.json("7"));
        // The policy answer reflects whether the forwarded body had checked set to true.
        SERVEUR.route(base + "politique-signature/7", r -> Reponse.json(String.valueOf(r.texte().contains("\"checked\":true"))));
        // Only a request containing both code=123456 and id=+7 gets the PDF. Every other request
        // gets 403.
        SERVEUR.route(base + "sign-with-code", r -> r.requete().contains("code=123456") && r.requete().contains("id=+7")
                ? new Reponse(200, Map.of("Content-Type", "application/pdf"), PDF_SIGNE_PAR_LE_SERVEUR) : Reponse.statut(403));
        Path fichier = pdf("volee.pdf", 1);
        Map<String, Object> demande = SignatureScanneeTest.demande(fichier, "volee");
        demande.put("urlPubliqueServeurCrypto", SERVEUR.url() + CRYPTO);

        assertThat(post("/signature/sign-volee/init-request", json(demande)).getBody()).isEqualTo("7");
        assertThat(depose.get()).contains("data:application/pdf;base64,").contains("\"nomUser\":\"Martin\"");
        assertThat(post("/signature/sign-volee/7/send-code", json(demande)).getBody()).isEqualTo("7");
        assertThat(post("/signature/sign-volee/7/accept-politique",
                json(Map.of("checked", true, "urlPubliqueServeurCrypto", SERVEUR.url() + CRYPTO))).getBody()).isEqualTo("true");

        // With a wrong code the fake server answers 403, which sign-file reports as status 500.
        demande.putAll(Map.of("signRequestId", 7, "code", "000000"));
        assertThat(post("/signature/sign-file", json(demande)).getStatusCode().value()).isEqualTo(500);
        demande.put("code", "123456");
        ResponseEntity<String> reponse = post("/signature/sign-file", json(demande));
        assertThat(Files.readAllBytes(Path.of(lire(reponse).get("chemin").asText()))).isEqualTo(PDF_SIGNE_PAR_LE_SERVEUR);
    }

    @Test
    void refuseDEnvoyerUnFichierQuiNEstPasUnPdf() throws Exception {
        // Writes a text file next to a generated PDF so that it sits in the test folder.
        // init-request must refuse it as an invalid request.
        Path texte = Files.writeString(pdf("faux.pdf", 1).resolveSibling("note.txt"), "pas un pdf");
        Map<String, Object> demande = SignatureScanneeTest.demande(texte, "volee");
        demande.put("urlPubliqueServeurCrypto", SERVEUR.url() + CRYPTO);
        assertThat(post("/signature/sign-volee/init-request", json(demande)).getBody()).contains("Requête de signature invalide");
    }
}
