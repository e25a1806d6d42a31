/*
 * Builds a key from the file name without its last extension, a dash and the 8-digit hex hash of
 * the absolute path. For example, "module.so" gives "module-" followed by eight hex digits; a
 * negative hash prints in two's complement.
 */
package com.ralvitia.desktop.domain.keystore.pkcs11;

import java.io.File;

final class IdentiteBibliotheque {

    private static final String EXTENSION_REGEX = "\\.[^.]+$";
    private static final String SEPARATEUR_EMPREINTE = "-";
    private static final String FORMAT_EMPREINTE = "%08x";

    private IdentiteBibliotheque() {}

    static String depuis(File bibliotheque) {
        return bibliotheque.getName().replaceAll(EXTENSION_REGEX, "")
                + SEPARATEUR_EMPREINTE
                + String.format(FORMAT_EMPREINTE, bibliotheque.getAbsolutePath().hashCode());
    }
}
