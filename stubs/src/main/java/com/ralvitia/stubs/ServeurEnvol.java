/*
 * Stand-in du serveur Envol des dossiers volumineux : ping, descripteur d'un dossier, téléchargement des
 * fichiers, réception des fichiers par le protocole tus 1.0.0 (création, HEAD, PATCH ou POST avec
 * X-HTTP-Method-Override), réception du descripteur et journal. Dossier de données « envol » :
 *   envol/dossiers/<session>/      les dossiers à récupérer ; un dossier envoyé y est reconstitué
 *   envol/televersements/<id>      les fichiers reçus par tus
 */
package com.ralvitia.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ServeurEnvol {

    private static final String TUS = "1.0.0";

    private final Path dossiers;
    private final Path televersements;
    private final ObjectMapper json = new ObjectMapper();
    /** Fichiers servis, par identifiant donné dans les descripteurs. */
    private final Map<String, Path> fichiersServis = new ConcurrentHashMap<>();
    /** Envois tus en cours ou finis. */
    private final Map<String, Televersement> envois = new ConcurrentHashMap<>();

    private record Televersement(String session, String nom, long longueur) {
    }

    public ServeurEnvol(@Value("${stubs.donnees}") String donnees) throws IOException {
        Path envol = Files.createDirectories(Path.of(donnees, "envol"));
        this.dossiers = Files.createDirectories(envol.resolve("dossiers"));
        this.televersements = Files.createDirectories(envol.resolve("televersements"));
    }

    @GetMapping("/api/ping")
    public String ping() {
        return "OK";
    }

    /** Descripteur du dossier « envol/dossiers/<session> » : arborescence, empreintes md5 et identifiants. */
    @GetMapping("/api/descripteur/{session}")
    public ResponseEntity<Map<String, Object>> descripteur(@PathVariable String session) throws Exception {
        Path racine = dossiers.resolve(session).normalize();
        if (!racine.getParent().equals(dossiers) || !Files.isDirectory(racine)) {
            return ResponseEntity.notFound().build();
        }
        long[] totaux = new long[2];
        Map<String, Object> repertoire = repertoire(session, racine, racine, totaux);
        Map<String, Object> entete = new LinkedHashMap<>();
        entete.put("nomDossier", session);
        String date = date(new Date(Files.getLastModifiedTime(racine).toMillis()));
        entete.put("dateCreation", date);
        entete.put("dateModification", date);
        entete.put("nombre", totaux[0]);
        entete.put("taille", totaux[1]);
        return ResponseEntity.ok(Map.of("entete", entete, "repertoireRacine", repertoire));
    }

    private Map<String, Object> repertoire(String session, Path racine, Path dossier, long[] totaux) throws Exception {
        List<Map<String, Object>> fichiers = new ArrayList<>();
        List<Map<String, Object>> repertoires = new ArrayList<>();
        List<Path> enfants;
        try (Stream<Path> liste = Files.list(dossier)) {
            enfants = liste.sorted().toList();
        }
        for (Path enfant : enfants) {
            if (Files.isDirectory(enfant)) {
                repertoires.add(repertoire(session, racine, enfant, totaux));
                continue;
            }
            String relatif = racine.relativize(enfant).toString();
            String uuid = UUID.nameUUIDFromBytes((session + "/" + relatif).getBytes(StandardCharsets.UTF_8)).toString();
            fichiersServis.put(uuid, enfant);
            Map<String, Object> fichier = new LinkedHashMap<>();
            fichier.put("nom", enfant.getFileName().toString());
            String parent = racine.relativize(dossier).toString();
            fichier.put("chemin", parent.isEmpty() ? "/" : "/" + parent + "/");
            fichier.put("checksum", md5(enfant));
            fichier.put("uuid", uuid);
            fichiers.add(fichier);
            totaux[0]++;
            totaux[1] += Files.size(enfant);
        }
        Map<String, Object> repertoire = new LinkedHashMap<>();
        repertoire.put("nom", dossier.getFileName().toString());
        repertoire.put("fichiers", fichiers);
        repertoire.put("repertoires", repertoires);
        return repertoire;
    }

    @GetMapping("/api/download/{uuid}")
    public ResponseEntity<byte[]> telecharger(@PathVariable String uuid) throws IOException {
        Path fichier = fichiersServis.get(uuid);
        if (fichier == null || !Files.isRegularFile(fichier)) {
            return ResponseEntity.notFound().build();
        }
        return ResponseEntity.ok().contentType(MediaType.APPLICATION_OCTET_STREAM).body(Files.readAllBytes(fichier));
    }

    /** Création d'un envoi tus : longueur, métadonnées (nom du fichier) et session (en-tête « uuid »). */
    @PostMapping(value = "/api/upload", headers = "!X-HTTP-Method-Override")
    public ResponseEntity<Void> creer(@RequestHeader("Upload-Length") long longueur,
                                      @RequestHeader(value = "Upload-Metadata", required = false) String metadonnees,
                                      @RequestHeader("uuid") String session, HttpServletRequest requete) throws IOException {
        String nom = metadonnee(metadonnees, "filename");
        String id = UUID.randomUUID().toString();
        Files.write(televersements.resolve(id), new byte[0]);
        envois.put(id, new Televersement(session, nom, longueur));
        System.out.println("[envol] envoi " + id + " créé : " + nom + " (" + longueur + " octets), session " + session
                + ", user-agent=" + requete.getHeader("User-Agent"));
        return ResponseEntity.status(HttpStatus.CREATED)
                .header("Location", requete.getRequestURL() + "/" + id)
                .header("Tus-Resumable", TUS).build();
    }

    @RequestMapping(value = "/api/upload/{id}", method = RequestMethod.HEAD)
    public ResponseEntity<Void> position(@PathVariable String id) throws IOException {
        Televersement envoi = envois.get(id);
        if (envoi == null) {
            return ResponseEntity.notFound().build();
        }
        return ResponseEntity.ok().header("Upload-Offset", String.valueOf(Files.size(televersements.resolve(id))))
                .header("Upload-Length", String.valueOf(envoi.longueur()))
                .header("Cache-Control", "no-store").header("Tus-Resumable", TUS).build();
    }

    /** Un morceau de l'envoi, à la position annoncée. */
    @RequestMapping(value = "/api/upload/{id}", method = {RequestMethod.PATCH, RequestMethod.POST})
    public ResponseEntity<Void> ecrire(@PathVariable String id, @RequestHeader("Upload-Offset") long position,
                                       HttpServletRequest requete) throws IOException {
        // Requests to this endpoint are never checked for a Tus-Resumable header or for the
        // application/offset+octet-stream content type, unlike a tus 1.0.0 server, which must
        // answer 412 Precondition Failed to a version it does not support and should answer 415 to
        // another content type.
        Televersement envoi = envois.get(id);
        Path fichier = televersements.resolve(id);
        if (envoi == null) {
            return ResponseEntity.notFound().build();
        }
        if (position != Files.size(fichier)) {
            return ResponseEntity.status(HttpStatus.CONFLICT).build();
        }
        // Nothing here limits the appended body to the announced Upload-Length, so a chunk can
        // push the file past it; the file then never equals the length, and complet treats the
        // upload as missing.
        try (InputStream corps = requete.getInputStream();
             OutputStream sortie = Files.newOutputStream(fichier, StandardOpenOption.APPEND)) {
            corps.transferTo(sortie);
        }
        long recu = Files.size(fichier);
        if (recu == envoi.longueur()) {
            System.out.println("[envol] envoi " + id + " fini : " + envoi.nom() + " (" + recu + " octets)");
        }
        return ResponseEntity.noContent().header("Upload-Offset", String.valueOf(recu)).header("Tus-Resumable", TUS).build();
    }

    /**
     * Descripteur d'un dossier envoyé : chaque fichier doit avoir été reçu en entier dans la session ; le
     * dossier est alors reconstitué sous « envol/dossiers/<session> ».
     */
    @PostMapping("/api/descripteur/{session}")
    public Map<String, String> recevoirDescripteur(@PathVariable String session, @RequestBody Map<String, Object> descripteur) throws IOException {
        Map<Path, String> aPlacer = new LinkedHashMap<>();
        List<String> manquants = new ArrayList<>();
        parcourir(session, (Map<?, ?>) descripteur.get("repertoireRacine"), Path.of(""), aPlacer, manquants, true);
        if (!manquants.isEmpty()) {
            return Map.of("code", "FICHIERS_MANQUANTS", "message", "Fichiers non reçus : " + String.join(", ", manquants));
        }
        Path racine = dossiers.resolve(session).normalize();
        for (Map.Entry<Path, String> fichier : aPlacer.entrySet()) {
            Path cible = racine.resolve(fichier.getKey()).normalize();
            if (!cible.startsWith(racine)) {
                return Map.of("code", "CHEMIN_REFUSE", "message", "Chemin hors du dossier : " + fichier.getKey());
            }
            Files.createDirectories(cible.getParent());
            Files.copy(televersements.resolve(fichier.getValue()), cible, StandardCopyOption.REPLACE_EXISTING);
        }
        Files.writeString(dossiers.resolve(session + ".json"), json.writeValueAsString(descripteur));
        System.out.println("[envol] descripteur de " + session + " reçu : " + aPlacer.size() + " fichier(s)");
        return Map.of("code", "OK", "message", aPlacer.size() + " fichier(s) reçu(s)");
    }

    private void parcourir(String session, Map<?, ?> repertoire, Path chemin, Map<Path, String> aPlacer,
                           List<String> manquants, boolean racine) {
        if (repertoire == null) {
            return;
        }
        Path ici = racine ? chemin : chemin.resolve(String.valueOf(repertoire.get("nom")));
        for (Object element : listeDe(repertoire.get("fichiers"))) {
            Map<?, ?> fichier = (Map<?, ?>) element;
            String id = (String) fichier.get("uuid");
            Televersement envoi = id == null ? null : envois.get(id);
            if (envoi == null || !envoi.session().equals(session) || !complet(id, envoi)) {
                manquants.add(ici.resolve(String.valueOf(fichier.get("nom"))).toString());
            } else {
                aPlacer.put(ici.resolve(String.valueOf(fichier.get("nom"))), id);
            }
        }
        for (Object sousRepertoire : listeDe(repertoire.get("repertoires"))) {
            parcourir(session, (Map<?, ?>) sousRepertoire, ici, aPlacer, manquants, false);
        }
    }

    private boolean complet(String id, Televersement envoi) {
        try {
            return Files.size(televersements.resolve(id)) == envoi.longueur();
        } catch (IOException e) {
            return false;
        }
    }

    private static List<?> listeDe(Object valeur) {
        return valeur instanceof List<?> liste ? liste : List.of();
    }

    @PostMapping("/api/log/{uuid}")
    public Map<String, String> journal(@PathVariable String uuid, HttpServletRequest requete) throws IOException {
        String ligne = new String(requete.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("[envol] journal " + uuid + " : " + ligne + " (user-agent=" + requete.getHeader("User-Agent") + ")");
        return Map.of("code", "OK", "message", "journal reçu");
    }

    private static String metadonnee(String metadonnees, String cle) {
        if (metadonnees != null) {
            for (String paire : metadonnees.split(",")) {
                String[] morceaux = paire.trim().split(" ", 2);
                if (morceaux[0].equals(cle) && morceaux.length == 2) {
                    return new String(Base64.getDecoder().decode(morceaux[1]), StandardCharsets.UTF_8);
                }
            }
        }
        return "sans-nom";
    }

    private static String md5(Path fichier) throws Exception {
        MessageDigest empreinte = MessageDigest.getInstance("MD5");
        try (InputStream entree = Files.newInputStream(fichier)) {
            byte[] tampon = new byte[8192];
            for (int lus; (lus = entree.read(tampon)) > 0; ) {
                empreinte.update(tampon, 0, lus);
            }
        }
        return HexFormat.of().formatHex(empreinte.digest());
    }

    private static String date(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
