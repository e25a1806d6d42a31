/*
 * Wraps another DataLoader so every GET and POST first consults a ServeursInjoignables instance
 * that may be shared with other loaders. A host another loader found down is therefore skipped
 * here too. Calls to a set-aside host fail at once without touching the network; other failures
 * are recorded and rethrown unchanged.
 */
package com.ralvitia.desktop.utilitaire;

import eu.europa.esig.dss.spi.client.http.DataLoader;
import eu.europa.esig.dss.spi.exception.DSSExternalResourceException;

import java.util.List;
import java.util.function.Supplier;

/**
 * Chargeur décorateur qui mémorise, via un {@link ServeursInjoignables} partagé, les serveurs jugés injoignables et
 * abandonne d'emblée les appels vers ceux qui sont mis à l'écart.
 */
public class ChargeurServeursJoignables implements DataLoader {

    private static final long serialVersionUID = 1L;

    private final DataLoader chargeur;
    // ServeursInjoignables n'est pas sérialisable : non conservé lors d'une sérialisation.
    private final transient ServeursInjoignables serveursInjoignables;

    public ChargeurServeursJoignables(DataLoader chargeur, ServeursInjoignables serveursInjoignables) {
        this.chargeur = chargeur;
        this.serveursInjoignables = serveursInjoignables;
    }

    @Override
    public byte[] get(String urlString) {
        return appeler(urlString, () -> chargeur.get(urlString));
    }

    /**
     * Tries the URLs in list order and returns the first that yields non-null bytes. A null result
     * or a failure, including a set-aside host, moves on to the next URL. If none succeeds, the
     * thrown exception carries the last failure as its cause, or no cause when every URL returned
     * null or the list was empty.
     */
    public DataAndUrl get(List<String> listUrlStrings) {
        RuntimeException dernierEchec = null;
        for (String urlString : listUrlStrings) {
            try {
                byte[] donnees = get(urlString);
                if (donnees == null) {
                    continue;
                }
                return new DataAndUrl(urlString, donnees);
            } catch (RuntimeException echec) {
                dernierEchec = echec;
            }
        }
        throw new DSSExternalResourceException(String.format("Aucune donnée obtenue depuis %s", listUrlStrings), dernierEchec);
    }

    @Override
    public byte[] post(String urlString, byte[] content) {
        return appeler(urlString, () -> chargeur.post(urlString, content));
    }

    @Override
    public void setContentType(String contentType) {
        chargeur.setContentType(contentType);
    }

    /**
     * The set-aside check runs before the call so a host known to be down costs no connection
     * timeout. Only RuntimeException failures reach signalerEchec, which decides for itself
     * whether they count.
     */
    private byte[] appeler(String urlString, Supplier<byte[]> appel) {
        if (serveursInjoignables.estALEcart(urlString)) {
            throw new DSSExternalResourceException(String.format("Serveur injoignable récemment, appel abandonné : %s", urlString));
        }
        try {
            return appel.get();
        } catch (RuntimeException echec) {
            serveursInjoignables.signalerEchec(urlString, echec);
            throw echec;
        }
    }
}
