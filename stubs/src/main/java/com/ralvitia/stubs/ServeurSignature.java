/*
 * Stand-in du serveur de signature de la plateforme : paramètres de signature, horodatage RFC 3161,
 * date du serveur, journaux, autorités de certification, listes de révocation et signature « à la volée »
 * (document déposé, code envoyé par texto, politique acceptée, document signé sur le bon code).
 * Certaines URL arrivent avec une double barre (« signature//logSignature ») : elles sont servies telles quelles.
 */
package com.ralvitia.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.pades.PAdESSignatureParameters;
import eu.europa.esig.dss.pades.signature.PAdESService;
import eu.europa.esig.dss.spi.validation.CommonCertificateVerifier;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
public class ServeurSignature {

    private static final String BASE = "/crypto/signature/";
    private static final String BASE_DOUBLE = "/crypto/signature//";
    private static final ASN1ObjectIdentifier POLITIQUE_HORODATAGE = new ASN1ObjectIdentifier("1.3.6.1.4.1.55555.1.1");

    private final Pki pki;
    private final Path dossier;
    private final ObjectMapper json = new ObjectMapper();
    private final SecureRandom hasard = new SecureRandom();
    private final AtomicInteger identifiants = new AtomicInteger();
    private final AtomicLong numerosHorodatage = new AtomicLong(System.currentTimeMillis());
    private final Map<Integer, Demande> demandes = new ConcurrentHashMap<>();

    /** Demande de signature à la volée : le signataire, son code et l'acceptation de la politique. */
    private static final class Demande {
        private final Map<?, ?> signataire;
        private volatile String code;
        private volatile boolean politiqueAcceptee;

        private Demande(Map<?, ?> signataire) {
            this.signataire = signataire;
        }
    }

    public ServeurSignature(Pki pki, @Value("${stubs.donnees}") String donnees) throws IOException {
        this.pki = pki;
        this.dossier = Files.createDirectories(Path.of(donnees, "signature"));
    }

    /** Paramètres lus dans « parametres-signature.properties » du dossier de données, écrit au premier appel. */
    @GetMapping({BASE + "local-server/signature", BASE_DOUBLE + "local-server/signature"})
    public Map<String, Object> parametres() throws IOException {
        Path fichier = dossier.resolve("parametres-signature.properties");
        if (!Files.exists(fichier)) {
            Files.writeString(fichier, "activeHorodatageSignature=true\nshaSignature=SHA256\nshaHorodatage=SHA256\n");
        }
        Properties valeurs = new Properties();
        try (var entree = Files.newInputStream(fichier)) {
            valeurs.load(entree);
        }
        return Map.of("activeHorodatageSignature", Boolean.parseBoolean(valeurs.getProperty("activeHorodatageSignature")),
                "shaSignature", valeurs.getProperty("shaSignature"),
                "shaHorodatage", valeurs.getProperty("shaHorodatage"));
    }

