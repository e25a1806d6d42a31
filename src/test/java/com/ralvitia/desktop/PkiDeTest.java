/*
 * Creates a small RSA certificate hierarchy in memory: a self-signed authority that issues a
 * signing certificate with a CRL distribution point, a second signing certificate without one, and
 * a time-stamping certificate. Helpers expose them as a PKCS#12 file, a PEM key, an empty CRL and
 * RFC 3161 responses. Every key pair comes from the field initializers, which run before the
 * constructor body, and the constructor then issues the certificates with the authority key. One
 * counter supplies the serial numbers of certificates and time-stamp tokens alike.
 */
package com.ralvitia.desktop;

import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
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
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * PKI faite par les tests : autorité (FR), certificat d'utilisateur avec point de distribution de CRL,
 * certificat d'utilisateur sans, et certificat d'horodatage ; magasin PKCS#12 des deux utilisateurs.
 */
public final class PkiDeTest {

    public static final String MOT_DE_PASSE = "1234";
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86 400 000.
     */
    private static final long JOUR = 86_400_000L;

    /**
     * Seeded with the current time in milliseconds and incremented before each use, so serials
     * within one instance never repeat; the first certificate gets the seed plus one.
     */
    private final AtomicLong serie = new AtomicLong(System.currentTimeMillis());
    private final String urlCrl;
    public final KeyPair cleAutorite = cle();
    public final X509Certificate autorite;
    public final KeyPair cleUtilisateur = cle();
    public final X509Certificate utilisateur;
    public final KeyPair cleSansRevocation = cle();
    public final X509Certificate sansRevocation;
    public final KeyPair cleHorodatage = cle();
    public final X509Certificate horodatage;

    public PkiDeTest(String urlCrl) throws Exception {
        // urlCrl has to be set before any certificat call, because certificat reads it when it
        // adds the distribution point.
        this.urlCrl = urlCrl;
        X500Name nomAutorite = new X500Name("CN=AC Test,O=Essai,C=FR");
        // The authority is its own issuer and signs with its own key, so its subject and authority
        // key identifiers come from the same public key.
        autorite = certificat(nomAutorite, nomAutorite, cleAutorite, cleAutorite, true, KeyUsage.keyCertSign | KeyUsage.cRLSign, null, true);
        utilisateur = certificat(nomAutorite, new X500Name("CN=Alice TEST,O=Essai,C=FR"), cleAutorite, cleUtilisateur, false,
                KeyUsage.digitalSignature | KeyUsage.nonRepudiation, null, true);
        sansRevocation = certificat(nomAutorite, new X500Name("CN=Bob TEST,O=Essai,C=FR"), cleAutorite, cleSansRevocation, false,
                KeyUsage.digitalSignature | KeyUsage.nonRepudiation, null, false);
        // Only the time-stamping certificate gets an extended key usage, marked critical, as RFC
        // 3161 requires for a time-stamping authority.
        horodatage = certificat(nomAutorite, new X500Name("CN=Horodatage Test,O=Essai,C=FR"), cleAutorite, cleHorodatage, false,
                KeyUsage.digitalSignature, KeyPurposeId.id_kp_timeStamping, true);
    }

