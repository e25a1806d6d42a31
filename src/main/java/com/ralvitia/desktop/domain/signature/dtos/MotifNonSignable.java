package com.ralvitia.desktop.domain.signature.dtos;

/**
 * Reason carried by DocumentSignableResponse when a document is refused for signing.
 */
public enum MotifNonSignable {


    /**
     * Le fichier est introuvable
     */
    FICHIER_INTROUVABLE,

    /**
     * Le fichier ne peut pas être écrit
     */
    ECRITURE_IMPOSSIBLE,

    /**
     * Le document est verrouillé
     */
    DOCUMENT_VERROUILLE

}
