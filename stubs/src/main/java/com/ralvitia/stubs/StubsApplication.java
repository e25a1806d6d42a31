/*
 * Stand-ins des hôtes que ce poste n'a pas : serveur de signature de la plateforme, API MPE, serveur
 * Envol, fenêtre de dialogue du poste et listes de confiance européennes. Une application, un port,
 * un dossier de données.
 */
package com.ralvitia.stubs;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class StubsApplication {

    public static void main(String[] args) {
        Security.addProvider(new BouncyCastleProvider());
        SpringApplication.run(StubsApplication.class, args);
    }
}
