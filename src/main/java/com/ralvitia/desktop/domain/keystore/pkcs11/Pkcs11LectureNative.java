/*
 * Lists a library's slots as read before any login.
 */
package com.ralvitia.desktop.domain.keystore.pkcs11;

import java.io.File;
import java.util.List;

public interface Pkcs11LectureNative {

    List<Pkcs11SlotPreLogin> lireSlots(File bibliotheque);
}
