/*
 * Checks the bulk-download and token endpoints against a fake MPE API that is registered once on
 * SERVEUR and answers only requests carrying the Bearer token JETON. The helper corps builds each
 * body from the fake API address and the token, then adds the fields each test needs. The tests
 * cover token refresh, counting files, reading envelopes, paging, writing downloaded files into
 * named folders and refusing bad targets.
 */
package com.ralvitia.desktop.telechargement;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.ralvitia.desktop.ContexteDeTest;
import com.ralvitia.desktop.FauxServeur.Reponse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Le téléchargement en masse et le jeton, contre une fausse API MPE qui exige le jeton porteur.
 */
class TelechargementEnMasseTest extends ContexteDeTest {

    private static final String JETON = "jeton-valide";
    /**
     * The raisonSociale holds an ampersand and a slash, so the expected folder names show which
     * characters get replaced.
     */
    private static final Map<String, Object> ENVELOPPE = Map.of("type", "Offre", "raisonSociale", "Dupont & Fils / SARL",
            "numeroDepot", "D42", "numeroLot", 3);

    @BeforeAll
    static void fausseApiMpe() {
        // Refresh is the only route that skips the Bearer check; it accepts only the exact form
        // body refresh_token=ancien and answers 401 otherwise.
        SERVEUR.route("/mpe/api/v2/token/refresh", r -> r.texte().equals("refresh_token=ancien")
                ? Reponse.json("{\"token\":\"nouveau\",\"refresh_token\":\"suivant\"}") : Reponse.statut(401));
        // Envelope 11 reports 3 files but lists one, envelope 12 reports 2 and lists none, and any
        // other authorised envelope gets 404, so counts must come from hydra:totalItems.
        SERVEUR.route("/mpe/api/v2/enveloppe-fichiers", r -> autorise(r) && r.requete().contains("enveloppe=11")
                ? Reponse.json("{\"hydra:totalItems\":3,\"hydra:member\":[{\"idFichier\":\"/api/v2/media-objects/5\",\"libelle\":\"offre.pdf\"}]}")
                : autorise(r) && r.requete().contains("enveloppe=12") ? Reponse.json("{\"hydra:totalItems\":2,\"hydra:member\":[]}")
                : Reponse.statut(autorise(r) ? 404 : 401));
        SERVEUR.route("/mpe/api/v2/enveloppes-postulees", r -> !autorise(r) ? Reponse.statut(401)
                : Reponse.json(r.requete().contains("idEnveloppeElectro=11") ? "[" + json(ENVELOPPE) + "]" : "[]"));
        SERVEUR.route("/mpe/api/v2/enveloppes", r -> autorise(r) && r.requete().contains("offreId=9")
                ? Reponse.json("{\"hydra:totalItems\":1,\"hydra:member\":[{\"@id\":\"/api/v2/enveloppes/11\",\"numeroDepot\":\"D42\"}]}")
                : Reponse.statut(401));
        // The plain filename and the encoded filename* give different names, and the files are
        // expected under offre finale.pdf, so the encoded form must win.
        SERVEUR.route("/mpe/api/v2/media-objects/5/download", r -> !autorise(r) ? Reponse.statut(401)
                : new Reponse(200, Map.of("Content-Disposition", "attachment; filename=\"offre.pdf\"; filename*=utf-8''offre%20finale.pdf"),
                "contenu".getBytes()));
    }

    private static boolean autorise(com.ralvitia.desktop.FauxServeur.Requete requete) {
        return ("Bearer " + JETON).equals(requete.entete("Authorization"));
    }

    /**
     * Takes key and value arguments in alternation and expects an even count; repeated keys
     * replace the defaults mpeUrl and token.
     */
    private static String corps(Object... paires) {
        Map<String, Object> corps = new HashMap<>(Map.of("mpeUrl", SERVEUR.url() + "/mpe", "token", JETON));
        for (int i = 0; i < paires.length; i += 2) {
            corps.put((String) paires[i], paires[i + 1]);
        }
        return json(corps);
    }

    @Test
    void rafraichitLeJetonSansJetonPorteur() throws Exception {
        // No Bearer token is sent; the refresh token in the JSON body must reach the API as the
        // refresh_token form field.
        var reponse = lire(post("/token/refresh", json(Map.of("mpeUrl", SERVEUR.url() + "/mpe", "refreshToken", "ancien"))));
        assertThat(reponse.get("token").asText()).isEqualTo("nouveau");
        assertThat(reponse.get("refresh_token").asText()).isEqualTo("suivant");
    }

    @Test
    void compteLesFichiersEtUneEnveloppeEnEchecCompteZero() {
        // The totals are 3 for envelope 11, 2 for 12 and 0 for 99, whose 404 must not fail the
        // whole count, giving 5.
        assertThat(post("/telechargement-en-masse/nb-fichiers", corps("enveloppes", new String[]{"11", "99", "12"})).getBody()).isEqualTo("5");
    }

