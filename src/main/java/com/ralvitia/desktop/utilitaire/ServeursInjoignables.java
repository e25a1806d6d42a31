/*
 * Keeps, per scheme and authority, the instant until which a host is set aside after a network
 * failure. A failure moves that instant five minutes past the clock, and the first lookup after it
 * drops the entry. Failures are classified by walking up to ten links of the cause chain.
 * Connect-level exceptions mean the connection was impossible; a SocketTimeoutException with none
 * of those means no response came.
 */
package com.ralvitia.desktop.utilitaire;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.hc.client5.http.ConnectTimeoutException;

/**
 * Serveurs jugés injoignables, mis à l'écart pour une durée déterminée afin de ne pas les solliciter de manière
 * répétée.
 *
 * <p>Un serveur n'est mis à l'écart que lors d'une coupure réseau — connexion impossible ou réponse jamais reçue.
 * Cette classe est thread-safe.</p>
 */
@Slf4j
public class ServeursInjoignables {

    static final Duration DUREE_MISE_A_L_ECART = Duration.ofMinutes(5);

    private static final int PROFONDEUR_MAX_DES_CAUSES = 10;

    /**
     * Keyed by serveurDe's result, so URLs differing only in path share one entry, while writing
     * out a default port gives a different key.
     */
    private final Map<String, Instant> finDeMiseALEcartParServeur = new ConcurrentHashMap<>();
    private final Clock horloge;

    public ServeursInjoignables() {
        this(Clock.systemUTC());
    }

    /**
     * Package-private so a fixed or controllable Clock can be supplied; the public constructor
     * uses UTC system time.
     */
    ServeursInjoignables(Clock horloge) {
        this.horloge = horloge;
    }

    /**
     * Indique si le serveur joint via cette URL est actuellement mis à l'écart.
     */
    public boolean estALEcart(String urlString) {
        String serveur = serveurDe(urlString);
        Instant fin = finDeMiseALEcartParServeur.get(serveur);
        if (fin == null) {
            return false;
        }
        if (fin.isAfter(horloge.instant())) {
            return true;
        }
        // The two-argument remove deletes only if the entry still holds this expired instant, so a
        // newer end written meanwhile by signalerEchec is kept.
        finDeMiseALEcartParServeur.remove(serveur, fin);
        return false;
    }

    /**
     * Mémorise l'échec éventuel d'un appel vers l'URL donnée.
     */
    public void signalerEchec(String urlString, Throwable echec) {
        if (!estUneCoupureReseau(echec)) {
            return;
        }
        String serveur = serveurDe(urlString);
        // A repeated failure overwrites the end instant, so the five minutes restart from the
        // latest failure. For example, failures at 10:00 and 10:03 keep the host aside until
        // 10:08.
        finDeMiseALEcartParServeur.put(serveur, horloge.instant().plus(DUREE_MISE_A_L_ECART));
        log.warn("Serveur {} injoignable, plus sollicité pendant {} min", serveur, DUREE_MISE_A_L_ECART.toMinutes());
    }

    /**
     * Indique si l'échec témoigne d'une coupure réseau — connexion impossible ou réponse jamais reçue.
     */
    public static boolean estUneCoupureReseau(Throwable echec) {
        return estUneConnexionImpossible(echec) || estUneReponseNonRecue(echec);
    }

    /**
     * Indique si aucune réponse n'a été reçue dans le délai imparti : une {@link SocketTimeoutException} figure parmi
     * les causes, sans que la connexion ait été impossible.
     */
    public static boolean estUneReponseNonRecue(Throwable echec) {
        // The negation makes a chain that holds both a connect-level exception and a
        // SocketTimeoutException count only as an impossible connection, never as a missing
        // response.
        return !estUneConnexionImpossible(echec)
                && causesDe(echec).stream().anyMatch(SocketTimeoutException.class::isInstance);
    }

    private static boolean estUneConnexionImpossible(Throwable echec) {
        return causesDe(echec).stream().anyMatch(cause -> cause instanceof ConnectException
                || cause instanceof NoRouteToHostException
                || cause instanceof UnknownHostException
                || cause instanceof ConnectTimeoutException);
    }

    /**
     * Remonte les causes successives de l'échec, sur une profondeur bornée.
     */
    private static List<Throwable> causesDe(Throwable echec) {
        var causes = new ArrayList<Throwable>();
        // The depth cap also ends the walk on a cause chain that loops back on itself.
        for (Throwable cause = echec; cause != null && causes.size() < PROFONDEUR_MAX_DES_CAUSES; cause = cause.getCause()) {
            causes.add(cause);
        }
        return causes;
    }

    private static String serveurDe(String urlString) {
        try {
            var uri = URI.create(urlString.trim());
            // A string without an authority, such as a relative path, becomes its own key as
            // written.
            if (uri.getAuthority() == null) {
                return urlString;
            }
            return uri.getScheme() + "://" + uri.getAuthority();
        } catch (IllegalArgumentException illisible) {
            log.debug("URL illisible, mémorisée telle quelle : {}", urlString);
            return urlString;
        }
    }
}
