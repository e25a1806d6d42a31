/*
 * Tests two utilitaire helpers: reading CRL distribution points from certificates built by
 * PkiDeTest, and the fallback HTTP GET of RalvitiaDataLoader against a local FauxServeur.
 */
package com.ralvitia.desktop.utilitaire;

import static org.assertj.core.api.Assertions.assertThat;

import com.ralvitia.desktop.FauxServeur;
import com.ralvitia.desktop.PkiDeTest;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ChargeursEtCertificatsTest {

    @Test
    void lesPointsDeDistributionDesCrlSontDesAdresses() throws Exception {
        PkiDeTest pki = new PkiDeTest("http://localhost/crl/ac.crl");
        // The user certificate yields exactly the CRL address given to PkiDeTest, and the
        // certificate without revocation data yields an empty list, not null.
        assertThat(CertificateUtils.getCrlDistributionPoints(pki.utilisateur)).containsExactly("http://localhost/crl/ac.crl");
        assertThat(CertificateUtils.getCrlDistributionPoints(pki.sansRevocation)).isEmpty();
    }

    @Test
    void unChargeurSansConfigurationReprendLaRequeteParRestTemplate() {
        // 203 n'est pas accepté par le chargeur DSS ; le repli, qui accepte tout 2xx, rend le contenu.
        FauxServeur serveur = new FauxServeur().route("/liste", r -> new FauxServeur.Reponse(203, Map.of(),
                "contenu".getBytes(StandardCharsets.UTF_8)));
        assertThat(new RalvitiaDataLoader().httpGet(serveur.url() + "/liste")).asString(StandardCharsets.UTF_8).isEqualTo("contenu");
    }
}
