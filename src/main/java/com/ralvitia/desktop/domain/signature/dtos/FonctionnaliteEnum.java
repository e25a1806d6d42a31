/*
 * Each constant carries a fixed string code, its own name in lower case, which getCode returns.
 */
package com.ralvitia.desktop.domain.signature.dtos;

public enum FonctionnaliteEnum {

    SIGNATURE_ELECTRONIQUE("signature_electronique"),
    SIGNATURE_A_LA_VOLEE("signature_a_la_volee"),
    SIGNATURE_EN_LIGNE("signature_en_ligne"),
    SIGNATURE_SCANNEE("signature_scannee");

    private final String code;

    FonctionnaliteEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
