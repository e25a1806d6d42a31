/*
 * Drives /signature/sign-file for electronic signatures made with software certificates. Each test
 * checks the resulting level (SIMPLE, HORODATEE or LONG_TERME) together with the timestamp and
 * validation-data status. Adding a crypto server URL turns on timestamping, authority fetching and
 * signature logging through the fake server. When that server is absent or fails, the level stays
 * SIMPLE. The static demande builder and verrouiller are also used by other tests.
 */
package com.ralvitia.desktop.signature;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.fasterxml.jackson.databind.JsonNode;
import com.ralvitia.desktop.ContexteDeTest;
import com.ralvitia.desktop.FauxServeur.Reponse;
import com.ralvitia.desktop.domain.signature.ListesDeConfianceJob;

import eu.europa.esig.dss.model.x509.CertificateToken;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;

class SignatureElectroniqueTest extends ContexteDeTest {

    @Autowired
    ListesDeConfianceJob listesDeConfiance;

    /**
     * Returns a mutable map so callers can add or remove fields. urlPubliqueServeurCrypto is added
     * only when it is non-null, and that is how a request asks for no crypto server at all.
     */
    static Map<String, Object> demande(Path fichier, String format, String alias, String urlCrypto) {
        Map<String, Object> demande = new HashMap<>();
        demande.put("certificateItem", Map.of("id", alias, "smartCard", false));
        demande.put("filesToSign", Map.of("path", fichier.toString(), "format", format, "name", fichier.getFileName().toString()));
        demande.put("typeSignature", "electronique");
        demande.put("plateforme", "essai");
        if (urlCrypto != null) {
            demande.put("urlPubliqueServeurCrypto", urlCrypto);
        }
        return demande;
    }

    /**
     * Any status other than 200 fails the test with the response body as the message. Otherwise
     * the body is parsed as JSON.
     */
    private JsonNode signer(Map<String, Object> demande) throws Exception {
        ResponseEntity<String> reponse = post("/signature/sign-file", json(demande));
        assertThat(reponse.getStatusCode().value()).as(reponse.getBody()).isEqualTo(200);
        return lire(reponse);
    }

    @Test
    void signeDansChaqueFormatAuNiveauSimpleSansServeurCryptoEtNumeroteLesFichiers() throws Exception {
        Path fichier = pdf("contrat.pdf", 1);
        // PAdES is listed twice so that the second signature of the same PDF gets number 2. XAdES
        // and CAdES outputs keep the full source name, extension included, and end in .xml and
        // .p7s.
        for (String format : List.of("PAdES", "PAdES", "XAdES", "CAdES")) {
            JsonNode signee = signer(demande(fichier, format, "utilisateur", null));
            assertThat(signee.get("niveau").asText()).isEqualTo("SIMPLE");
            assertThat(signee.get("horodatage").asText()).isEqualTo("NON_DEMANDE");
            assertThat(Path.of(signee.get("chemin").asText())).exists().isNotEmptyFile();
        }
        // The source plus four outputs gives five entries, which shows that every signature went
        // to a new file and the source was never overwritten.
        List<String> noms;
        try (var liste = Files.list(fichier.getParent())) {
            noms = liste.map(f -> f.getFileName().toString()).sorted().toList();
        }
        assertThat(noms).hasSize(5).anyMatch(n -> n.matches("contrat - \\d{14} - Signature 1\\.pdf"))
                .anyMatch(n -> n.matches("contrat - \\d{14} - Signature 2\\.pdf"))
                .anyMatch(n -> n.matches("contrat\\.pdf - \\d{14} - Signature 1\\.xml"))
                .anyMatch(n -> n.matches("contrat\\.pdf - \\d{14} - Signature 1\\.p7s"));
    }

