/*
 * Checks against the running application on the inherited port that the health path answers 200,
 * with a body ending in OK, for local Host values, and 403 for any other host.
 */
package com.ralvitia.desktop;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class DesktopApplicationTest extends ContexteDeTest {

    @Test
    void repondSurLaSanteEtRefuseUnHoteQuiNEstPasLocal() throws IOException {
        assertThat(requete("localhost")).startsWith("HTTP/1.1 200").endsWith("OK");
        assertThat(requete("127.0.0.1")).startsWith("HTTP/1.1 200");
        assertThat(requete("evil.example")).startsWith("HTTP/1.1 403");
    }

    /** Requête écrite à la main : un client HTTP ordinaire ne laisse pas choisir l'en-tête Host. */
    private String requete(String hote) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            OutputStream sortie = socket.getOutputStream();
            // Connection: close makes the server end the stream after one response, so
            // readAllBytes returns instead of waiting on a kept-alive socket.
            sortie.write(("GET /monitoring/health HTTP/1.1\r\nHost: " + hote + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            sortie.flush();
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }
}
