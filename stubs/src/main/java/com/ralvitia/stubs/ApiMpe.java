/*
 * Stand-in de l'API REST v2 de la plateforme MPE : jetons, fichiers des enveloppes, enveloppes postulées,
 * enveloppes d'une offre et téléchargement des fichiers. Tout vient du dossier de données « mpe » :
 *   mpe/enveloppes/<id>/           les fichiers de l'enveloppe <id>
 *   mpe/enveloppes/<id>.json       ses faits : type, raisonSociale, numeroDepot, numeroLot, offre
 *   mpe/jetons.properties          jeton et jeton de rafraîchissement en cours (écrits au premier démarrage)
 * Toute requête, sauf le rafraîchissement, doit porter le jeton en cours (« Authorization: Bearer … »).
 */
package com.ralvitia.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
public class ApiMpe {

    private static final String MEDIA = "/api/v2/media-objects/";

    private final Path enveloppes;
    private final Path fichierJetons;
    private final ObjectMapper json = new ObjectMapper();
    private final SecureRandom hasard = new SecureRandom();

    public ApiMpe(@Value("${stubs.donnees}") String donnees) throws IOException {
        Path mpe = Files.createDirectories(Path.of(donnees, "mpe"));
        this.enveloppes = Files.createDirectories(mpe.resolve("enveloppes"));
        this.fichierJetons = mpe.resolve("jetons.properties");
        if (!Files.exists(fichierJetons)) {
            ecrireJetons(nouveauJeton(), nouveauJeton());
        }
    }

