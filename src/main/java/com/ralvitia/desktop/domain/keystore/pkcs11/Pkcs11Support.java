package com.ralvitia.desktop.domain.keystore.pkcs11;

import java.security.cert.X509Certificate;
import java.util.Map;

/**
 * Décrit un support PKCS#11 lu via une bibliothèque.
 * <p>
 * Le nom du provider est composé à partir de la bibliothèque et du slot utilisés.
 *
 * @param familleBibliotheque famille logique de la bibliothèque
 * @param nomProvider nom SunPKCS11 utilisable pour ouvrir ce slot précis
 * @param nomLecteur nom du lecteur fourni par la bibliothèque PKCS#11
 * @param tokenInfo état public du lecteur et de ses certificats
 * @param certificatsParAlias certificats associés aux alias publics du magasin PKCS#11
 */
public record Pkcs11Support(String familleBibliotheque, String nomProvider,
                            String nomLecteur,
                            Pkcs11TokenInfo tokenInfo,
                            Map<String, X509Certificate> certificatsParAlias) {

    /**
     * Le nom à donner à l'utilisateur.
     *
     * @see Pkcs11LibelleToken
     */
    public String libelle() {
        // Computed from the record fields on every call; nothing is cached here, and the choice
        // between label, reader name and family is made in Pkcs11LibelleToken.
        return Pkcs11LibelleToken.resoudre(tokenInfo, nomLecteur, familleBibliotheque);
    }

    /**
     * Le libellé de l'appareil physique derrière cette ligne lue via PKCS#11.
     *
     * @see Pkcs11LibelleToken
     */
    public String libelleSupport() {
        // Same three inputs as libelle(), but the support resolver is asked, so the two names can
        // differ for one line.
        return Pkcs11LibelleToken.resoudreSupport(tokenInfo, nomLecteur, familleBibliotheque);
    }
}
