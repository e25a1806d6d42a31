/*
 * Drives the application's large-folder endpoints against a fake upload service registered once on
 * the shared test server under the ENVOL prefix. It covers descriptor generation, digest,
 * resumable upload, descriptor sending, download with checksum checks and retries, and log
 * forwarding. The static maps are the fake service's state, shared across tests: uploads by id,
 * the session uuid each upload was opened for, file contents to serve, and descriptors to return.
 * Each test builds its session uuid from System.nanoTime so sessions from different tests stay
 * apart, and it polls the progress endpoint because the steps finish asynchronously.
 */
package com.ralvitia.desktop.dossier_volumineux;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.fasterxml.jackson.databind.JsonNode;
import com.ralvitia.desktop.ContexteDeTest;
import com.ralvitia.desktop.FauxServeur.Reponse;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Envoi et récupération de dossiers volumineux contre un faux serveur Envol qui parle tus 1.0.0.
 */
class DossierVolumineuxTest extends ContexteDeTest {

    private static final String ENVOL = "/envol";
    private static final Map<String, ByteArrayOutputStream> ENVOIS = new ConcurrentHashMap<>();
    private static final Map<String, String> SESSIONS_DES_ENVOIS = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> A_TELECHARGER = new ConcurrentHashMap<>();
    /**
     * One counter numbers both upload ids and file uuids, so no number is handed out twice in a
     * run.
     */
    private static final AtomicInteger NUMEROS = new AtomicInteger();

    @BeforeAll
    static void fauxServeurEnvol() {
        SERVEUR.route(ENVOL + "/api/ping", r -> Reponse.ok("OK", "text/plain"));
        // Opening an upload answers 201 with an absolute Location built from the server URL, and
        // remembers which session uuid header the request carried.
        SERVEUR.route(ENVOL + "/api/upload", r -> {
            String id = "envoi" + NUMEROS.incrementAndGet();
            ENVOIS.put(id, new ByteArrayOutputStream());
            SESSIONS_DES_ENVOIS.put(id, r.entete("uuid"));
            return new Reponse(201, Map.of("Location", SERVEUR.url() + ENVOL + "/api/upload/" + id, "Tus-Resumable", "1.0.0"), new byte[0]);
        });
        // Any request other than HEAD appends its body, and Upload-Offset reports the bytes held
        // so far: 30 000 then 20 000 bytes give offsets 30 000 and 50 000, while HEAD only reports
        // the offset. An unknown id makes envoi null, so the route throws and the client gets 500.
        SERVEUR.route(ENVOL + "/api/upload/*", r -> {
            ByteArrayOutputStream envoi = ENVOIS.get(r.chemin().substring(r.chemin().lastIndexOf('/') + 1));
            if (!"HEAD".equals(r.methode())) {
                envoi.write(r.corps());
            }
            return new Reponse(204, Map.of("Upload-Offset", String.valueOf(envoi.size()), "Tus-Resumable", "1.0.0"), new byte[0]);
        });
        // POST acknowledges a sent descriptor; any other method returns the stored one, and for an
        // unknown session Reponse.json receives null, which throws and becomes 500.
        SERVEUR.route(ENVOL + "/api/descripteur/*", r -> "POST".equals(r.methode())
                ? Reponse.json("{\"code\":\"OK\",\"message\":\"reçu\"}")
                : Reponse.json(DESCRIPTEURS.get(r.chemin().substring(r.chemin().lastIndexOf('/') + 1))));
        SERVEUR.route(ENVOL + "/api/download/*", r -> {
            byte[] contenu = A_TELECHARGER.get(r.chemin().substring(r.chemin().lastIndexOf('/') + 1));
            // A missing uuid answers 404, which the retry test uses to make one file fail.
            return contenu == null ? Reponse.statut(404) : new Reponse(200, Map.of(), contenu);
        });
        // Only a log path ending in /refus gets a KO answer.
        SERVEUR.route(ENVOL + "/api/log/*", r -> Reponse.json(r.chemin().endsWith("/refus")
                ? "{\"code\":\"KO\",\"message\":\"journal refusé\"}" : "{\"code\":\"OK\",\"message\":\"noté\"}"));
    }

    /**
     * Descriptors by session; the field is initialised with the class, before the BeforeAll method
     * registers the routes that read it.
     */
    private static final Map<String, String> DESCRIPTEURS = new ConcurrentHashMap<>();

    private String corps(String uuid, Path racine) {
        // The body every large-folder endpoint receives here: session uuid, service URL, local
        // root folder, client IP and folder name.
        return json(Map.of("uuid", uuid, "urlEnvol", SERVEUR.url() + ENVOL, "repertoireRacine", racine.toString(),
                "userIP", "127.0.0.1", "nomDossier", "dossier"));
    }

