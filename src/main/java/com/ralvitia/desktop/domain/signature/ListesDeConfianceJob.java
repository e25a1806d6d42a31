/*
 * Loads the EU trusted lists only for the countries that signing certificates actually come from,
 * and keeps them up to date. Asking for a country adds it to a set, saves the whole set to a file
 * in the cache directory, and queues a refresh on a single daemon thread. Each refresh loads every
 * country requested so far from the offline cache and then online. The saved countries are
 * requested again when the application is ready. A country counts as ready once a refresh that
 * included it has finished.
 */
package com.ralvitia.desktop.domain.signature;

import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.tsl.function.TLPredicateFactory;
import eu.europa.esig.dss.tsl.job.TLValidationJob;
import eu.europa.esig.dss.tsl.source.LOTLSource;

import jakarta.annotation.PreDestroy;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Chargement a la demande des listes de confiance : seuls les pays des
 * signatures rencontrees sont charges et tenus a jour, retenus d'un
 * lancement a l'autre.
 */
@Service
@Slf4j
public class ListesDeConfianceJob {

    /** Rafraichissement des pays retenus : une fois par jour. */
    private static final long INTERVALLE_RAFRAICHISSEMENT = 86_400_000L;

    /**
     * Type of the country RDN in X.500 distinguished names.
     */
    private static final String ATTRIBUT_PAYS = "C";
    private static final String FICHIER_PAYS_CONNUS = "pays-connus.txt";
    private static final String FIL_CHARGEMENT = "listes-de-confiance";

    private final TLValidationJob job;
    private final LOTLSource europeanLOTL;
    private final Path fichierPaysConnus;
    /**
     * Every country ever requested; it drives both the refresh predicate and the saved file.
     */
    private final Set<String> paysDemandes = ConcurrentHashMap.newKeySet();
    /**
     * Countries covered by a finished refresh; estPretPour and the daily refresh rely on it.
     */
    private final Set<String> paysPrets = ConcurrentHashMap.newKeySet();
    /**
     * One thread runs refreshes one at a time, so the changes to the predicate and the job never
     * overlap; a daemon thread does not keep the JVM alive.
     */
    private final ExecutorService executeur = Executors.newSingleThreadExecutor(runnable -> {
        Thread fil = new Thread(runnable, FIL_CHARGEMENT);
        fil.setDaemon(true);
        return fil;
    });

    public ListesDeConfianceJob(TLValidationJob job, LOTLSource europeanLOTL,
                                File repertoireCacheListesDeConfiance) {
        this.job = job;
        this.europeanLOTL = europeanLOTL;
        this.fichierPaysConnus = repertoireCacheListesDeConfiance.toPath().resolve(FICHIER_PAYS_CONNUS);
    }

    @EventListener(ApplicationReadyEvent.class)
    public void prechargerPaysConnus() {
        // Each saved country goes through demanderPays, which saves the file again and queues a
        // refresh.
        lirePaysConnus().forEach(this::demanderPays);
    }

    /** Demande le pays emetteur du certificat s'il ne l'a pas encore ete. */
    public void demanderPaysDe(CertificateToken certificatSignature) {
        // Certificates with no readable country are ignored.
        String pays = paysEmetteur(certificatSignature);
        if (pays != null) {
            demanderPays(pays);
        }
    }

    /**
     * @return {@code true} si la liste du pays a fini son chargement en
     *         arriere-plan.
     */
    public boolean estPretPour(CertificateToken certificatSignature) {
        String pays = paysEmetteur(certificatSignature);
        return pays != null && paysPrets.contains(pays);
    }

    /**
     * 86_400_000 ms is 24 hours; the first run comes one day after startup, with a full day
     * between the end of one run and the start of the next.
     */
    @Scheduled(fixedDelay = INTERVALLE_RAFRAICHISSEMENT, initialDelay = INTERVALLE_RAFRAICHISSEMENT)
    public void rafraichirPeriodiquement() {
        // Skipped while no refresh has finished yet, since the first one is already queued.
        if (!paysPrets.isEmpty()) {
            executeur.submit(this::rafraichirPaysDemandes);
        }
    }