    @PostMapping("/api/v2/token/refresh")
    public synchronized Map<String, String> rafraichir(@RequestParam("refresh_token") String jetonDeRafraichissement) throws IOException {
        if (!jetonDeRafraichissement.equals(jetons().getProperty("refresh_token"))) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Jeton de rafraîchissement inconnu");
        }
        String jeton = nouveauJeton();
        String rafraichissement = nouveauJeton();
        ecrireJetons(jeton, rafraichissement);
        System.out.println("[mpe] jeton rafraîchi");
        return Map.of("token", jeton, "refresh_token", rafraichissement);
    }

    @GetMapping("/api/v2/enveloppe-fichiers")
    public Map<String, Object> fichiers(@RequestHeader(value = HttpHeaders.AUTHORIZATION, required = false) String autorisation,
                                        @RequestParam String enveloppe,
                                        @RequestParam(defaultValue = "true") boolean pagination,
                                        @RequestParam(defaultValue = "1") int page,
                                        @RequestParam(defaultValue = "30") int itemsPerPage,
                                        @RequestHeader(value = HttpHeaders.USER_AGENT, required = false) String userAgent) throws IOException {
        verifier(autorisation);
        System.out.println("[mpe] fichiers de l'enveloppe " + enveloppe + ", user-agent=" + userAgent);
        List<Path> tous = fichiersDe(enveloppe);
        List<Path> retenus = pagination
                ? tous.stream().skip((long) Math.max(page - 1, 0) * itemsPerPage).limit(itemsPerPage).toList()
                : tous;
        List<Map<String, Object>> membres = new ArrayList<>();
        for (Path fichier : retenus) {
            String id = identifiant(enveloppe, fichier.getFileName().toString());
            Map<String, Object> membre = new LinkedHashMap<>();
            membre.put("@id", MEDIA + id);
            membre.put("idFichier", MEDIA + id);
            membre.put("typeFichier", "PRI");
            membre.put("tailleFichier", String.valueOf(Files.size(fichier)));
            membre.put("libelle", fichier.getFileName().toString());
            membres.add(membre);
        }
        return Map.of("hydra:totalItems", tous.size(), "hydra:member", membres);
    }

    @GetMapping("/api/v2/enveloppes-postulees")
    public List<Map<String, Object>> enveloppePostulee(@RequestHeader(value = HttpHeaders.AUTHORIZATION, required = false) String autorisation,
                                                       @RequestParam String idEnveloppeElectro) throws IOException {
        verifier(autorisation);
        Path faits = enveloppes.resolve(idEnveloppeElectro + ".json").normalize();
        if (!faits.getParent().equals(enveloppes) || !Files.isRegularFile(faits)) {
            return List.of();
        }
        Map<?, ?> lus = json.readValue(faits.toFile(), Map.class);
        Map<String, Object> postulee = new LinkedHashMap<>();
        for (String cle : List.of("type", "raisonSociale", "numeroDepot", "numeroLot")) {
            postulee.put(cle, lus.get(cle));
        }
        return List.of(postulee);
    }

    @GetMapping("/api/v2/enveloppes")
    public Map<String, Object> enveloppesDeLOffre(@RequestHeader(value = HttpHeaders.AUTHORIZATION, required = false) String autorisation,
                                                  @RequestParam String offreId) throws IOException {
        verifier(autorisation);
        List<Map<String, Object>> membres = new ArrayList<>();
        try (Stream<Path> tous = Files.list(enveloppes)) {
            for (Path faits : tous.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                Map<String, Object> enveloppe = new LinkedHashMap<>(json.readValue(faits.toFile(), Map.class));
                if (offreId.equals(String.valueOf(enveloppe.get("offre")))) {
                    String id = faits.getFileName().toString().replace(".json", "");
                    enveloppe.put("@id", "/api/v2/enveloppes/" + id);
                    membres.add(enveloppe);
                }
            }
        }
        return Map.of("hydra:totalItems", membres.size(), "hydra:member", membres);
    }

    @GetMapping(MEDIA + "{id}/download")
    public ResponseEntity<byte[]> telecharger(@RequestHeader(value = HttpHeaders.AUTHORIZATION, required = false) String autorisation,
                                              @PathVariable String id) throws IOException {
        verifier(autorisation);
        String[] parties = new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8).split("/", 2);
        Path fichier = fichiersDe(parties[0]).stream()
                .filter(f -> f.getFileName().toString().equals(parties[1])).findFirst()
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND));
        String nom = fichier.getFileName().toString();
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + nom + "\"; filename*=utf-8''"
                        + URLEncoder.encode(nom, StandardCharsets.UTF_8).replace("+", "%20"))
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .body(Files.readAllBytes(fichier));
    }

    private List<Path> fichiersDe(String enveloppe) throws IOException {
        Path dossier = enveloppes.resolve(enveloppe).normalize();
        if (!dossier.getParent().equals(enveloppes) || !Files.isDirectory(dossier)) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Enveloppe inconnue : " + enveloppe);
        }
        try (Stream<Path> fichiers = Files.list(dossier)) {
            return fichiers.filter(Files::isRegularFile).sorted().toList();
        }
    }

    private static String identifiant(String enveloppe, String nom) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString((enveloppe + "/" + nom).getBytes(StandardCharsets.UTF_8));
    }

    private void verifier(String autorisation) throws IOException {
        if (autorisation == null || !autorisation.equals("Bearer " + jetons().getProperty("token"))) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Jeton absent ou périmé");
        }
    }

    private Properties jetons() throws IOException {
        Properties jetons = new Properties();
        try (InputStream entree = Files.newInputStream(fichierJetons)) {
            jetons.load(entree);
        }
        return jetons;
    }

    private void ecrireJetons(String jeton, String rafraichissement) throws IOException {
        Properties jetons = new Properties();
        jetons.setProperty("token", jeton);
        jetons.setProperty("refresh_token", rafraichissement);
        try (OutputStream sortie = Files.newOutputStream(fichierJetons)) {
            jetons.store(sortie, "Jetons MPE en cours");
        }
    }

    private String nouveauJeton() {
        byte[] octets = new byte[24];
        hasard.nextBytes(octets);
        return HexFormat.of().formatHex(octets);
    }
}
