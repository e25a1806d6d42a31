/*
 * Checked exception for a signature that cannot be produced; its message goes back to the caller,
 * so it should be readable by a user.
 */
package com.ralvitia.desktop.domain.signature;

/**
 * Levée quand une signature ne peut pas être produite ; son message est rendu à l'appelant.
 */
public class SignatureException extends Exception {

    public SignatureException(String message) {
        super(message);
    }

    public SignatureException(String message, Throwable cause) {
        super(message, cause);
    }
}
