/*
 * Picks a display label for a token. resoudre prefers the signing certificate's label and
 * otherwise falls back to resoudreSupport, which tries the token label, model with serial suffix,
 * reader name, then library family. A null tokenInfo is replaced by an empty built one. Blank
 * candidates are skipped and "" is returned when none remains.
 */
package com.ralvitia.desktop.domain.keystore.pkcs11;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public final class Pkcs11LibelleToken {

  private static final int LONGUEUR_SUFFIXE_NUMERO_SERIE = 4;
  private static final String PREFIXE_NUMERO_SERIE = " (n° ";
  private static final String SUFFIXE_NUMERO_SERIE = ")";

  private Pkcs11LibelleToken() {}

  public static String resoudre(
      Pkcs11TokenInfo tokenInfo, String nomLecteur, String familleBibliotheque) {
    var token = token(tokenInfo);
    var signature =
        token.certificatDeSignature()
            .map(Pkcs11CertificatPublic::libelle)
            .orElse(StringUtils.EMPTY);
    return premiereSourceRenseignee(signature, resoudreSupport(token, nomLecteur, familleBibliotheque));
  }

  public static String resoudreSupport(
      Pkcs11TokenInfo tokenInfo, String nomLecteur, String familleBibliotheque) {
    var token = token(tokenInfo);
    return premiereSourceRenseignee(
        token.label(),
        libelleDuSupport(token),
        StringUtils.trimToEmpty(nomLecteur),
        StringUtils.trimToEmpty(familleBibliotheque));
  }

  private static Pkcs11TokenInfo token(Pkcs11TokenInfo tokenInfo) {
    return tokenInfo != null ? tokenInfo : Pkcs11TokenInfo.builder().build();
  }

  private static String libelleDuSupport(Pkcs11TokenInfo token) {
    if (token.modele().isEmpty()) {
      return StringUtils.EMPTY;
    }
    if (token.numeroSerie().isEmpty()) {
      return token.modele();
    }
    // For example, model "Key" and serial "ABC12345" give "Key (n° 2345)"; a serial shorter than 4
    // characters is used whole.
    var finNumeroSerie = StringUtils.right(token.numeroSerie(), LONGUEUR_SUFFIXE_NUMERO_SERIE);
    return token.modele()
        + PREFIXE_NUMERO_SERIE
        + finNumeroSerie
        + SUFFIXE_NUMERO_SERIE;
  }

  private static String premiereSourceRenseignee(String... sources) {
    return Arrays.stream(sources).filter(StringUtils::isNotBlank).findFirst().orElse(StringUtils.EMPTY);
  }
}
