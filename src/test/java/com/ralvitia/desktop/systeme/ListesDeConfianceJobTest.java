/*
 * Tests ListesDeConfianceJob around the shared DSS TLValidationJob and certificate verifier. The
 * cases are: preloading the countries listed in the cache file, rejecting a trusted list altered
 * after signing, checking that the daily refresh is scheduled, and handling an unreachable list,
 * which still marks the country ready and records it. Each job built in a test is stopped in
 * finally. The test that swaps the LOTL source restores europeanLOTL and refreshes again so that
 * later tests see the normal lists.
 */
package com.ralvitia.desktop.systeme;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.ralvitia.desktop.ContexteDeTest;
import com.ralvitia.desktop.FauxServeur.Reponse;
import com.ralvitia.desktop.ListesDeConfianceDeTest;
import com.ralvitia.desktop.domain.signature.ListesDeConfianceJob;

import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.spi.tsl.TrustedListsCertificateSource;
import eu.europa.esig.dss.spi.validation.CertificateVerifier;
import eu.europa.esig.dss.tsl.job.TLValidationJob;
import eu.europa.esig.dss.tsl.source.LOTLSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.config.ScheduledTaskHolder;

class ListesDeConfianceJobTest extends ContexteDeTest {

    @Autowired
    TLValidationJob job;
    @Autowired
    LOTLSource europeanLOTL;
    @Autowired
    CertificateVerifier verificateur;
    @Autowired
    ScheduledTaskHolder taches;

    /**
     * The certificate of PKI.utilisateur, which the job maps to FR as the cache file checks show.
     */
    private static final CertificateToken SIGNATAIRE_FRANCAIS = new CertificateToken(PKI.utilisateur);

    @Test
    void auDemarrageLesPaysConnusSontChargesSansEtreDemandes() throws Exception {
        // A private cache that already lists FR, so the preload has a country to load without any
        // signer asking for it.
        Path cache = Files.createTempDirectory(DOSSIER, "cache");
        Files.writeString(cache.resolve("pays-connus.txt"), "FR\n");
        ListesDeConfianceJob listes = new ListesDeConfianceJob(job, europeanLOTL, cache.toFile());
        try {
            listes.prechargerPaysConnus();
            await().atMost(Duration.ofSeconds(30)).until(() -> listes.estPretPour(SIGNATAIRE_FRANCAIS));
        } finally {
            listes.arreter();
        }
        // The authority becomes trusted in the shared verifier, which shows that this new instance
        // loads into the shared job.
        assertThat(listesDeConfiance().isTrusted(new CertificateToken(PKI.autorite))).isTrue();
    }

    @Test
    void uneListeModifieeApresSaSignatureNeDonneAucuneAncre() throws Exception {
        // The FR list is signed and then edited, so its signature no longer matches its content.
        SERVEUR.route("/tsl/mal-signee/eu-lotl.xml", r -> Reponse.ok(ListesDeConfianceDeTest.lotl(
                SERVEUR.url() + "/tsl/mal-signee/FR.xml", PKI.autorite), "application/xml"));
        SERVEUR.route("/tsl/mal-signee/FR.xml", r -> Reponse.ok(ListesDeConfianceDeTest.signee(
                ListesDeConfianceDeTest.listeFrancaise(PKI.autorite), PKI.cleAutorite, PKI.autorite).replace("AC Test", "AC Autre"),
                "application/xml"));
        LOTLSource listeMalSignee = new LOTLSource();
        listeMalSignee.setUrl(SERVEUR.url() + "/tsl/mal-signee/eu-lotl.xml");
        try {
            // onlineRefresh runs synchronously, so the check that follows sees the tampered list
            // and finds no trust anchor.
            job.setListOfTrustedListSources(listeMalSignee);
            job.onlineRefresh();
            assertThat(listesDeConfiance().isTrusted(new CertificateToken(PKI.autorite))).isFalse();
        } finally {
            // Restores the European source and refreshes so that the shared job is back in its
            // normal state for other tests.
            job.setListOfTrustedListSources(europeanLOTL);
            job.onlineRefresh();
        }
    }

    /**
     * Picks the trusted-list source among the verifier's trusted sources, and throws if there is
     * none.
     */
    private TrustedListsCertificateSource listesDeConfiance() {
        return (TrustedListsCertificateSource) verificateur.getTrustedCertSources().getSources().stream()
                .filter(TrustedListsCertificateSource.class::isInstance).findFirst().orElseThrow();
    }

    @Test
    void leRafraichissementQuotidienEstPlanifie() {
        // Matches on the string form of each scheduled task, which names the refresh method.
        assertThat(taches.getScheduledTasks()).anyMatch(t -> t.toString().contains("ListesDeConfianceJob.rafraichirPeriodiquement"));
    }

    @Test
    void uneListeInjoignableLaisseLePaysPret() throws Exception {
        // Port 1 refuses connections. A new TLValidationJob keeps the shared job untouched.
        LOTLSource injoignable = new LOTLSource();
        injoignable.setUrl("http://localhost:1/lotl.xml");
        Path cache = Files.createTempDirectory(DOSSIER, "cache");
        ListesDeConfianceJob listes = new ListesDeConfianceJob(new TLValidationJob(), injoignable, cache.toFile());
        try {
            listes.demanderPaysDe(SIGNATAIRE_FRANCAIS);
            await().atMost(Duration.ofSeconds(30)).until(() -> listes.estPretPour(SIGNATAIRE_FRANCAIS));
        } finally {
            listes.arreter();
        }
        // The country is recorded even though its list could not be downloaded.
        assertThat(cache.resolve("pays-connus.txt")).content().contains("FR");
    }
}
