/*
 * Stand-in de l'infrastructure de clés de la plateforme : une autorité racine (FR), un certificat de
 * signature d'utilisateur et un certificat d'horodatage qu'elle émet, faits au démarrage dans le dossier
 * de données, et les listes de révocation signées par l'autorité.
 */
package com.ralvitia.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class Pki {

    static final String CHEMIN_CRL = "/crl/ac-racine.crl";
    private static final long JOUR_MS = 86_400_000L;

    private final Path dossier;
    private final String urlCrl;
    private final String motDePasse;
    private final AtomicLong numeroDeSerie = new AtomicLong(System.currentTimeMillis());

    final KeyPair cleAutorite;
    final X509Certificate autorite;
    final KeyPair cleUtilisateur;
    final X509Certificate utilisateur;
    final KeyPair cleHorodatage;
    final X509Certificate horodatage;

    public Pki(@Value("${stubs.donnees}") String donnees, @Value("${stubs.url}") String url,
               @Value("${stubs.pki.mot-de-passe:1234}") String motDePasse) throws Exception {
        this.dossier = Files.createDirectories(Path.of(donnees, "pki"));
        this.urlCrl = url + CHEMIN_CRL;
        this.motDePasse = motDePasse;
        KeyStore magasin = KeyStore.getInstance("PKCS12");
        Path fichierPki = dossier.resolve("pki.p12");
        if (Files.exists(fichierPki)) {
            // La PKI d'un lancement précédent est reprise : la carte et les magasins déjà écrits restent valables.
            try (var entree = Files.newInputStream(fichierPki)) {
                magasin.load(entree, motDePasse.toCharArray());
            }
        } else {
            magasin.load(null, null);
            KeyPair cle = nouvelleCle();
            X500Name nom = new X500Name("CN=AC Racine Ralvitia Test,O=Ralvitia,C=FR");
            ranger(magasin, "autorite", cle, certificat(nom, cle, nom, new BasicConstraints(0),
                    KeyUsage.keyCertSign | KeyUsage.cRLSign, null, 3650));
        }
        cleAutorite = paire(magasin, "autorite");
        autorite = (X509Certificate) magasin.getCertificate("autorite");
        if (!magasin.containsAlias("utilisateur")) {
            KeyPair cle = nouvelleCle();
            ranger(magasin, "utilisateur", cle, emettre(new X500Name("CN=Jean DUPONT,O=Ralvitia,C=FR"), cle,
                    KeyUsage.digitalSignature | KeyUsage.nonRepudiation, null, 730));
            cle = nouvelleCle();
            ranger(magasin, "horodatage", cle, emettre(new X500Name("CN=Horodatage Ralvitia Test,O=Ralvitia,C=FR"), cle,
                    KeyUsage.digitalSignature, KeyPurposeId.id_kp_timeStamping, 730));
            try (OutputStream sortie = Files.newOutputStream(fichierPki)) {
                magasin.store(sortie, motDePasse.toCharArray());
            }
        }
        cleUtilisateur = paire(magasin, "utilisateur");
        utilisateur = (X509Certificate) magasin.getCertificate("utilisateur");
        cleHorodatage = paire(magasin, "horodatage");
        horodatage = (X509Certificate) magasin.getCertificate("horodatage");
        ecrire();
    }

    private void ranger(KeyStore magasin, String alias, KeyPair cle, X509Certificate certificat) throws Exception {
        magasin.setKeyEntry(alias, cle.getPrivate(), motDePasse.toCharArray(), new Certificate[]{certificat});
    }

    private KeyPair paire(KeyStore magasin, String alias) throws Exception {
        return new KeyPair(magasin.getCertificate(alias).getPublicKey(),
                (PrivateKey) magasin.getKey(alias, motDePasse.toCharArray()));
    }

    /**
     * Certificat émis par l'autorité pour une clé et un nom donnés.
     */
    X509Certificate emettre(X500Name sujet, KeyPair cle, int usages, KeyPurposeId usageEtendu, int jours) throws Exception {
        return certificat(X500Name.getInstance(autorite.getSubjectX500Principal().getEncoded()), cleAutorite, sujet, null,
                usages, usageEtendu, jours, cle);
    }

    KeyPair nouvelleCle() throws GeneralSecurityException {
        KeyPairGenerator generateur = KeyPairGenerator.getInstance("RSA");
        generateur.initialize(2048);
        return generateur.generateKeyPair();
    }

    private X509Certificate certificat(X500Name emetteur, KeyPair cleEmetteur, X500Name sujet, BasicConstraints contraintes,
                                       int usages, KeyPurposeId usageEtendu, int jours) throws Exception {
        return certificat(emetteur, cleEmetteur, sujet, contraintes, usages, usageEtendu, jours, cleEmetteur);
    }

    private X509Certificate certificat(X500Name emetteur, KeyPair cleEmetteur, X500Name sujet, BasicConstraints contraintes,
                                       int usages, KeyPurposeId usageEtendu, int jours, KeyPair cleSujet) throws Exception {
        Date debut = new Date(System.currentTimeMillis() - JOUR_MS);
        Date fin = new Date(System.currentTimeMillis() + jours * JOUR_MS);
        JcaX509ExtensionUtils outils = new JcaX509ExtensionUtils();
        JcaX509v3CertificateBuilder constructeur = new JcaX509v3CertificateBuilder(emetteur,
                BigInteger.valueOf(numeroDeSerie.incrementAndGet()), debut, fin, sujet, cleSujet.getPublic());
        constructeur.addExtension(Extension.basicConstraints, true,
                contraintes != null ? contraintes : new BasicConstraints(false));
        constructeur.addExtension(Extension.keyUsage, true, new KeyUsage(usages));
        constructeur.addExtension(Extension.subjectKeyIdentifier, false, outils.createSubjectKeyIdentifier(cleSujet.getPublic()));
        constructeur.addExtension(Extension.authorityKeyIdentifier, false, outils.createAuthorityKeyIdentifier(cleEmetteur.getPublic()));
        if (usageEtendu != null) {
            constructeur.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(usageEtendu));
        }
        GeneralNames url = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, urlCrl));
        constructeur.addExtension(Extension.cRLDistributionPoints, false,
                new CRLDistPoint(new DistributionPoint[]{new DistributionPoint(new DistributionPointName(url), null, null)}));
        return new JcaX509CertificateConverter().getCertificate(constructeur.build(signataire(cleEmetteur.getPrivate())));
    }

    private static ContentSigner signataire(PrivateKey cle) throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").build(cle);
    }

    /**
     * Liste de révocation de l'autorité, émise maintenant, valable un jour ; aucun certificat révoqué.
     */
    byte[] crl() throws Exception {
        Date maintenant = new Date();
        X509v2CRLBuilder constructeur = new X509v2CRLBuilder(X500Name.getInstance(autorite.getSubjectX500Principal().getEncoded()),
                new Date(maintenant.getTime() - 60_000));
        // This list carries no CRL number extension, unlike a CRL issuer conforming to RFC 5280,
        // which must put that extension in every CRL it issues.
        constructeur.setNextUpdate(new Date(maintenant.getTime() + JOUR_MS));
        constructeur.addExtension(Extension.authorityKeyIdentifier, false,
                new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(autorite));
        return constructeur.build(signataire(cleAutorite.getPrivate())).getEncoded();
    }

    /**
     * Écrit l'autorité, le magasin PKCS#12 de l'utilisateur et sa clé et son certificat pour la carte.
     */
    private void ecrire() throws Exception {
        Files.write(dossier.resolve("ac-racine.crt"), autorite.getEncoded());
        Files.write(dossier.resolve("utilisateur.crt"), utilisateur.getEncoded());
        Files.writeString(dossier.resolve("utilisateur-cle.pem"), pem(cleUtilisateur.getPrivate()));
        KeyStore magasin = KeyStore.getInstance("PKCS12");
        magasin.load(null, null);
        magasin.setKeyEntry("utilisateur", cleUtilisateur.getPrivate(), motDePasse.toCharArray(),
                new Certificate[]{utilisateur, autorite});
        try (OutputStream sortie = Files.newOutputStream(dossier.resolve("utilisateur.p12"))) {
            magasin.store(sortie, motDePasse.toCharArray());
        }
    }

    private static String pem(Object objet) throws IOException {
        StringWriter texte = new StringWriter();
        try (JcaPEMWriter ecrivain = new JcaPEMWriter(texte)) {
            ecrivain.writeObject(objet);
        }
        return texte.toString();
    }
}
