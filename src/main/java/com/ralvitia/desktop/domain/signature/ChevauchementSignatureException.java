/*
 * DSS alert exception raised when the requested signature position overlaps an existing signature.
 */
package com.ralvitia.desktop.domain.signature;

import eu.europa.esig.dss.alert.exception.AlertException;

/**
 * Levee quand la position demandee chevauche une signature existante.
 */
public class ChevauchementSignatureException extends AlertException {
    public ChevauchementSignatureException(String message) {
        super(message);
    }
}