    @PreDestroy
    public void arreter() {
        // Interrupts any refresh in progress and drops the queued ones.
        executeur.shutdownNow();
    }

    private void demanderPays(String pays) {
        // add returns false for a country already requested, so each country triggers only one
        // save and one queued refresh.
        if (!paysDemandes.add(pays)) {
            return;
        }
        // Saved before loading, so the country is kept for the next launch even if this load
        // fails.
        memoriserPaysConnus();
        log.info("Liste de confiance {} demandée, chargement en tâche de fond", pays);
        executeur.submit(this::rafraichirPaysDemandes);
    }

    private void rafraichirPaysDemandes() {
        // Works on a snapshot: if FR is loading when BE is requested, this run covers {FR} and the
        // queued run covers {FR, BE}.
        Set<String> pays = Set.copyOf(paysDemandes);
        long debut = System.currentTimeMillis();
        europeanLOTL.setTlPredicate(TLPredicateFactory.createEUTLCountryCodePredicate(pays.toArray(new String[0])));
        job.setListOfTrustedListSources(europeanLOTL);
        try {
            // The offline cache is tried first; a failure there still lets the online refresh run.
            job.offlineRefresh();
        } catch (Exception e) { // NOSONAR
            log.warn("Listes de confiance : cache local inexploitable", e);
        }
        try {
            job.onlineRefresh();
        } catch (Exception e) { // NOSONAR
            log.warn("Listes de confiance : rafraîchissement en ligne impossible", e);
        }
        // Marked ready after both attempts, whether or not they succeeded.
        paysPrets.addAll(pays);
        log.info("Listes de confiance prêtes pour {} en {} ms", pays, System.currentTimeMillis() - debut);
    }

    private Set<String> lirePaysConnus() {
        try {
            if (!Files.exists(fichierPaysConnus)) {
                return Set.of();
            }
            // Trims each line and drops blank ones; Set.copyOf removes duplicate lines.
            return Set.copyOf(Files.readAllLines(fichierPaysConnus, StandardCharsets.UTF_8)
                    .stream().map(String::trim).filter(ligne -> !ligne.isEmpty()).toList());
        } catch (IOException e) {
            log.warn("Pays connus illisibles : {}", fichierPaysConnus, e);
            return Set.of();
        }
    }

    private void memoriserPaysConnus() {
        try {
            Files.createDirectories(fichierPaysConnus.getParent());
            // Rewrites the whole file, one country per line.
            Files.write(fichierPaysConnus, paysDemandes, StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.warn("Pays connus non mémorisés : {}", fichierPaysConnus, e);
        }
    }

    private String paysEmetteur(CertificateToken certificat) {
        if (certificat == null) {
            return null;
        }
        String pays = extrairePays(certificat.getCertificate().getIssuerX500Principal().getName());
        // The issuer's country comes first; the subject's country is used only when the issuer has
        // none.
        return pays != null ? pays : extrairePays(certificat.getCertificate().getSubjectX500Principal().getName());
    }

    private String extrairePays(String distinguishedName) {
        try {
            // LdapName lists RDNs from the rightmost one, so the first C found from that end is
            // used; for example, CN=X,O=Y,C=fr gives FR.
            for (Rdn rdn : new LdapName(distinguishedName).getRdns()) {
                if (ATTRIBUT_PAYS.equalsIgnoreCase(rdn.getType())) {
                    return String.valueOf(rdn.getValue()).toUpperCase(Locale.ROOT);
                }
            }
        } catch (Exception e) { // NOSONAR : un nom illisible n'a pas de pays
            // A malformed name is logged and gives null, so that certificate simply has no
            // country.
            log.warn("Pays illisible dans le nom distinctif {}", distinguishedName, e);
        }
        return null;
    }
}
