/*
 * Stand-in de la plateforme pour la signature en ligne : elle sert un document du dossier de données
 * « documents », reçoit le document signé (POST application/octet-stream, nom dans Content-Disposition)
 * dans « deposes », et répond à l'URL de rappel.
 */
package com.ralvitia.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class PlateformeSignatureEnLigne {

    private final Path documents;
    private final Path deposes;

    public PlateformeSignatureEnLigne(@Value("${stubs.donnees}") String donnees) throws IOException {
        this.documents = Files.createDirectories(Path.of(donnees, "documents"));
        this.deposes = Files.createDirectories(Path.of(donnees, "deposes"));
    }

    @GetMapping("/plateforme/documents/{nom}")
    public ResponseEntity<byte[]> document(@PathVariable String nom) throws IOException {
        Path fichier = documents.resolve(nom).normalize();
        if (!fichier.startsWith(documents) || !Files.isRegularFile(fichier)) {
            return ResponseEntity.notFound().build();
        }
        return ResponseEntity.ok().contentType(MediaType.APPLICATION_OCTET_STREAM).body(Files.readAllBytes(fichier));
    }

    @PostMapping("/plateforme/depot")
    public ResponseEntity<String> deposer(@RequestHeader("Content-Disposition") String disposition,
                                          @RequestHeader(value = "User-Agent", required = false) String userAgent,
                                          InputStream corps) throws IOException {
        String nom = Path.of(disposition.substring(disposition.indexOf("filename=") + 9).replace("\"", "")).getFileName().toString();
        Path fichier = deposes.resolve(nom);
        long taille = Files.copy(corps, fichier, StandardCopyOption.REPLACE_EXISTING);
        System.out.println("[signature en ligne] reçu " + nom + " (" + taille + " octets), user-agent=" + userAgent);
        return ResponseEntity.ok("OK");
    }

    @GetMapping("/plateforme/callback")
    public String rappel() {
        return "OK";
    }
}
