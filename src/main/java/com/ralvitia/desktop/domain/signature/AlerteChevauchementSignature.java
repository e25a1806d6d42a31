/*
 * Turns a DSS status alert into a thrown ChevauchementSignatureException that carries the status
 * message, so a detected overlap with an existing signature aborts the signing.
 */
package com.ralvitia.desktop.domain.signature;

import eu.europa.esig.dss.alert.AbstractStatusAlert;
import eu.europa.esig.dss.alert.status.Status;

/**
 * Alerte bloquante de la validation DSS : une signature existante chevauche la
 * position demandee.
 */
public class AlerteChevauchementSignature extends AbstractStatusAlert {

    public AlerteChevauchementSignature() {
        super((Status statut) -> {
            throw new ChevauchementSignatureException(statut.getMessage());
        });
    }
}
