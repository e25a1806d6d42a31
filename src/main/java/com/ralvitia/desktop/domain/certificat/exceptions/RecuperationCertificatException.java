/*
 * Checked exception raised when a certificate or a private key cannot be read; the two-argument
 * constructor keeps the underlying cause for logging.
 */
package com.ralvitia.desktop.domain.certificat.exceptions;

/**
 * Levée quand le certificat ou la clé privée ne peuvent pas être lus dans leur magasin.
 */
public class RecuperationCertificatException extends Exception {

    public RecuperationCertificatException(String message) {
        super(message);
    }

    public RecuperationCertificatException(String message, Throwable cause) {
        super(message, cause);
    }
}