    @Test
    void litLEnveloppeOuDitQuElleNExistePas() throws Exception {
        assertThat(lire(post("/telechargement-en-masse/11/init", corps())).get("numeroDepot").asText()).isEqualTo("D42");
        assertThat(post("/telechargement-en-masse/99/init", corps()).getBody()).contains("Enveloppe non trouvée");
    }

    @Test
    void litLesEnveloppesDeLOffreEtUnePageDeFichiers() throws Exception {
        assertThat(lire(post("/telechargement-en-masse/9/initOffre", corps())).get("hydra:totalItems").asInt()).isEqualTo(1);
        // Page 2 of size 1 must reach the API as page=2&itemsPerPage=1, and the reply keeps the
        // API total of 3.
        var page = lire(post("/telechargement-en-masse/11/process", corps("page", 2, "size", 1)));
        assertThat(page.get("totalItems").asInt()).isEqualTo(3);
        assertThat(page.get("page").asInt()).isEqualTo(2);
        assertThat(page.get("list").get(0).get("libelle").asText()).isEqualTo("offre.pdf");
        assertThat(SERVEUR.recues("/mpe/api/v2/enveloppe-fichiers").stream().anyMatch(r -> r.requete().contains("page=2&itemsPerPage=1")))
                .isTrue();
    }

    @Test
    void ecritLeFichierDansLeDossierDeLEnveloppeSousLeNomDuServeur() throws Exception {
        Path racine = Files.createTempDirectory(DOSSIER, "telechargements");
        String corps = corps("enveloppe", ENVELOPPE, "initialDirectory", racine.toString(),
                "fichier", Map.of("idFichier", "/api/v2/media-objects/5", "libelle", "offre.pdf"));
        // A second download into the same envelope keeps both copies, and the route that also
        // carries offer 9 writes into a separate response folder that nests the envelope folder.
        assertThat(post("/telechargement-en-masse/11/download-fichier", corps).getBody()).isEqualTo("true");
        assertThat(post("/telechargement-en-masse/11/download-fichier", corps).getBody()).isEqualTo("true");
        assertThat(post("/telechargement-en-masse/11/9/download-fichier", corps).getBody()).isEqualTo("true");
        // The name is EL_, the deposit number, Enveloppe_, the type, Lot_, the lot number and then
        // raisonSociale, with the slash turned into an underscore and the spaces and ampersand
        // kept.
        Path enveloppe = racine.resolve("EL_D42_Enveloppe_Offre_Lot_3_Dupont & Fils _ SARL");
        assertThat(enveloppe.resolve("offre finale.pdf")).hasContent("contenu");
        assertThat(enveloppe.resolve("offre finale (1).pdf")).exists();
        assertThat(racine.resolve("EL_D42_Dupont & Fils _ SARL_REPONSE").resolve(enveloppe.getFileName()).resolve("offre finale.pdf")).exists();
    }

    @Test
    void refuseUnDossierAbsentEtUnNomQuiSortDuDossier() throws Exception {
        String absent = corps("enveloppe", ENVELOPPE, "initialDirectory", DOSSIER.resolve("absent").toString(),
                "fichier", Map.of("idFichier", "/api/v2/media-objects/5", "libelle", "offre.pdf"));
        assertThat(post("/telechargement-en-masse/11/download-fichier", absent).getStatusCode().value()).isEqualTo(500);
        String evasion = corps("enveloppe", ENVELOPPE, "initialDirectory", Files.createTempDirectory(DOSSIER, "t").toString(),
                "fichier", Map.of("idFichier", "/api/v2/media-objects/5", "libelle", "../../evasion.pdf"));
        assertThat(post("/telechargement-en-masse/11/download-fichier", evasion).getStatusCode().value()).isEqualTo(500);
        // allMatch also passes when no download was made, so this only checks that any download
        // sent carried the token.
        assertThat(SERVEUR.recues("/mpe/api/v2/media-objects/5/download")).allMatch(r -> autorise(r));
    }

    @Test
    void envoieLeJournalAuServeurDeSignature() {
        post("/telechargement-en-masse/log", json(Map.of("plateforme", "essai", "onglet", "offres", "nombreTotalFichiers", 4,
                "urlPubliqueServeurCrypto", SERVEUR.url() + CRYPTO)));
        // The log reaches the signature server asynchronously, so the test polls for up to ten
        // seconds for a body containing nombreTotalFichiers=4.
        await().atMost(Duration.ofSeconds(10)).until(() -> SERVEUR.recues(CRYPTO + "/signature/logTelechargement").stream()
                .anyMatch(r -> r.texte().contains("nombreTotalFichiers=4")));
    }
}