    @Test
    void horodateAvecLeServeurCryptoAncreSonAutoriteEtJournalise() throws Exception {
        // The "sans-revocation" certificate with a crypto server gets a timestamp but no
        // validation data. The root authority certificate must be fetched from the fake server.
        JsonNode signee = signer(demande(pdf("horodate.pdf", 1), "PAdES", "sans-revocation", SERVEUR.url() + CRYPTO));
        assertThat(signee.get("niveau").asText()).isEqualTo("HORODATEE");
        assertThat(signee.get("horodatage").asText()).isEqualTo("OBTENU");
        assertThat(signee.get("donneesDeValidation").asText()).isEqualTo("NON_DEMANDE");
        assertThat(SERVEUR.recues("/autorites/ac-racine.crt")).isNotEmpty();
        // Logging happens after the response, so the test waits up to ten seconds for a
        // logSignature request naming the file.
        await().atMost(Duration.ofSeconds(10)).until(() -> SERVEUR.recues(CRYPTO + "/signature/logSignature").stream()
                .anyMatch(r -> r.texte().contains("nomFichier=horodate.pdf")));
    }

    @Test
    void atteintLeLongTermeUneFoisLaListeDeConfianceDuPaysPrete() throws Exception {
        // The first signature only triggers loading of the signer's country list. The same request
        // is then sent again once estPretPour reports ready, and that second signature reaches
        // LONG_TERME.
        Map<String, Object> demande = demande(pdf("long.pdf", 1), "XAdES", "utilisateur", SERVEUR.url() + CRYPTO);
        signer(demande);
        await().atMost(Duration.ofSeconds(30)).until(() -> listesDeConfiance.estPretPour(new CertificateToken(PKI.utilisateur)));
        // Loaded countries are recorded in this file under the user's home folder.
        assertThat(Path.of(System.getProperty("user.home"), ".local-trust-force/listes-de-confiance/pays-connus.txt")).content().contains("FR");
        JsonNode signee = signer(demande);
        assertThat(signee.get("niveau").asText()).isEqualTo("LONG_TERME");
        assertThat(signee.get("donneesDeValidation").asText()).isEqualTo("OBTENU");
    }

    @Test
    void retombeAuNiveauSimpleQuandLHorodateurEchoue() throws Exception {
        // The parameters enable timestamping with SHA256, but the token endpoint answers 500, so
        // the signature must still be produced at level SIMPLE.
        SERVEUR.route("/panne/signature//local-server/signature", r -> Reponse.json(
                "{\"activeHorodatageSignature\":true,\"shaSignature\":\"SHA256\",\"shaHorodatage\":\"SHA256\"}"));
        SERVEUR.route("/panne/signature/tokenRFC3161", r -> Reponse.statut(500));
        JsonNode signee = signer(demande(pdf("panne.pdf", 1), "CAdES", "sans-revocation", SERVEUR.url() + "/panne"));
        assertThat(signee.get("niveau").asText()).isEqualTo("SIMPLE");
        assertThat(signee.get("horodatage").asText()).isEqualTo("NON_OBTENU");
    }

    @Test
    void sansParametresDuServeurLHorodatageEstRapporteNonObtenu() throws Exception {
        // Nothing listens on port 1, so the parameters cannot be fetched. Because a crypto URL was
        // given, the timestamp is reported NON_OBTENU rather than NON_DEMANDE.
        JsonNode signee = signer(demande(pdf("injoignable.pdf", 1), "PAdES", "sans-revocation", "http://localhost:1/crypto"));
        assertThat(signee.get("niveau").asText()).isEqualTo("SIMPLE");
        assertThat(signee.get("horodatage").asText()).isEqualTo("NON_OBTENU");
    }

