/*
 * Stand-in de la fenêtre du poste qui affiche les boîtes de dialogue du programme (saisie du code PIN) :
 * la boîte s'affiche sur la console des stand-ins et la réponse y est tapée ; une réponse vide ferme la
 * boîte. La réponse porte les clés JSON que le programme lit : « isDenied », « isDismissed », « value ».
 */
package com.ralvitia.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class FenetreDialogue {

    private final BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));

    @PostMapping("/dialog")
    public synchronized Map<String, Object> afficher(@RequestParam MultiValueMap<String, String> boite) throws IOException {
        System.out.println("==== " + boite.getFirst("title") + " ====");
        if (boite.containsKey("certificatPorteur")) {
            System.out.println("Porteur    : " + boite.getFirst("certificatPorteur"));
            System.out.println("Émetteur   : " + boite.getFirst("certificatEmetteur"));
            System.out.println("Expiration : " + boite.getFirst("certificatExpiration"));
        }
        System.out.println(boite.getFirst("inputLabel") + " (" + boite.getFirst("input") + ", vide pour fermer) :");
        String saisie = console.readLine();
        Map<String, Object> reponse = new LinkedHashMap<>();
        boolean fermee = saisie == null || saisie.isEmpty();
        reponse.put("isDenied", false);
        reponse.put("isDismissed", fermee);
        if (fermee) {
            reponse.put("dismiss", "cancel");
        } else {
            reponse.put("value", saisie);
        }
        return reponse;
    }
}
