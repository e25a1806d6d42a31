package com.ralvitia.desktop.domain.signature.dtos;

/**
 * Niveau d'une signature.
 */
public enum NiveauSignature {
    /** Signature sans horodatage */
    SIMPLE,
    /** Signature horodatée */
    HORODATEE,
    /** Signature avec données de validation long terme */
    LONG_TERME
}
