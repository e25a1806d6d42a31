package com.ralvitia.desktop.domain.keystore.pkcs11;

import java.util.List;
import java.util.Optional;

import lombok.Builder;

import org.apache.commons.lang3.StringUtils;

/**
 * Informations publiques obtenues sur un lecteur : chaque champ peut être absent selon le token.
 *
 * @param label                 label du token exposé par PKCS#11
 * @param fabricant             fabricant déclaré par le token
 * @param modele                modèle déclaré par le token
 * @param numeroSerie           numéro de série lisible du token
 * @param drapeaux              drapeaux bruts fournis par PKCS#11
 * @param longueurMinimaleCode  longueur minimale déclarée du PIN — `0` si le token ne la déclare pas
 * @param longueurMaximaleCode  longueur maximale déclarée du PIN — `0` si le token ne la déclare pas
 * @param certificatsPublics    certificats du support encore publics à ce stade
 *
 * @see Pkcs11TokenInfoService
 * @see Pkcs11SlotPreLogin
 */
@Builder
public record Pkcs11TokenInfo(String label,
                              String fabricant, String modele,
                              String numeroSerie, long drapeaux,
                              long longueurMinimaleCode, long longueurMaximaleCode,
                              List<Pkcs11CertificatPublic> certificatsPublics) {

    /** La carte exige que son titulaire s'identifie. */
    private static final long CKF_LOGIN_REQUIRED = 0x04L;
    /** Le code se saisit sur le lecteur lui-même. */
    private static final long CKF_PROTECTED_AUTHENTICATION_PATH = 0x0100L;
    /** Le nombre d'essais restants est faible. */
    private static final long CKF_USER_PIN_COUNT_LOW = 0x00010000L;
    /** Encore un échec et le code est bloqué. */
    private static final long CKF_USER_PIN_FINAL_TRY = 0x00020000L;
    /** Le code est bloqué. */
    private static final long CKF_USER_PIN_LOCKED = 0x00040000L;

    /** Caractère nul retiré des champs texte du token. */
    private static final char CARACTERE_DE_REMPLISSAGE = '\u0000';

    /**
     * Une longueur minimale/maximale de PIN à `0` signifie que le token ne l'a pas déclarée ;
     * ce n'est pas une longueur réelle imposée.
     */
    private static final long BORNE_DE_LONGUEUR_NON_DECLAREE = 0L;

    /**
     * Nettoie les champs texte provenant du token et fige la liste des certificats.
     */
    public Pkcs11TokenInfo {
        label = normaliser(label);
        fabricant = normaliser(fabricant);
        modele = normaliser(modele);
        numeroSerie = normaliser(numeroSerie);
        certificatsPublics = certificatsPublics == null ? List.of() : List.copyOf(certificatsPublics);
    }

    private static String normaliser(String champDeTokenInfo) {
        return StringUtils.trimToEmpty(StringUtils.remove(champDeTokenInfo, CARACTERE_DE_REMPLISSAGE));
    }

    /**
     * Certificat à proposer pour signer ce token : le premier certificat de signature, à défaut le premier certificat.
     *
     * @return certificat à présenter
     * @see Pkcs11Support
     */
    public Optional<Pkcs11CertificatPublic> certificatDeSignature() {
        return certificatsPublics.stream()
                .filter(Pkcs11CertificatPublic::signature)
                .findFirst()
                .or(() -> certificatsPublics.stream().findFirst());
    }

    /**
     * Indique qu'un code doit être saisi avant de laisser signer.
     *
     * @return true si une connexion reste requise
     */
    public boolean authentificationRequise() {
        return estPose(CKF_LOGIN_REQUIRED);
    }

    /**
     * Indique que le code est saisi sur le lecteur lui-même.
     *
     * @return true si le code se saisit sur le lecteur
     */
    public boolean codeSaisiSurLeLecteur() {
        return estPose(CKF_PROTECTED_AUTHENTICATION_PATH);
    }

    /**
     * L'avertissement avant blocage.
     *
     * @return true si le nombre d'essais restants est faible
     */
    public boolean nombreEssaisFaible() {
        return estPose(CKF_USER_PIN_COUNT_LOW);
    }

    /**
     * Indique qu'il ne reste qu'un essai avant le blocage du code.
     *
     * @return true si le drapeau de dernier essai est levé
     */
    public boolean dernierEssaiAvantBlocage() {
        return estPose(CKF_USER_PIN_FINAL_TRY);
    }

    /**
     * Indique que le code est bloqué.
     *
     * @return true si le PIN est bloqué
     */
    public boolean codeBloque() {
        return estPose(CKF_USER_PIN_LOCKED);
    }

    /**
     * Indique si le token autorise cette longueur de PIN/code.
     * <p>
     * Une borne non déclarée par le token n'est pas vérifiée.
     *
     * @param longueur la longueur du pin passée.
     * @return true si le token autorise le code
     */
    public boolean longueurDeCodeAcceptable(int longueur) {
        boolean sousLeMinimum = longueurMinimaleCode > BORNE_DE_LONGUEUR_NON_DECLAREE && longueur < longueurMinimaleCode;
        boolean audessusDuMaximum = longueurMaximaleCode > BORNE_DE_LONGUEUR_NON_DECLAREE && longueur > longueurMaximaleCode;
        return !sousLeMinimum && !audessusDuMaximum;
    }

    private boolean estPose(long drapeau) {
        return (drapeaux & drapeau) != 0L;
    }
}
