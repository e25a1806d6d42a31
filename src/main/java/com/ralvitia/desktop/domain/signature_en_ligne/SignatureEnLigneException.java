/*
 * Checked exception for online signing, built on ExecutionException, carrying a message and
 * optionally the underlying cause.
 */
package com.ralvitia.desktop.domain.signature_en_ligne;

import java.util.concurrent.ExecutionException;

public class SignatureEnLigneException extends ExecutionException {

    public SignatureEnLigneException(String message) {
        super(message);
    }

    public SignatureEnLigneException(String message, Throwable cause) {
        super(message, cause);
    }

}