    @Test
    void dessineLaSignatureOuDemandeeEtRefuseChevauchementEtDocumentVerrouille() throws Exception {
        Path fichier = pdf("visible.pdf", 3);
        Map<String, Object> demande = demande(fichier, "PAdES", "sans-revocation", null);
        // A 150 by 50 box at 100,100 on a 612 by 792 canvas. With signerDernierePage set, it lands
        // on page 3 of 3 even though page is 1, as the check below shows.
        demande.putAll(Map.of("page", 1, "signerDernierePage", true, "imageSignature", SignatureScanneeTest.IMAGE,
                "position", Map.of("x", 100, "y", 100, "w", 150, "h", 50),
                "canevasPosition", Map.of("x", 0, "y", 0, "w", 612, "h", 792)));
        Path signe = Path.of(signer(demande).get("chemin").asText());

        // One signature is listed, named after the certificate holder, on page 3, with its width
        // of 150 unchanged. An unknown path gives an empty list, not an error.
        JsonNode existantes = lire(get("/signature/signatures-existantes?path=" + signe));
        assertThat(existantes).hasSize(1);
        assertThat(existantes.get(0).get("nom").asText()).isEqualTo("Bob TEST");
        assertThat(existantes.get(0).get("page").asInt()).isEqualTo(3);
        assertThat(existantes.get(0).get("position").get("w").asDouble()).isEqualTo(150.0);
        assertThat(lire(get("/signature/signatures-existantes?path=/inconnu.pdf"))).isEmpty();

        // Signing the already signed file again in the same box is refused as an overlap.
        demande.put("filesToSign", Map.of("path", signe.toString(), "format", "PAdES", "name", "visible.pdf"));
        ResponseEntity<String> chevauchement = post("/signature/sign-file", json(demande));
        assertThat(chevauchement.getBody()).contains("chevauche une signature existante");

        // An encrypted PDF that forbids modification is refused with a message about being locked.
        Path verrouille = verrouiller(pdf("verrouille.pdf", 1));
        ResponseEntity<String> refus = post("/signature/sign-file", json(demande(verrouille, "PAdES", "sans-revocation", null)));
        assertThat(refus.getBody()).contains("verrouillé");
    }

    @Test
    void refuseUneRequeteIncompleteOuUnCertificatAbsent() throws Exception {
        Path fichier = pdf("incomplet.pdf", 1);
        // Each required field is removed from a fresh request in turn. An empty format is also
        // rejected as invalid, while an unknown alias fails only when the private key is looked
        // up.
        for (String champ : List.of("filesToSign", "typeSignature")) {
            Map<String, Object> demande = demande(fichier, "PAdES", "utilisateur", null);
            demande.remove(champ);
            assertThat(post("/signature/sign-file", json(demande)).getBody()).contains("Requête de signature invalide");
        }
        assertThat(post("/signature/sign-file", json(demande(fichier, "", "utilisateur", null))).getBody())
                .contains("Requête de signature invalide");
        assertThat(post("/signature/sign-file", json(demande(fichier, "PAdES", "inconnu", null))).getBody())
                .contains("clé privée du certificat choisi est introuvable");
    }

    @Test
    void ditSiUnFichierPeutEtreSigne() throws Exception {
        // can-sign-file answers either signable or a motif naming the first obstacle found.
        assertThat(lire(get("/signature/can-sign-file?path=" + pdf("libre.pdf", 1))).get("signable").asBoolean()).isTrue();
        assertThat(lire(get("/signature/can-sign-file?path=/absent.pdf")).get("motif").asText()).isEqualTo("FICHIER_INTROUVABLE");
        assertThat(lire(get("/signature/can-sign-file?path=" + verrouiller(pdf("ferme.pdf", 1)))).get("motif").asText())
                .isEqualTo("DOCUMENT_VERROUILLE");
        Path lectureSeule = pdf("lecture-seule.pdf", 1);
        // The read-only case is checked only when the folder really became non-writable, since
        // setWritable can return false or have no effect, for instance for a superuser.
        lectureSeule.getParent().toFile().setWritable(false);
        if (!lectureSeule.getParent().toFile().canWrite()) {
            assertThat(lire(get("/signature/can-sign-file?path=" + lectureSeule)).get("motif").asText()).isEqualTo("ECRITURE_IMPOSSIBLE");
        }
    }

    /** Chiffré sans mot de passe d'ouverture, avec des droits qui interdisent toute modification. */
    static Path verrouiller(Path fichier) throws Exception {
        try (var document = Loader.loadPDF(fichier.toFile())) {
            AccessPermission droits = new AccessPermission();
            droits.setCanModify(false);
            droits.setCanModifyAnnotations(false);
            droits.setCanFillInForm(false);
            // With an empty user password the file opens without a password, while the owner
            // password guards the restricted permissions. The key length is 128 bits.
            var protection = new StandardProtectionPolicy("proprietaire", "", droits);
            protection.setEncryptionKeyLength(128);
            document.protect(protection);
            // Overwrites the same file and returns the same path so callers can pass the result
            // straight to a request.
            document.save(fichier.toFile());
        }
        return fichier;
    }
}