    /** Jeton d'horodatage RFC 3161 signé par la clé d'horodatage, pour l'empreinte et l'algorithme reçus. */
    @PostMapping(value = {BASE + "tokenRFC3161", BASE_DOUBLE + "tokenRFC3161"})
    public ResponseEntity<byte[]> horodater(@RequestBody byte[] requete) throws Exception {
        TimeStampRequest demande = new TimeStampRequest(requete);
        var signataire = new JcaSimpleSignerInfoGeneratorBuilder()
                .build("SHA256withRSA", pki.cleHorodatage.getPrivate(), pki.horodatage);
        var empreinteCertificat = new JcaDigestCalculatorProviderBuilder().build()
                .get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256));
        TimeStampTokenGenerator jetons = new TimeStampTokenGenerator(signataire, empreinteCertificat, POLITIQUE_HORODATAGE);
        jetons.addCertificates(new JcaCertStore(List.of(pki.horodatage, pki.autorite)));
        var reponse = new TimeStampResponseGenerator(jetons, TSPAlgorithms.ALLOWED)
                .generate(demande, BigInteger.valueOf(numerosHorodatage.incrementAndGet()), new Date());
        System.out.println("[horodatage] jeton " + reponse.getStatus() + " pour " + demande.getMessageImprintAlgOID());
        return ResponseEntity.ok().contentType(MediaType.parseMediaType("application/timestamp-reply")).body(reponse.getEncoded());
    }

    @GetMapping({BASE + "serverDate", BASE_DOUBLE + "serverDate"})
    public long date() {
        return System.currentTimeMillis();
    }

    @PostMapping({BASE + "logSignature", BASE_DOUBLE + "logSignature", BASE + "logSignatureScanne",
            BASE_DOUBLE + "logSignatureScanne", BASE + "logTelechargement", BASE_DOUBLE + "logTelechargement"})
    public String journal(@RequestParam MultiValueMap<String, String> formulaire, jakarta.servlet.http.HttpServletRequest requete) throws IOException {
        StringBuilder ligne = new StringBuilder(new Date() + " " + requete.getRequestURI()
                + " user-agent=" + requete.getHeader("User-Agent"));
        formulaire.forEach((cle, valeurs) -> ligne.append(' ').append(cle).append('=')
                .append("certificat".equals(cle) ? "(" + String.join("", valeurs).length() + " car.)" : String.join(",", valeurs)));
        System.out.println("[journal] " + ligne);
        Files.writeString(dossier.resolve("journal.log"), ligne + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return "OK";
    }

    /** Autorités publiées ; le dossier « pki » tient les fichiers que la plateforme met à disposition. */
    @GetMapping("/signature/autorites/{fichier}")
    public ResponseEntity<byte[]> autorite(@PathVariable String fichier) throws IOException {
        Path chemin = dossier.resolveSibling("pki").resolve(fichier).normalize();
        if (!chemin.startsWith(dossier.resolveSibling("pki")) || !Files.isRegularFile(chemin)) {
            return ResponseEntity.notFound().build();
        }
        return ResponseEntity.ok().contentType(MediaType.APPLICATION_OCTET_STREAM).body(Files.readAllBytes(chemin));
    }

    @GetMapping(Pki.CHEMIN_CRL)
    public ResponseEntity<byte[]> crl() throws Exception {
        return ResponseEntity.ok().contentType(MediaType.parseMediaType("application/pkix-crl")).body(pki.crl());
    }

    /** Dépôt du PDF à signer à la volée (« data:application/pdf;base64,… ») et du signataire. */
    @PostMapping("/crypto/signature/signature-document")
    public int deposer(@RequestPart("fileToSign") MultipartFile fichier, @RequestPart("params") String signataire,
                       @RequestParam String fileName) throws IOException {
        String contenu = new String(fichier.getBytes(), StandardCharsets.UTF_8);
        byte[] pdf = Base64.getDecoder().decode(contenu.substring(contenu.indexOf(',') + 1));
        int id = identifiants.incrementAndGet();
        Files.write(dossier.resolve("volee-" + id + ".pdf"), pdf);
        demandes.put(id, new Demande(json.readValue(signataire, Map.class)));
        System.out.println("[volée] document " + fileName + " (" + pdf.length + " octets) reçu : demande " + id);
        return id;
    }

    /** Code à usage unique, affiché comme le texto qui le porterait. */
    @PostMapping("/crypto/signature/signature-code/{id}")
    public ResponseEntity<Integer> envoyerCode(@PathVariable int id, @RequestBody Map<String, Object> document) {
        Demande demande = demandes.get(id);
        if (demande == null) {
            return ResponseEntity.notFound().build();
        }
        demande.code = String.format("%06d", hasard.nextInt(1_000_000));
        System.out.println("[texto] à " + demande.signataire.get("phoneUser") + " : votre code de signature est "
                + demande.code + " (page " + document.get("signaturePage") + ")");
        return ResponseEntity.ok(id);
    }

    @PostMapping("/crypto/signature/politique-signature/{id}")
    public boolean accepterPolitique(@PathVariable int id, @RequestBody Map<String, Object> acceptation) {
        Demande demande = demandes.get(id);
        boolean acceptee = demande != null && Boolean.TRUE.equals(acceptation.get("checked"));
        if (acceptee) {
            demande.politiqueAcceptee = true;
        }
        return acceptee;
    }

    /** Sur le bon code, le PDF déposé revient signé (PAdES B) par un certificat que l'autorité émet au signataire. */
    @PostMapping("/crypto/signature/sign-with-code")
    public ResponseEntity<byte[]> signer(@RequestParam String code, @RequestParam String id) throws Exception {
        int numero = Integer.parseInt(id.trim());
        Demande demande = demandes.get(numero);
        if (demande == null || demande.code == null || !demande.code.equals(code) || !demande.politiqueAcceptee) {
            System.out.println("[volée] demande " + id.trim() + " refusée : code " + code + (demande == null ? ", demande inconnue"
                    : demande.politiqueAcceptee ? "" : ", politique non acceptée"));
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        demande.code = null;
        KeyPair cle = pki.nouvelleCle();
        var nom = new X500NameBuilder(BCStyle.INSTANCE)
                .addRDN(BCStyle.CN, demande.signataire.get("prenomUser") + " " + demande.signataire.get("nomUser"))
                .addRDN(BCStyle.O, "Ralvitia").addRDN(BCStyle.C, "FR").build();
        X509Certificate certificat = pki.emettre(nom, cle, KeyUsage.digitalSignature | KeyUsage.nonRepudiation, null, 1);
        DSSDocument document = new InMemoryDocument(Files.readAllBytes(dossier.resolve("volee-" + numero + ".pdf")));
        PAdESService service = new PAdESService(new CommonCertificateVerifier());
        PAdESSignatureParameters parametres = new PAdESSignatureParameters();
        parametres.setSignatureLevel(SignatureLevel.PAdES_BASELINE_B);
        parametres.setDigestAlgorithm(DigestAlgorithm.SHA256);
        parametres.setSigningCertificate(new CertificateToken(certificat));
        parametres.setCertificateChain(new CertificateToken(pki.autorite));
        ToBeSigned aSigner = service.getDataToSign(document, parametres);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(cle.getPrivate());
        signature.update(aSigner.getBytes());
        DSSDocument signe = service.signDocument(document, parametres,
                new SignatureValue(SignatureAlgorithm.RSA_SHA256, signature.sign()));
        System.out.println("[volée] demande " + numero + " signée pour " + nom);
        return ResponseEntity.ok().contentType(MediaType.APPLICATION_PDF).body(signe.openStream().readAllBytes());
    }
}
