/*
 * Pairs visible-signature image parameters with their image file, as two public final fields set
 * once in the constructor.
 */
package com.ralvitia.desktop.domain.signature;

import eu.europa.esig.dss.pades.SignatureImageParameters;

import java.io.File;

class SignatureImageResult {

    public final SignatureImageParameters imageParameters;
    public final File img;

    public SignatureImageResult(SignatureImageParameters imageParameters, File img) {
        this.imageParameters = imageParameters;
        this.img = img;
    }
}
