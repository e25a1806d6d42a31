/*
 * Offline CRL source that adds nothing to its parent beyond a type name and a serial version; it
 * only serves CRLs that are added to it.
 */
package com.ralvitia.desktop.utilitaire;

import eu.europa.esig.dss.spi.x509.revocation.crl.OfflineCRLSource;

/**
 * Source hors ligne des listes de révocation déjà connues de l'application : elle ne télécharge rien et
 * ne rend que les CRL qu'on lui ajoute.
 */
public class RalvitiaCrlSource extends OfflineCRLSource {

    private static final long serialVersionUID = 1L;
}
