/*
 * Static helpers for writing files on the workstation: check that a destination directory exists,
 * resolve a name without leaving it, clean a folder name, and find a free file name by adding a
 * number. Paths are compared in canonical form, so ".." segments and symbolic links are resolved
 * before any check.
 */
package com.ralvitia.desktop.utilitaire;

import java.io.File;
import java.io.IOException;

/**
 * Règles de nommage et de résolution des dossiers et fichiers écrits sur le poste.
 */
public final class FolderNameUtils {

    /**
     * Caractères qu'un nom de dossier ne peut pas porter (Windows, Linux, macOS) et caractères de contrôle.
     */
    private static final String CARACTERES_INTERDITS = "[\\\\/:*?\"<>|\\p{Cntrl}]";

    private FolderNameUtils() {
    }

    /**
     * @return le répertoire existant désigné par {@code chemin}
     * @throws IOException si le chemin est absent ou ne désigne pas un répertoire existant
     */
    public static File requireExistingDirectory(String chemin) throws IOException {
        // Null, empty and whitespace-only paths are all rejected the same way.
        if (chemin == null || chemin.isBlank()) {
            throw new IOException("Répertoire de destination non renseigné");
        }
        // getCanonicalFile can itself throw IOException, and it resolves links before the
        // directory check.
        File repertoire = new File(chemin).getCanonicalFile();
        if (!repertoire.isDirectory()) {
            throw new IOException("Répertoire de destination inexistant : " + chemin);
        }
        return repertoire;
    }

    /**
     * @return le fichier {@code nom} dans {@code repertoire}
     * @throws IOException si le nom fait sortir du répertoire
     */
    public static File resolveInside(File repertoire, String nom) throws IOException {
        File base = repertoire.getCanonicalFile();
        File fichier = new File(base, nom).getCanonicalFile();
        // Rejects the directory itself, for a name such as "" or ".", and any name that resolves
        // elsewhere: "../x" becomes parent/x, which does not start with base. Path.startsWith
        // compares whole segments, so "/data/out2" is not counted as inside "/data/out".
        if (fichier.equals(base) || !fichier.toPath().startsWith(base.toPath())) {
            throw new IOException("Nom hors du répertoire de destination : " + nom);
        }
        return fichier;
    }

    /**
     * Remplace par « _ » les caractères qu'un nom de dossier ne peut pas porter ; les points et espaces
     * de fin, refusés par Windows, sont retirés.
     */
    public static String sanitizeFolderName(String nom) {
        // Example "a:b. ": the colon gives "a_b. ", trim gives "a_b.", and stripping the trailing
        // dot gives "a_b".
        String nettoye = nom.replaceAll(CARACTERES_INTERDITS, "_").trim().replaceAll("[. ]+$", "");
        // An empty result, for example from "..." or a name of spaces only, becomes "_", so a
        // usable folder name is always returned.
        return nettoye.isEmpty() || nettoye.chars().allMatch(c -> c == '.') ? "_" : nettoye;
    }

    /**
     * @return le fichier {@code nom} du dossier, ou, s'il existe déjà, « nom (1).ext », « nom (2).ext »...
     */
    public static File getUniqueFile(String dossier, String nom) throws IOException {
        File fichier = resolveInside(new File(dossier), nom);
        // The condition point > 0 leaves a leading dot in the base name: ".bashrc" has no
        // extension and becomes ".bashrc (1)".
        int point = nom.lastIndexOf('.');
        String base = point > 0 ? nom.substring(0, point) : nom;
        // "rapport.pdf" splits into "rapport" and ".pdf"; "archive.tar.gz" splits into
        // "archive.tar" and ".gz".
        String extension = point > 0 ? nom.substring(point) : "";
        // The counter starts at 1 and stops at the first free name: with "a.pdf" and "a (1).pdf"
        // present, the result is "a (2).pdf".
        for (int compteur = 1; fichier.exists(); compteur++) {
            // Each candidate goes through resolveInside again, so a numbered name is held to the
            // same directory check.
            fichier = resolveInside(new File(dossier), base + " (" + compteur + ")" + extension);
        }
        return fichier;
    }
}
