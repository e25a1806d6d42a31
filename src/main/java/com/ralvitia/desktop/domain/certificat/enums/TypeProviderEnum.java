/*
 * Lists the two cryptographic providers with their provider name, key store type and signature
 * algorithm. PKCS11 carries no fixed algorithm, so its signatureAlgorithm is null and callers must
 * not assume a value there.
 */
package com.ralvitia.desktop.domain.certificat.enums;

import lombok.Getter;

/**
 * Fournisseurs cryptographiques utilisés : BouncyCastle pour les certificats jetables, PKCS#11 pour
 * les cartes à puce.
 */
@Getter
public enum TypeProviderEnum {
    BC("BC", "BC", "SHA256withRSA"),
    PKCS11("SunPKCS11", "PKCS11", null);

    private final String nom;
    private final String type;
    private final String signatureAlgorithm;

    TypeProviderEnum(String nom, String type, String signatureAlgorithm) {
        this.nom = nom;
        this.type = type;
        this.signatureAlgorithm = signatureAlgorithm;
    }
}
