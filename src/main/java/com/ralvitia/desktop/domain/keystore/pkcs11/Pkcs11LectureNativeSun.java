/*
 * Lists the slots of a PKCS#11 library that have a token present, through the JDK's internal
 * wrapper and without logging in. It loads the module, reads slot and token info, then opens a
 * serial session per slot to find certificate objects and read their label and DER value. Failures
 * are logged and degrade where they occur: a library or slot-info error empties the whole result,
 * a session error empties one slot's certificates, and an attribute error drops one certificate.
 */
package com.ralvitia.desktop.domain.keystore.pkcs11;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;

@Component
@Slf4j
public class Pkcs11LectureNativeSun implements Pkcs11LectureNative {

  private static final String LISTE_DES_FONCTIONS = "C_GetFunctionList";
  private static final boolean TOKEN_PRESENT = true;
  /**
   * Passing false lets getInstance call C_Initialize on the module.
   */
  private static final boolean OMETTRE_C_INITIALIZE = false;
  /**
   * Marks that no session was opened, so fermerSession skips the close when C_OpenSession failed.
   */
  private static final long SESSION_NON_OUVERTE = 0L;
  /**
   * Only the first 32 certificate handles per slot are fetched, in a single C_FindObjects call.
   */
  private static final long NOMBRE_MAXIMAL_DE_CERTIFICATS = 32L;
  private static final char CARACTERE_DE_REMPLISSAGE = '\0';

  @Override
  public List<Pkcs11SlotPreLogin> lireSlots(File bibliotheque) {
    try {
      var pkcs11 =
          PKCS11.getInstance(
              bibliotheque.getAbsolutePath(), LISTE_DES_FONCTIONS, null, OMETTRE_C_INITIALIZE);
      List<Pkcs11SlotPreLogin> slots = new ArrayList<>();
      for (var slot : pkcs11.C_GetSlotList(TOKEN_PRESENT)) {
        slots.add(lireSlot(pkcs11, slot));
      }
      return slots;
    } catch (Exception | UnsatisfiedLinkError e) {
      log.warn("[PKCS11] {} non interrogeable : {}", bibliotheque.getAbsolutePath(), cause(e));
      return List.of();
    }
  }

  /**
   * An exception here reaches lireSlots, which then discards every slot of the library.
   */
  private Pkcs11SlotPreLogin lireSlot(PKCS11 pkcs11, long slot) throws Exception {
    var slotInfo = pkcs11.C_GetSlotInfo(slot);
    var tokenInfo = pkcs11.C_GetTokenInfo(slot);
    return Pkcs11SlotPreLogin.builder()
        .identifiantSlot(slot)
        .descriptionSlot(texte(slotInfo.slotDescription))
        .label(texte(tokenInfo.label))
        .fabricant(texte(tokenInfo.manufacturerID))
        .modele(texte(tokenInfo.model))
        .numeroSerie(texte(tokenInfo.serialNumber))
        .drapeaux(tokenInfo.flags)
        .longueurMinimaleCode(tokenInfo.ulMinPinLen)
        .longueurMaximaleCode(tokenInfo.ulMaxPinLen)
        .certificats(certificatsPublics(pkcs11, slot))
        .build();
  }

  private List<Pkcs11ObjetCertificat> certificatsPublics(PKCS11 pkcs11, long slot) {
    long session = SESSION_NON_OUVERTE;
    try {
      // The serial-only flag opens a read-only session, and with no login only objects readable
      // without a PIN are found.
      session = pkcs11.C_OpenSession(slot, PKCS11Constants.CKF_SERIAL_SESSION, null, null);
      var objets = objetsDeCertificat(pkcs11, session);
      List<Pkcs11ObjetCertificat> certificats = new ArrayList<>();
      for (var objet : objets) {
        lireCertificat(pkcs11, session, objet).ifPresent(certificats::add);
      }
      return certificats;
    } catch (Exception e) {
      log.warn(
          "[PKCS11] Session publique refusée sur l'emplacement {} : {}", slot, cause(e));
      return List.of();
    } finally {
      fermerSession(pkcs11, session);
    }
  }

  private long[] objetsDeCertificat(PKCS11 pkcs11, long session) throws Exception {
    // Init, Find and Final must run in this order on the session; the template keeps only
    // certificate-class objects.
    pkcs11.C_FindObjectsInit(
        session,
        new CK_ATTRIBUTE[] {
          new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_CERTIFICATE)
        });
    var objets = pkcs11.C_FindObjects(session, NOMBRE_MAXIMAL_DE_CERTIFICATS);
    pkcs11.C_FindObjectsFinal(session);
    return objets;
  }

  private Optional<Pkcs11ObjetCertificat> lireCertificat(
      PKCS11 pkcs11, long session, long objet) {
    try {
      var attributs =
          new CK_ATTRIBUTE[] {
            new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL), new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE)
          };
      // Both attributes are filled in one call; index 1 is the value because of the array order
      // above, and an empty value skips the object.
      pkcs11.C_GetAttributeValue(session, objet, attributs);
      var valeurDer = attributs[1].getByteArray();
      if (valeurDer == null || valeurDer.length == 0) {
        return Optional.empty();
      }
      return Optional.of(new Pkcs11ObjetCertificat(texte(attributs[0].pValue), valeurDer));
    } catch (Exception e) {
      log.warn("[PKCS11] Attributs publics illisibles sur l'objet {} : {}", objet, cause(e));
      return Optional.empty();
    }
  }

  private void fermerSession(PKCS11 pkcs11, long session) {
    if (session == SESSION_NON_OUVERTE) {
      return;
    }
    try {
      pkcs11.C_CloseSession(session);
    } catch (Exception e) {
      log.warn("[PKCS11] Fermeture de la session publique : {}", cause(e));
    }
  }

  /**
   * Gives the exception's simple class name, followed by its message when that message is not
   * blank.
   */
  static String cause(Throwable erreur) {
    var message = erreur.getMessage();
    return StringUtils.isBlank(message)
        ? erreur.getClass().getSimpleName()
        : erreur.getClass().getSimpleName() + " " + message;
  }

  /**
   * Token fields arrive as char or byte arrays; bytes are decoded as UTF-8, and any other value,
   * null included, gives "".
   */
  private static String texte(Object valeurNative) {
    if (valeurNative instanceof char[] caracteres) {
      return nettoyer(new String(caracteres));
    }
    if (valeurNative instanceof byte[] octets) {
      return nettoyer(new String(octets, StandardCharsets.UTF_8));
    }
    return "";
  }

  /**
   * Strips NUL characters, then trims the blank padding of fixed-length token fields.
   */
  private static String nettoyer(String valeur) {
    return StringUtils.trimToEmpty(StringUtils.remove(valeur, CARACTERE_DE_REMPLISSAGE));
  }
}
