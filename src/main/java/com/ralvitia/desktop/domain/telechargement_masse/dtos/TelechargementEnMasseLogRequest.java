/*
 * Summary of a bulk download run, posted to /log and passed whole to the signature service; only
 * urlPubliqueServeurCrypto is read here, to derive the TSP URL.
 */
package com.ralvitia.desktop.domain.telechargement_masse.dtos;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class TelechargementEnMasseLogRequest {
    private String plateforme;
    private String onglet;
    private String dateDebut;
    private String dateFin;
    private int tempsTotal;
    private int nombreTotalFichiers;
    private int nombreSucces;
    private int nombreEchecs;
    private String statutGlobal;
    private boolean estRelance;
    private int nombreRelances;
    private String urlPubliqueServeurCrypto;
    private String fichiers;
    private String fonctionnalite;
    
    /**
     * Retourne l'URL du service de signature (TSP) à partir de urlPubliqueServeurCrypto.
     * Si urlPubliqueServeurCrypto est null, retourne null.
     * Si l'URL se termine déjà par "signature" ou "signature/", la retourne telle quelle.
     * Sinon, ajoute "/signature/" à la fin.
     */
    public String getTspUrl() {
        if (urlPubliqueServeurCrypto == null) {
            return null;
        }
        // Both forms are returned untouched, so "srv/signature/" stays "srv/signature/".
        if (urlPubliqueServeurCrypto.endsWith("signature") || urlPubliqueServeurCrypto.endsWith("signature/")) {
            return urlPubliqueServeurCrypto;
        }
        // For example "srv" becomes "srv/signature/"; a trailing slash on the input is kept, so
        // "srv/" gives "srv//signature/".
        return urlPubliqueServeurCrypto + "/signature/";
    }
}
