/*
 * Unchecked exception raised when a step of sending or receiving a large folder fails; it carries
 * only a message.
 */
package com.ralvitia.desktop.domain.dossier_volumineux.exceptions;

/**
 * Erreur d'une étape d'envoi ou de réception d'un dossier volumineux.
 */
public class DossierVolumineuxException extends RuntimeException {

    public DossierVolumineuxException(String message) {
        super(message);
    }
}
