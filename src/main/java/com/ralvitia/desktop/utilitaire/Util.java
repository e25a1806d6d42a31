/*
 * Date formatting helpers. The no-format overload prints day/month/four-digit year, for example
 * "dd/MM/yyyy".
 */
package com.ralvitia.desktop.utilitaire;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utilitaires de formatage communs.
 */
public final class Util {

    /**
     * Format par défaut d'une date affichée : le jour seul.
     */
    private static final String FORMAT_JOUR = "dd/MM/yyyy";

    private Util() {
    }

    public static String formaterDate(Date date, String format) {
        // A fresh formatter is built on each call, because SimpleDateFormat must not be shared
        // between threads; it uses the default locale and time zone.
        return new SimpleDateFormat(format).format(date);
    }

    public static String formaterDate(Date date) {
        return formaterDate(date, FORMAT_JOUR);
    }
}