    private JsonNode progresFini(String uuid) throws Exception {
        // Polls the progress for up to 20 seconds until fini is true, then reads it once more to
        // return the final state.
        await().atMost(Duration.ofSeconds(20)).until(() -> lire(get("/dossier-volumineux/progress?uuid=" + uuid)).path("fini").asBoolean());
        return lire(get("/dossier-volumineux/progress?uuid=" + uuid));
    }

    // L'étape suivante d'une même session démarre en tâche de fond : l'état « fini » de la précédente
    // reste visible jusqu'à son départ, d'où l'attente du message qui clôt l'étape attendue.
    private JsonNode progresFini(String uuid, String messageDeFin) throws Exception {
        await().atMost(Duration.ofSeconds(20)).until(() -> get("/dossier-volumineux/progress?uuid=" + uuid).getBody()
                .contains("\"message\":\"" + messageDeFin + "\""));
        return lire(get("/dossier-volumineux/progress?uuid=" + uuid));
    }

    private static String md5(byte[] contenu) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(contenu));
    }

    @Test
    void repondAuPingDuServeur() {
        assertThat(get("/dossier-volumineux/ping?urlEnvol=" + SERVEUR.url() + ENVOL).getBody()).isEqualTo("true");
    }

    @Test
    void envoieUnDossierEtSonDescripteur() throws Exception {
        // Three files of 2, 4 and 50 000 bytes, nested two levels deep, so the expected size is 50
        // 006.
        Path racine = Files.createTempDirectory(DOSSIER, "envoi");
        Files.createDirectories(racine.resolve("a/b"));
        Files.writeString(racine.resolve("un.txt"), "un");
        Files.writeString(racine.resolve("a/deux.txt"), "deux");
        Files.write(racine.resolve("a/b/trois.bin"), new byte[50_000]);
        // The user agent posted here must later appear on every upload request of the session.
        post("/monitoring/navigateur", "{\"userAgent\":\"Navigateur/7.0\"}");
        String uuid = "envoi-" + System.nanoTime();
        Instant debut = Instant.now().truncatedTo(ChronoUnit.MILLIS);

        assertThat(post("/dossier-volumineux/generate-descripteur", corps(uuid, racine)).getBody()).isEqualTo("OK");
        JsonNode progres = progresFini(uuid);
        assertThat(progres.get("count").asLong()).isEqualTo(3);
        assertThat(progres.get("size").asLong()).isEqualTo(50_006);
        assertThat(progres.get("error").asBoolean()).isFalse();

        post("/dossier-volumineux/digest-dossier", corps(uuid, racine));
        assertThat(progresFini(uuid, "dossier-volumineux-upload.step3.success").get("count").asLong()).isEqualTo(3);

        post("/dossier-volumineux/upload", corps(uuid, racine));
        progres = progresFini(uuid, "dossier-volumineux-upload.step4.success");
        assertThat(progres.get("error").asBoolean()).as(progres.toString()).isFalse();
        assertThat(progres.get("size").asLong()).isGreaterThanOrEqualTo(50_006);
        List<String> envoisDeLaSession = SESSIONS_DES_ENVOIS.entrySet().stream().filter(e -> e.getValue().equals(uuid)).map(Map.Entry::getKey).toList();
        // Each of the three files was opened as its own upload carrying this session's uuid.
        assertThat(envoisDeLaSession).hasSize(3);
        assertThat(SERVEUR.recues(ENVOL + "/api/upload").stream().filter(r -> uuid.equals(r.entete("uuid"))))
                .allMatch(r -> "Navigateur/7.0".equals(r.entete("User-Agent")));

        JsonNode reponse = lire(post("/dossier-volumineux/send-descripteur", corps(uuid, racine)));
        assertThat(reponse.get("code").asText()).isEqualTo("OK");
        String descripteur = SERVEUR.recues(ENVOL + "/api/descripteur/" + uuid).get(0).texte();
        // The sent descriptor must hold the MD5 of «deux» as a checksum and name every upload id
        // of the session.
        assertThat(descripteur).contains(md5("deux".getBytes(StandardCharsets.UTF_8))).contains("\"dateUploadFin\"");
        envoisDeLaSession.forEach(id -> assertThat(descripteur).contains(id));
        // Les dates d'envoi portent « Z » : elles sont écrites en temps universel.
        Matcher finEnvoi = Pattern.compile("\"dateUploadFin\":\"([^\"]+)\"").matcher(descripteur);
        assertThat(finEnvoi.find()).isTrue();
        assertThat(Instant.parse(finEnvoi.group(1))).isBetween(debut, Instant.now());
        // Once the descriptor is sent, the session's progress no longer reports fini.
        assertThat(lire(get("/dossier-volumineux/progress?uuid=" + uuid)).get("fini").asBoolean()).isFalse();
    }

    @Test
    void leDescripteurNommeChaqueFichierDUnDossierTresPeuple() throws Exception {
        Path racine = Files.createTempDirectory(DOSSIER, "peuple");
        for (int i = 0; i < 4000; i++) {
            // Every fourth file goes into d0, d1 or d2 by i % 3 and the rest into the root: f4
            // lands in d1, f8 in d2, f5 in the root.
            Files.writeString(Files.createDirectories(racine.resolve(i % 4 == 0 ? "d" + i % 3 : ".")).resolve("f" + i), "x");
        }
        String uuid = "peuple-" + System.nanoTime();
        post("/dossier-volumineux/generate-descripteur", corps(uuid, racine));
        assertThat(progresFini(uuid).get("count").asLong()).isEqualTo(4000);
        post("/dossier-volumineux/send-descripteur", corps(uuid, racine));
        // Splitting on "nom":"f counts file entries only, since the subfolders are named d0 to d2;
        // 4000 files give 4001 pieces.
        assertThat(SERVEUR.recues(ENVOL + "/api/descripteur/" + uuid).get(0).texte().split("\"nom\":\"f").length - 1).isEqualTo(4000);
    }

    @Test
    void uneSessionInconnueEchoueAvecUnEvenementRouge() throws Exception {
        String uuid = "inconnue-" + System.nanoTime();
        // No descriptor was generated for this uuid, so the digest step has no session and must
        // end in error with a red event.
        post("/dossier-volumineux/digest-dossier", corps(uuid, DOSSIER));
        JsonNode progres = progresFini(uuid);
        assertThat(progres.get("error").asBoolean()).isTrue();
        assertThat(progres.get("errors").toString()).contains("\"status\":\"red\"");
    }

    private String descripteur(String nomSousDossier, Map<String, String> fichiers) throws Exception {
        StringBuilder liste = new StringBuilder();
        for (var fichier : fichiers.entrySet()) {
            // Each file gets a fresh uuid whose content the download route serves, with the MD5 of
            // that content as its checksum.
            String uuid = "f" + NUMEROS.incrementAndGet();
            A_TELECHARGER.put(uuid, fichier.getValue().getBytes(StandardCharsets.UTF_8));
            liste.append(liste.isEmpty() ? "" : ",").append(json(Map.of("nom", fichier.getKey(), "uuid", uuid,
                    "checksum", md5(fichier.getValue().getBytes(StandardCharsets.UTF_8)), "chemin", "/")));
        }
        // The header claims 99 files and a size of 1; every listed file sits in one subfolder of a
        // root named d.
        return "{\"entete\":{\"nomDossier\":\"d\",\"nombre\":99,\"taille\":1},\"repertoireRacine\":{\"nom\":\"d\",\"fichiers\":[],"
                + "\"repertoires\":[{\"nom\":\"" + nomSousDossier + "\",\"fichiers\":[" + liste + "],\"repertoires\":[]}]}}";
    }

    @Test
    void recupereUnDossierEtVerifieChaqueFichier() throws Exception {
        String session = "recup-" + System.nanoTime();
        DESCRIPTEURS.put(session, descripteur("sous", Map.of("a.txt", "alpha", "b.txt", "beta")));
        JsonNode entete = lire(get("/dossier-volumineux/descripteur/" + session + "?urlEnvol=" + SERVEUR.url() + ENVOL));
        // The application reports the two listed files, not the 99 written in the served header.
        assertThat(entete.get("nombre").asLong()).isEqualTo(2);

        Path destination = Files.createTempDirectory(DOSSIER, "recu");
        post("/dossier-volumineux/download", corps(session, destination));
        JsonNode progres = progresFini(session);
        assertThat(progres.get("error").asBoolean()).as(progres.toString()).isFalse();
        // Files land under the destination by subfolder name only; the root name d does not appear
        // in the path.
        assertThat(destination.resolve("sous/a.txt")).hasContent("alpha");
        assertThat(destination.resolve("sous/b.txt")).hasContent("beta");
    }

    @Test
    void lesFichiersDUnMemeNouveauSousDossierLeCreentSansSeGener() throws Exception {
        Map<String, String> fichiers = new HashMap<>();
        for (int i = 0; i < 24; i++) {
            fichiers.put("g" + i + ".txt", "contenu " + i);
        }
        // Five rounds of 24 files, all created in a subfolder that is missing at the start; each
        // round must finish without error.
        for (int essai = 0; essai < 5; essai++) {
            String session = "course-" + System.nanoTime();
            DESCRIPTEURS.put(session, descripteur("nouveau", fichiers));
            get("/dossier-volumineux/descripteur/" + session + "?urlEnvol=" + SERVEUR.url() + ENVOL);
            Path destination = Files.createTempDirectory(DOSSIER, "recu");
            post("/dossier-volumineux/download", corps(session, destination));
            JsonNode progres = progresFini(session);
            assertThat(progres.get("error").asBoolean()).as(progres.toString()).isFalse();
            assertThat(progres.get("count").asLong()).isEqualTo(24);
        }
    }

    @Test
    void uneEmpreinteFausseOuUnCheminHorsDestinationFinitEnRouge() throws Exception {
        String session = "fausse-" + System.nanoTime();
        String descripteur = descripteur("sous", Map.of("c.txt", "gamma"));
        // The checksum of «gamma» is swapped for the MD5 of one zero byte, so the downloaded
        // content no longer matches it.
        DESCRIPTEURS.put(session, descripteur.replace(md5("gamma".getBytes(StandardCharsets.UTF_8)), md5(new byte[1])));
        get("/dossier-volumineux/descripteur/" + session + "?urlEnvol=" + SERVEUR.url() + ENVOL);
        post("/dossier-volumineux/download", corps(session, Files.createTempDirectory(DOSSIER, "recu")));
        assertThat(progresFini(session).get("errors").toString()).contains("file-checksum-error");

        String evasion = "evasion-" + System.nanoTime();
        // A subfolder named ../.. climbs out of the destination; the run must end in error and
        // write no d.txt above it.
        DESCRIPTEURS.put(evasion, descripteur("../..", Map.of("d.txt", "delta")));
        get("/dossier-volumineux/descripteur/" + evasion + "?urlEnvol=" + SERVEUR.url() + ENVOL);
        Path destination = Files.createTempDirectory(DOSSIER, "recu");
        post("/dossier-volumineux/download", corps(evasion, destination.resolve("x")));
        assertThat(progresFini(evasion).get("error").asBoolean()).isTrue();
        assertThat(destination.getParent().getParent().resolve("d.txt")).doesNotExist();
    }

    @Test
    void uneNouvelleRecuperationReprendLesSeulsFichiersEnEchec() throws Exception {
        String session = "reprise-" + System.nanoTime();
        String descripteur = descripteur("sous", Map.of("e.txt", "epsilon", "f.txt", "phi"));
        DESCRIPTEURS.put(session, descripteur);
        // Map.of gives no fixed order, so the uuid of «phi» is found by its content and by being
        // named in this descriptor.
        String manquant = A_TELECHARGER.entrySet().stream().filter(e -> new String(e.getValue()).equals("phi")
                && descripteur.contains(e.getKey())).map(Map.Entry::getKey).findFirst().orElseThrow();
        // Removing the content makes that file's download answer 404 on the first run.
        byte[] contenu = A_TELECHARGER.remove(manquant);
        get("/dossier-volumineux/descripteur/" + session + "?urlEnvol=" + SERVEUR.url() + ENVOL);
        Path destination = Files.createTempDirectory(DOSSIER, "recu");
        post("/dossier-volumineux/download", corps(session, destination));
        assertThat(progresFini(session).get("errors").toString()).contains("file-download-error");

        A_TELECHARGER.put(manquant, contenu);
        // Download requests so far, so the second run can be shown to fetch exactly one file.
        int telechargements = SERVEUR.recues(ENVOL + "/api/download/").size();
        post("/dossier-volumineux/download", corps(session, destination));
        JsonNode progres = progresFini(session, "dossier-volumineux-download.step3.success");
        assertThat(progres.get("error").asBoolean()).isFalse();
        assertThat(progres.get("count").asLong()).isEqualTo(1);
        assertThat(SERVEUR.recues(ENVOL + "/api/download/")).hasSize(telechargements + 1);
        assertThat(destination.resolve("sous/f.txt")).hasContent("phi");
    }

    @Test
    void envoieUneLigneDeJournalEtRefuseUneReponseQuiNEstPasOk() {
        String ligne = json(Map.of("uuid", "s1", "urlEnvol", SERVEUR.url() + ENVOL, "text", "bonjour", "userIP", "10.0.0.1"));
        assertThat(post("/dossier-volumineux/log", ligne).getBody()).contains("\"code\":\"OK\"");
        // The text reaches the service as a line ending in IP, session and text joined by commas.
        assertThat(SERVEUR.recues(ENVOL + "/api/log/s1").get(0).texte()).endsWith("10.0.0.1,s1,bonjour");
        String refus = json(Map.of("uuid", "refus", "urlEnvol", SERVEUR.url() + ENVOL, "text", "x", "userIP", "10.0.0.1"));
        // The KO answer from the refus path turns into a 500 from the application.
        assertThat(post("/dossier-volumineux/log", refus).getStatusCode().value()).isEqualTo(500);
    }
}
