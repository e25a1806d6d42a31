package com.ralvitia.desktop;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DesktopApplicationTest {

    @LocalServerPort
    int port;

    @Test
    void repondSurLaSanteEtRefuseUnHoteQuiNEstPasLocal() throws IOException {
        assertThat(get("localhost")).startsWith("HTTP/1.1 200").endsWith("OK");
        assertThat(get("127.0.0.1")).startsWith("HTTP/1.1 200");
        assertThat(get("evil.example")).startsWith("HTTP/1.1 403");
    }

    /** Requête écrite à la main : un client HTTP ordinaire ne laisse pas choisir l'en-tête Host. */
    private String get(String hote) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            OutputStream sortie = socket.getOutputStream();
            sortie.write(("GET /monitoring/health HTTP/1.1\r\nHost: " + hote + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            sortie.flush();
            InputStream entree = socket.getInputStream();
            return new String(entree.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }
}
