/*
 * Pairs a certificate object's label with its DER bytes.
 */
package com.ralvitia.desktop.domain.keystore.pkcs11;

public record Pkcs11ObjetCertificat(String label, byte[] valeurDer) {}
