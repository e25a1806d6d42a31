/*
 * Immutable bundle of the inputs for one PAdES signing call, built through its Lombok builder; any
 * field left unset stays null.
 */
package com.ralvitia.desktop.domain.signature.dtos;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.service.tsp.OnlineTSPSource;
import eu.europa.esig.dss.spi.validation.CertificateVerifier;
import eu.europa.esig.dss.token.AbstractKeyStoreTokenConnection;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;

import java.util.Date;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class PadesSignatureRequest {
    private final CertificateVerifier certVerifier;
    private final DSSPrivateKeyEntry privateKeyEntry;
    /**
     * Kept separate from shaHorodatage, so the two digest algorithms can be set independently.
     */
    private final DigestAlgorithm shaSignature;
    private final DigestAlgorithm shaHorodatage;
    /**
     * Null when the builder is given no timestamp source.
     */
    private final OnlineTSPSource tspSource;
    private final Date date;
    private final AbstractKeyStoreTokenConnection signingToken;
    private final SignRequest documentParams;
    private final String appName;
    private final String appVersion;
}
