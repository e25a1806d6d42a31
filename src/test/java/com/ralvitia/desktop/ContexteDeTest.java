/*
 * Base class for integration tests that start the application on a random port against a fake
 * platform server. The static block runs once per JVM, before the Spring context is built. It
 * creates a temporary folder, points user.home into it, builds a test PKI and PKCS#12 store, and
 * registers routes for signing parameters, timestamps, logs, authorities, CRL, trust lists and the
 * dialog window. Dynamic properties then point the application at these routes and at the store.
 * Subclasses call post and get, which return HTTP errors as responses so tests can check status
 * and body.
 */
package com.ralvitia.desktop;

import com.ralvitia.desktop.FauxServeur.Reponse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.client.RestTemplate;

/**
 * Contexte commun des tests : le programme démarré pour de bon, un faux serveur de signature de la plateforme
 * (paramètres, horodatage, journaux, autorités, CRL, listes de confiance) et une fausse fenêtre de dialogue.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ContexteDeTest {

    /**
     * Path prefix under which the fake server exposes the signing routes.
     */
    protected static final String CRYPTO = "/crypto";
    protected static final FauxServeur SERVEUR = new FauxServeur();
    /** Réponses JSON que la fausse fenêtre rend, dans l'ordre ; vide, elle rend une boîte fermée. */
    protected static final Queue<String> REPONSES_DIALOGUE = new ConcurrentLinkedQueue<>();
    protected static final Path DOSSIER;
    protected static final PkiDeTest PKI;
    protected static final Path MAGASIN;

    static {
        try {
            // Every file written by the tests, including the fake home, goes under this single
            // temporary folder.
            DOSSIER = Files.createTempDirectory("desktop-test");
            // Le cache des listes de confiance et les pays connus vivent sous le répertoire de l'utilisateur.
            System.setProperty("user.home", Files.createDirectories(DOSSIER.resolve("home")).toString());
            // The CRL address built into the test certificates points at the fake server's CRL
            // route, so revocation checks are answered locally.
            PKI = new PkiDeTest(SERVEUR.url() + "/crl/ac.crl");
            // The store is written inside the temporary folder; its path and the test password
            // feed keystore.linux.* below.
            MAGASIN = PKI.magasin(DOSSIER);
        } catch (Exception e) {
            // Any setup failure aborts class initialization, which fails every test that extends
            // this class.
            throw new ExceptionInInitializerError(e);
        }
        String signature = CRYPTO + "/signature/";
        // Each route is registered under both "/crypto/signature/" and "/crypto/signature//", so a
        // URL built with a doubled slash still matches.
        for (String base : new String[]{signature, signature + "/"}) {
            // Signing parameters: timestamping turned on, with SHA256 for both the signature and
            // the timestamp.
            SERVEUR.route(base + "local-server/signature", r -> Reponse.json(
                    "{\"activeHorodatageSignature\":true,\"shaSignature\":\"SHA256\",\"shaHorodatage\":\"SHA256\"}"));
            // The log endpoints just answer OK in plain text.
            SERVEUR.route(base + "logSignature", r -> Reponse.ok("OK", "text/plain"));
            SERVEUR.route(base + "logSignatureScanne", r -> Reponse.ok("OK", "text/plain"));
            SERVEUR.route(base + "logTelechargement", r -> Reponse.ok("OK", "text/plain"));
        }
        // The timestamp route signs the request body with the test PKI; unlike the routes above,
        // it is registered only under the single-slash base.
        SERVEUR.route(signature + "tokenRFC3161", r -> new Reponse(200, Map.of("Content-Type", "application/timestamp-reply"), PKI.horodater(r.corps())));
        // The server date is the current time in milliseconds, so the application sees no clock
        // drift.
        SERVEUR.route(signature + "serverDate", r -> Reponse.json(String.valueOf(System.currentTimeMillis())));
        // The root authority certificate is served in its encoded form.
        SERVEUR.route("/autorites/ac-racine.crt", r -> new Reponse(200, Map.of(), PKI.autorite.getEncoded()));
        SERVEUR.route("/crl/ac.crl", r -> new Reponse(200, Map.of("Content-Type", "application/pkix-crl"), PKI.crl()));
        // The list of lists points to the French list on the same server, and both lists trust the
        // test root, so trust-list validation accepts the test certificates.
        SERVEUR.route("/tsl/eu-lotl.xml", r -> Reponse.ok(ListesDeConfianceDeTest.lotl(SERVEUR.url() + "/tsl/FR.xml", PKI.autorite), "application/xml"));
        SERVEUR.route("/tsl/FR.xml", r -> Reponse.ok(ListesDeConfianceDeTest.listeFrancaise(PKI.autorite), "application/xml"));
        SERVEUR.route("/dialog", r -> {
            // poll removes the head of the queue, so each queued answer serves exactly one dialog;
            // tests must enqueue before the call that opens it.
            String reponse = REPONSES_DIALOGUE.poll();
            // An empty queue answers dismissed with reason cancel, which differs from the CLOSE
            // reason the application uses when the window cannot be reached.
            return Reponse.json(reponse != null ? reponse : "{\"isDenied\":false,\"isDismissed\":true,\"dismiss\":\"cancel\"}");
        });
    }

    /**
     * Runs when the context is built, after the static block, so the server URL and the store path
     * are already set.
     */
    @DynamicPropertySource
    static void proprietes(DynamicPropertyRegistry registre) {
        registre.add("keystore.linux.path", MAGASIN::toString);
        registre.add("keystore.linux.password", () -> PkiDeTest.MOT_DE_PASSE);
        registre.add("desktop.dialog.url", () -> SERVEUR.url() + "/dialog");
        registre.add("current.lotl.url", () -> SERVEUR.url() + "/tsl/eu-lotl.xml");
        // Authority certificates are then fetched under /autorites/, which is served by the route
        // registered above.
        registre.add("ralvitia.autorites-certification.chemin", () -> "/autorites/");
    }

    /**
     * One mapper shared by all tests.
     */
    protected static final com.fasterxml.jackson.databind.ObjectMapper JSON = new com.fasterxml.jackson.databind.ObjectMapper();

    /** Un PDF de {@code pages} pages vierges, seul dans un nouveau dossier. */
    protected static Path pdf(String nom, int pages) throws Exception {
        // Each PDF goes in its own new subfolder, so outputs written next to it by different tests
        // cannot collide.
        Path fichier = Files.createTempDirectory(DOSSIER, "docs").resolve(nom);
        try (var document = new org.apache.pdfbox.pdmodel.PDDocument()) {
            for (int i = 0; i < pages; i++) {
                document.addPage(new org.apache.pdfbox.pdmodel.PDPage());
            }
            document.save(fichier.toFile());
        }
        return fichier;
    }

    protected static String json(Object valeur) {
        try {
            // Wraps Jackson's checked exception so that tests can call this inline.
            return JSON.writeValueAsString(valeur);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    protected static com.fasterxml.jackson.databind.JsonNode lire(ResponseEntity<String> reponse) throws Exception {
        return JSON.readTree(reponse.getBody());
    }

    @LocalServerPort
    protected int port;

    /**
     * Plain template with no interceptor or proxy setting, independent of the application's own
     * outbound clients.
     */
    protected final RestTemplate client = new RestTemplate();

    protected String url(String chemin) {
        // The port is injected once the server has started, so this is only valid inside a test
        // method.
        return "http://localhost:" + port + chemin;
    }

    /** POST JSON au programme ; une erreur HTTP revient comme réponse, pas comme exception. */
    protected ResponseEntity<String> post(String chemin, String json) {
        HttpHeaders entetes = new HttpHeaders();
        entetes.setContentType(MediaType.APPLICATION_JSON);
        return echange(() -> client.postForEntity(url(chemin), new HttpEntity<>(json, entetes), String.class));
    }

    protected ResponseEntity<String> get(String chemin) {
        return echange(() -> client.getForEntity(url(chemin), String.class));
    }

    /**
     * Only status-code exceptions are turned into responses, with the body decoded as UTF-8;
     * connection failures still throw.
     */
    private static ResponseEntity<String> echange(java.util.function.Supplier<ResponseEntity<String>> appel) {
        try {
            return appel.get();
        } catch (org.springframework.web.client.HttpStatusCodeException e) {
            return ResponseEntity.status(e.getStatusCode()).body(e.getResponseBodyAsString(StandardCharsets.UTF_8));
        }
    }
}
