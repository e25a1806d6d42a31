/*
 * Builds a display record of a certificate's holder, issuer and expiry, then turns it into request
 * parameters. depuis trims the raw values, formats the date and returns null when the holder is
 * blank. toParams always emits the holder, but emits the issuer and expiry only when they are not
 * blank.
 */
package com.ralvitia.desktop.domain.dialog.dtos;

import com.ralvitia.desktop.utilitaire.Util;

import java.util.Collections;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Informations du certificat affiche sur l'IHM desktop :
 * porteur, emetteur et date d'expiration.
 */
public record CertificatAffiche(String porteur, String emetteur, String expiration) {

    /**
     * Parameter names under which toParams sends each field.
     */
    private static final String PARAM_PORTEUR = "certificatPorteur";
    private static final String PARAM_EMETTEUR = "certificatEmetteur";
    private static final String PARAM_EXPIRATION = "certificatExpiration";

    /**
     * @return null si le porteur est vide
     */
    public static CertificatAffiche depuis(String porteur, String emetteur, Date expiration) {
        // A blank or null holder means there is no certificate to show, so callers of depuis must
        // handle a null result.
        if (StringUtils.isBlank(porteur)) {
            return null;
        }
        // Example: ("  CN=x ", null, null) gives porteur "CN=x", emetteur "" and expiration "", so
        // toParams then sends only the holder.
        return new CertificatAffiche(porteur.trim(), StringUtils.trimToEmpty(emetteur),
                expiration == null ? "" : Util.formaterDate(expiration));
    }

    public MultiValueMap<String, String> toParams() {
        // LinkedMultiValueMap keeps insertion order: holder, then issuer, then expiry.
        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        // Put without a check: depuis guarantees a non-blank holder, but the canonical constructor
        // accepts any value.
        params.put(PARAM_PORTEUR, Collections.singletonList(porteur));
        ajouterSiRenseigne(params, PARAM_EMETTEUR, emetteur);
        ajouterSiRenseigne(params, PARAM_EXPIRATION, expiration);
        return params;
    }

    /**
     * Uses put, so a name replaces any earlier value. A null or blank value leaves the name
     * absent, because isNotBlank is false for null.
     */
    private static void ajouterSiRenseigne(MultiValueMap<String, String> params, String nom, String valeur) {
        if (StringUtils.isNotBlank(valeur)) {
            params.put(nom, Collections.singletonList(valeur));
        }
    }
}
