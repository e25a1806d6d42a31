/*
 * Exercises smart-card signing against a SoftHSM2 token. A one-time setup initialises the token
 * and writes the user's private key, the user certificate and the authority certificate into it
 * with pkcs11-tool. The test then looks up the token alias through the PKCS#11 listing service and
 * posts sign-file requests flagged as smart card. Each PIN prompt goes through the dialog endpoint
 * and is answered from REPONSES_DIALOGUE, so the order in which answers are queued decides how
 * each attempt ends.
 */
package com.ralvitia.desktop.signature;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ralvitia.desktop.ContexteDeTest;
import com.ralvitia.desktop.domain.keystore.pkcs11.Pkcs11TokenInfoService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * La carte à puce est un jeton SoftHSM2 (paquets softhsm2 et opensc) où le test met la clé et le certificat
 * de l'utilisateur ; le code porteur est saisi dans la fausse fenêtre de dialogue.
 */
class SignatureCarteTest extends ContexteDeTest {

    private static final String MODULE = "/usr/lib/softhsm/libsofthsm2.so";
    private static final String PIN = "4321";

    @Autowired
    Pkcs11TokenInfoService supports;

    @BeforeAll
    static void preparerLaCarte() throws Exception {
        // Skips every test in the class, rather than failing them, when the SoftHSM2 library is
        // not installed.
        assumeTrue(Files.exists(Path.of(MODULE)), "SoftHSM2 absent");
        Path conf = Path.of(System.getenv("SOFTHSM2_CONF"));
        Path jetons = Files.createDirectories(DOSSIER.resolve("jetons"));
        // SoftHSM2 reads the configuration file named by SOFTHSM2_CONF, so rewriting it here sends
        // the tokens to a folder under DOSSIER.
        Files.writeString(conf, "directories.tokendir = " + jetons + "\nobjectstore.backend = file\n");
        executer("softhsm2-util", "--init-token", "--free", "--label", "Carte Test", "--pin", PIN, "--so-pin", "87654321");
        Path cle = Files.writeString(DOSSIER.resolve("cle.pem"), PKI.clePem());
        Path certificat = Files.write(DOSSIER.resolve("utilisateur.der"), PKI.utilisateur.getEncoded());
        Path autorite = Files.write(DOSSIER.resolve("autorite.der"), PKI.autorite.getEncoded());
        // The private key and the user certificate share id 01, so PKCS#11 pairs them under one
        // alias labelled "Alice 01". The authority certificate gets id 02.
        for (List<String> objet : List.of(List.of(cle.toString(), "privkey", "01"), List.of(certificat.toString(), "cert", "01"),
                List.of(autorite.toString(), "cert", "02"))) {
            executer("pkcs11-tool", "--module", MODULE, "--token-label", "Carte Test", "--login", "--pin", PIN,
                    "--write-object", objet.get(0), "--type", objet.get(1), "--id", objet.get(2), "--label", "Alice " + objet.get(2));
        }
    }

    /**
     * Standard error is merged into the output, and the output is read fully before waitFor so
     * that a full pipe cannot block the process. A non-zero exit code fails the test, with that
     * output as the message.
     */
    private static void executer(String... commande) throws Exception {
        Process processus = new ProcessBuilder(commande).redirectErrorStream(true).start();
        String sortie = new String(processus.getInputStream().readAllBytes());
        assertThat(processus.waitFor()).as(sortie).isZero();
    }

    /**
     * Searches every support for the certificate equal to PKI.utilisateur and returns its alias.
     * It throws NoSuchElementException if the card certificate is not listed.
     */
    private String aliasDeLaCarte() {
        return supports.lireSupports().stream().flatMap(s -> s.certificatsParAlias().entrySet().stream())
                .filter(e -> e.getValue().equals(PKI.utilisateur)).map(Map.Entry::getKey).findFirst().orElseThrow();
    }

    private String signer(String alias) throws Exception {
        Map<String, Object> demande = SignatureElectroniqueTest.demande(pdf("carte.pdf", 1), "PAdES", alias, null);
        // Replaces the certificateItem built by SignatureElectroniqueTest.demande so that the
        // alias is handled as a smart-card key, which makes the server ask for the PIN.
        demande.put("certificateItem", Map.of("id", alias, "smartCard", true));
        return post("/signature/sign-file", json(demande)).getBody();
    }

    @Test
    void demandeLeCodeOublieUnCodeFauxAbandonneSurUneBoiteFermeeEtSigneAvecLeBonCode() throws Exception {
        String alias = aliasDeLaCarte();
        assertThat(alias).matches("SunPKCS11-libsofthsm2-[0-9a-f]{8}#\\d+ - Alice 01");
        // Counts the prompts already recorded so that the later checks only look at prompts raised
        // by this test.
        int dialogues = SERVEUR.recues("/dialog").size();

        // First attempt: the only queued answer is a wrong code.
        REPONSES_DIALOGUE.add("{\"isDenied\":false,\"isDismissed\":false,\"value\":\"0000\"}");
        assertThat(signer(alias)).contains("Code PIN refusé par la carte");
        // Le code faux est oublié : il est redemandé, et la boîte fermée abandonne la signature.
        assertThat(signer(alias)).contains("clé privée du certificat choisi est introuvable");

        // Third attempt: the queued answer is the correct PIN.
        REPONSES_DIALOGUE.add("{\"isDenied\":false,\"isDismissed\":false,\"value\":\"" + PIN + "\"}");
        assertThat(JSON.readTree(signer(alias)).get("niveau").asText()).isEqualTo("SIMPLE");
        // Three prompts in all: the wrong code, the closed box and the right code. The first
        // prompt carries the holder's name form-encoded.
        assertThat(SERVEUR.recues("/dialog")).hasSize(dialogues + 3);
        assertThat(SERVEUR.recues("/dialog").get(dialogues).texte()).contains("certificatPorteur=Alice+TEST");
    }
}
