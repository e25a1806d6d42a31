/*
 * Holds a token certificate's holder, issuing authority, expiry and whether it is fit for signing,
 * extracted from an X509Certificate, plus a display label. The compact constructor turns null or
 * padded names into trimmed, possibly empty strings, so the other methods never see null names.
 */
package com.ralvitia.desktop.domain.keystore.pkcs11;

import java.security.cert.X509Certificate;
import java.util.Date;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang3.StringUtils;

public record Pkcs11CertificatPublic(
    String porteur, String autoriteEmettrice, Date expiration, boolean signature) {

  private static final String SEPARATEUR_PORTEUR_AUTORITE = " — ";
  private static final String RDN_NOM_USUEL = "CN";
  private static final String RDN_ORGANISATION = "O";

  /**
   * Position of the nonRepudiation flag in the key-usage array; a certificate with that flag set
   * is marked for signature.
   */
  private static final int INDEX_USAGE_NON_REPUDIATION = 1;

  public Pkcs11CertificatPublic {
    porteur = StringUtils.trimToEmpty(porteur);
    autoriteEmettrice = StringUtils.trimToEmpty(autoriteEmettrice);
  }

  public static Pkcs11CertificatPublic depuis(X509Certificate certificat) {
    var emetteur = certificat.getIssuerX500Principal();
    // The authority is the issuer's O value, or the issuer's CN when O is missing.
    var autorite = valeurRdn(emetteur, RDN_ORGANISATION);
    return new Pkcs11CertificatPublic(
        valeurRdn(certificat.getSubjectX500Principal(), RDN_NOM_USUEL),
        autorite.isEmpty() ? valeurRdn(emetteur, RDN_NOM_USUEL) : autorite,
        certificat.getNotAfter(),
        porteLaNonRepudiation(certificat));
  }

  private static boolean porteLaNonRepudiation(X509Certificate certificat) {
    var usages = certificat.getKeyUsage();
    return usages != null && usages.length > INDEX_USAGE_NON_REPUDIATION && usages[INDEX_USAGE_NON_REPUDIATION];
  }

  /**
   * Returns the first RDN of the given type, compared case-insensitively, or "" when the principal
   * is null, the type is absent or the name fails to parse.
   */
  private static String valeurRdn(X500Principal principal, String type) {
    if (principal == null) {
      return "";
    }
    try {
      return new LdapName(principal.getName(X500Principal.RFC2253)).getRdns().stream()
          .filter(rdn -> rdn.getType().equalsIgnoreCase(type))
          .map(rdn -> String.valueOf(rdn.getValue()))
          .findFirst()
          .orElse("");
    } catch (InvalidNameException e) {
      return "";
    }
  }

  /**
   * For example, holder "Jean" and authority "CA" give "Jean — CA"; a missing authority gives
   * "Jean"; a missing holder gives "" even when an authority is known.
   */
  public String libelle() {
    if (porteur.isEmpty()) {
      return "";
    }
    if (autoriteEmettrice.isEmpty()) {
      return porteur;
    }
    return porteur + SEPARATEUR_PORTEUR_AUTORITE + autoriteEmettrice;
  }
}
