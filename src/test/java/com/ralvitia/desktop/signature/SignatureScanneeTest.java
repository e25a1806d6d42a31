/*
 * Tests the "scannee" signature, where the drawn image is stamped at the given position and signed
 * with a certificate made for the signer described in user. The demande builder supplies every
 * piece this type needs. SignatureVoleeTest reuses it with type "volee", and
 * SignatureElectroniqueTest reuses IMAGE.
 */
package com.ralvitia.desktop.signature;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.ralvitia.desktop.ContexteDeTest;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;

class SignatureScanneeTest extends ContexteDeTest {

    /**
     * PNG data URL used as the drawn signature image.
     */
    static final String IMAGE = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAQAAAACCAIAAADwyuo0AAAAD0lEQVR4nGNgYPiPhJA4AF+6B/lJ0O7iAAAAAElFTkSuQmCC";

    /**
     * Copies into a HashMap because Map.of is immutable and the tests remove or add fields. The
     * position is a 120 by 40 box at 50,60 on a 612 by 792 canvas.
     */
    static Map<String, Object> demande(Path fichier, String type) {
        Map<String, Object> demande = new HashMap<>(Map.of(
                "filesToSign", Map.of("path", fichier.toString(), "format", "PAdES", "name", fichier.getFileName().toString()),
                "typeSignature", type, "page", 1, "imageSignature", IMAGE,
                "position", Map.of("x", 50, "y", 60, "w", 120, "h", 40),
                "canevasPosition", Map.of("x", 0, "y", 0, "w", 612, "h", 792),
                "user", Map.of("nomUser", "Martin", "prenomUser", "Claire", "phoneUser", "0600000000")));
        return demande;
    }

    @Test
    void signeAvecLImageDessineeEtUnCertificatJetableDuSignataire() throws Exception {
        ResponseEntity<String> reponse = post("/signature/sign-file", json(demande(pdf("scan.pdf", 1), "scannee")));
        assertThat(reponse.getStatusCode().value()).as(reponse.getBody()).isEqualTo(200);
        Path signe = Path.of(lire(reponse).get("chemin").asText());
        JsonNode existantes = lire(get("/signature/signatures-existantes?path=" + signe));
        // The signer name is built from prenomUser followed by nomUser in capitals, and the width
        // of 120 is kept.
        assertThat(existantes.get(0).get("nom").asText()).isEqualTo("Claire MARTIN");
        assertThat(existantes.get(0).get("position").get("w").asDouble()).isEqualTo(120.0);
    }

    @Test
    void sansNumeroDePageSigneLaDernierePage() throws Exception {
        Map<String, Object> demande = demande(pdf("trois-pages.pdf", 3), "scannee");
        // With page removed and signerDernierePage set, the image goes on the last page, page 3 of
        // 3.
        demande.remove("page");
        demande.put("signerDernierePage", true);
        ResponseEntity<String> reponse = post("/signature/sign-file", json(demande));
        assertThat(reponse.getStatusCode().value()).as(reponse.getBody()).isEqualTo(200);
        JsonNode existantes = lire(get("/signature/signatures-existantes?path=" + lire(reponse).get("chemin").asText()));
        assertThat(existantes.get(0).get("page").asInt()).isEqualTo(3);
    }

    @Test
    void chaquePieceManquanteASonMessage() throws Exception {
        Path fichier = pdf("incomplet.pdf", 1);
        // Each piece is removed from its own fresh request, so every message is checked on its own
        // and not hidden by another missing field.
        Map<String, String> attendus = Map.of("imageSignature", "L'image de la signature est absente",
                "position", "La position de la signature est absente",
                "canevasPosition", "Les dimensions du document affiché sont absentes",
                "user", "Les informations du signataire sont absentes");
        attendus.forEach((piece, message) -> {
            Map<String, Object> demande = demande(fichier, "scannee");
            demande.remove(piece);
            assertThat(post("/signature/sign-file", json(demande)).getBody()).contains(message);
        });
    }
}
