/*
 * Adds the certificate authorities listed in configuration to the shared trusted certificate
 * source, downloading each file from the scheme and authority of a given resource-server URL. A
 * concurrent set records which servers have already been loaded, so repeated calls cost nothing.
 * If any file fails to load, the server is removed from that set so the next call tries again.
 */
package com.ralvitia.desktop.domain.signature;

import com.ralvitia.desktop.utilitaire.ChargeurServeursJoignables;
import com.ralvitia.desktop.utilitaire.ServeursInjoignables;

import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.service.http.commons.CommonsDataLoader;
import eu.europa.esig.dss.spi.DSSUtils;
import eu.europa.esig.dss.spi.x509.CommonTrustedCertificateSource;

import java.net.URI;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Ajoute aux certificats de confiance les autorites de certification RALVITIA,
 * telechargees depuis le serveur de ressources.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class AutoritesCertificationRalvitiaService {

    private final CommonTrustedCertificateSource trustedListSource;
    private final CommonsDataLoader dataLoader;
    private final ServeursInjoignables serveursInjoignables;

    /**
     * Joined by plain concatenation between the server and each file name, so this path must
     * supply its own slashes.
     */
    @Value("${ralvitia.autorites-certification.chemin}")
    private String cheminAutorites;

    @Value("${ralvitia.autorites-certification.fichiers}")
    private List<String> fichiersAutorites;

    /**
     * Concurrent key set, so two simultaneous calls for the same server claim it only once.
     */
    private final Set<String> serveursCharges = ConcurrentHashMap.newKeySet();

    /**
     * Charge les autorites du serveur de ressources indique s'il ne l'a pas
     * deja ete.
     */
    public void chargerDepuis(String urlServeurRessources) {
        String serveur = extraireServeur(urlServeurRessources);
        // add returns false when the server is already claimed, which stops a second load of the
        // same server.
        if (serveur == null || !serveursCharges.add(serveur)) {
            return;
        }
        // Every file is attempted even after a failure; the count is the number of files that
        // could not be added.
        long autoritesManquantes = fichiersAutorites.stream()
                .filter(fichier -> !ajouterAutorite(serveur, fichier))
                .count();
        if (autoritesManquantes > 0) {
            // permet une nouvelle tentative au prochain appel
            serveursCharges.remove(serveur);
        }
    }

    private boolean ajouterAutorite(String serveur, String fichier) {
        String url = serveur + cheminAutorites + fichier;
        try {
            // The download goes through ChargeurServeursJoignables built on the shared data loader
            // and the ServeursInjoignables instance.
            CertificateToken autorite = DSSUtils.loadCertificate(
                    new ChargeurServeursJoignables(dataLoader, serveursInjoignables).get(url));
            trustedListSource.addCertificate(autorite);
            log.info("Autorité de certification RALVITIA ancrée : {}", autorite.getSubject().getPrettyPrintRFC2253());
            return true;
        } catch (Exception e) { // NOSONAR
            log.warn("Autorité de certification RALVITIA inaccessible : {}", url, e);
            return false;
        }
    }

    private String extraireServeur(String urlServeurRessources) {
        if (urlServeurRessources == null || urlServeurRessources.isBlank()) {
            return null;
        }
        try {
            URI uri = URI.create(urlServeurRessources);
            return uri.getScheme() + "://" + uri.getAuthority();
        } catch (Exception e) {
            log.warn("URL de serveur de ressources illisible : {}", urlServeurRessources, e);
            return null;
        }
    }
}