    private static KeyPair cle() {
        try {
            KeyPairGenerator generateur = KeyPairGenerator.getInstance("RSA");
            generateur.initialize(2048);
            return generateur.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private X509Certificate certificat(X500Name emetteur, X500Name sujet, KeyPair cleEmetteur, KeyPair cleSujet, boolean autorite,
                                       int usages, KeyPurposeId usageEtendu, boolean avecCrl) throws Exception {
        var utils = new JcaX509ExtensionUtils();
        // Validity runs from one day before creation to 365 days after, so the certificate is
        // already valid at the moment it is built.
        var constructeur = new JcaX509v3CertificateBuilder(emetteur, BigInteger.valueOf(serie.incrementAndGet()),
                new Date(System.currentTimeMillis() - JOUR), new Date(System.currentTimeMillis() + 365 * JOUR), sujet, cleSujet.getPublic())
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(autorite))
                .addExtension(Extension.keyUsage, true, new KeyUsage(usages))
                .addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(cleSujet.getPublic()))
                .addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(cleEmetteur.getPublic()));
        if (usageEtendu != null) {
            constructeur.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(usageEtendu));
        }
        if (avecCrl) {
            var url = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, urlCrl));
            constructeur.addExtension(Extension.cRLDistributionPoints, false,
                    new CRLDistPoint(new DistributionPoint[]{new DistributionPoint(new DistributionPointName(url), null, null)}));
        }
        // Signed with SHA256withRSA by the issuer's private key and converted into a JCA
        // X509Certificate.
        return new JcaX509CertificateConverter().getCertificate(
                constructeur.build(new JcaContentSignerBuilder("SHA256withRSA").build(cleEmetteur.getPrivate())));
    }

    /** Magasin PKCS#12 : « utilisateur » et « sans-revocation », chacun avec l'autorité. */
    public Path magasin(Path dossier) throws Exception {
        KeyStore magasin = KeyStore.getInstance("PKCS12");
        magasin.load(null, null);
        // Each entry holds its private key with the chain leaf then authority, protected by the
        // same password as the store.
        magasin.setKeyEntry("utilisateur", cleUtilisateur.getPrivate(), MOT_DE_PASSE.toCharArray(), new Certificate[]{utilisateur, autorite});
        magasin.setKeyEntry("sans-revocation", cleSansRevocation.getPrivate(), MOT_DE_PASSE.toCharArray(), new Certificate[]{sansRevocation, autorite});
        Path fichier = dossier.resolve("magasin.p12");
        // Files.newOutputStream creates the file, or truncates an existing magasin.p12 in that
        // folder.
        try (OutputStream sortie = Files.newOutputStream(fichier)) {
            magasin.store(sortie, MOT_DE_PASSE.toCharArray());
        }
        return fichier;
    }

    /** Clé de l'utilisateur au format PEM, pour la carte SoftHSM2. */
    public String clePem() throws Exception {
        var texte = new java.io.StringWriter();
        try (var ecrivain = new JcaPEMWriter(texte)) {
            ecrivain.writeObject(cleUtilisateur.getPrivate());
        }
        return texte.toString();
    }

    public byte[] crl() throws Exception {
        // The issuer name is rebuilt from the authority's encoded subject so it matches the issuer
        // field of the issued certificates byte for byte; no entry is ever added, so the list
        // revokes nothing.
        var constructeur = new X509v2CRLBuilder(X500Name.getInstance(autorite.getSubjectX500Principal().getEncoded()),
                new Date(System.currentTimeMillis() - 60_000));
        constructeur.setNextUpdate(new Date(System.currentTimeMillis() + JOUR));
        return constructeur.build(new JcaContentSignerBuilder("SHA256withRSA").build(cleAutorite.getPrivate())).getEncoded();
    }

    /** Réponse RFC 3161 à une requête d'horodatage. */
    public byte[] horodater(byte[] requete) throws Exception {
        // The token is signed with the time-stamping key and certificate, uses a SHA-256 digest
        // calculator for the signer's certificate identifier, and carries the given policy
        // identifier.
        var generateur = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", cleHorodatage.getPrivate(), horodatage),
                new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
                new ASN1ObjectIdentifier("1.2.3.4.5"));
        // The time-stamping certificate and the authority go into the token, so a verifier can
        // build the chain from the token alone.
        generateur.addCertificates(new JcaCertStore(List.of(horodatage, autorite)));
        // TSPAlgorithms.ALLOWED accepts requests hashed with any digest listed there; the serial
        // comes from the same counter as certificate serials, and the time is now.
        return new TimeStampResponseGenerator(generateur, TSPAlgorithms.ALLOWED)
                .generate(new TimeStampRequest(requete), BigInteger.valueOf(serie.incrementAndGet()), new Date()).getEncoded();
    }
}
