package com.ralvitia.desktop.domain.certificat.diagnostic;

/**
 * Verdict du diagnostic des supports, rendu en recoupant les cartes présentes sur PC/SC avec l'inventaire PKCS#11.
 */
public enum VerdictSupports {

    /** Aucune carte présente, ou au moins un support PKCS#11 trouvé. */
    AUCUNE_ANOMALIE,

    /**
     * Une carte est présente sans aucun support PKCS#11, et des bibliothèques d'une autre architecture que celle de la
     * machine virtuelle ont été trouvées.
     */
    PILOTE_AUTRE_ARCHITECTURE,

    /** Une carte est présente sans aucun support PKCS#11, et aucune bibliothèque n'a été chargée. */
    PILOTE_ABSENT,

    /** Une carte est présente et au moins une bibliothèque est chargée, mais aucun support PKCS#11 n'est trouvé. */
    PILOTE_NE_RECONNAIT_PAS_LA_CARTE
}
