/*
 * Builds PAdES, CAdES and XAdES signatures with the DSS library, and provides helpers that name
 * signature output files, write base64 images to disk and create a short-lived signing
 * certificate. Each signing method fills a parameters object, asks the service for the bytes to
 * sign, has the token sign them with the key entry, then has the service assemble the signed
 * document. When a timestamp source is given, the level is T, or LT if isLtPossible finds
 * revocation data on every chain certificate. If that final assembly fails, the method calls
 * itself once without the source and falls back to level B. For image signatures, getResult
 * decodes the image through saveBase64 into a file that the caller deletes afterwards.
 */
package com.ralvitia.desktop.utilitaire;

import com.ralvitia.desktop.domain.certificat.enums.TypeProviderEnum;
import com.ralvitia.desktop.domain.signature.SignatureException;
import com.ralvitia.desktop.domain.signature.dtos.Position;
import com.ralvitia.desktop.domain.signature.dtos.SignRequest;
import com.ralvitia.desktop.domain.signature.dtos.User;

import eu.europa.esig.dss.cades.CAdESSignatureParameters;
import eu.europa.esig.dss.cades.signature.CAdESService;
import eu.europa.esig.dss.cades.signature.CAdESTimestampParameters;
import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.pades.PAdESSignatureParameters;
import eu.europa.esig.dss.pades.SignatureImageParameters;
import eu.europa.esig.dss.pades.SignatureImageTextParameters;
import eu.europa.esig.dss.pades.signature.PAdESService;
import eu.europa.esig.dss.pdf.pdfbox.PdfBoxNativeObjectFactory;
import eu.europa.esig.dss.service.tsp.OnlineTSPSource;
import eu.europa.esig.dss.signature.DocumentSignatureService;
import eu.europa.esig.dss.token.AbstractKeyStoreTokenConnection;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.KeyStoreSignatureTokenConnection;
import eu.europa.esig.dss.token.Pkcs12SignatureToken;
import eu.europa.esig.dss.validation.CertificateVerifier;
import eu.europa.esig.dss.xades.XAdESSignatureParameters;
import eu.europa.esig.dss.xades.signature.XAdESService;

import jakarta.xml.bind.DatatypeConverter;

import java.awt.Color;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.bc.BcX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Service;

/**
 * Every member is static and is reached through the class name; the private constructor below
 * stops other code from creating instances.
 */
@Slf4j
@Service
public class SignatureServiceUtil {

    /**
     * Splits a data URL's prefix from its payload in saveBase64, and joins the distinguished-name
     * parts in buildSubject; replaceSpecialChar escapes it inside values so a comma in a value
     * does not start a new part.
     */
    private static final String SEPARATOR = ",";
    /**
     * Appended to the quoted signed-file name in getProchaineIndexFichierSignature. Group 1 must
     * be digits only and group 2 is the index, so "doc.pdf - 42 - Signature 3.xml" matches with
     * index 3 for the file "doc.pdf".
     */
    public static final String SIGNATURE_XADES_FILE_EXTENSION_REGEX = " - ([0-9]+)\\ - Signature ([0-9]+)\\.xml";

    private SignatureServiceUtil() {

    }

    /**
     * Signs a PDF with a drawn or scanned image, using a throwaway certificate built from the
     * request's user and valid for five minutes. Any failure is logged and rethrown wrapped in a
     * RuntimeException. The temporary image file is deleted once the signature is done or has
     * failed.
     */
    public static DSSDocument getSignatureScannee(CertificateVerifier certificateVerifier, DSSDocument documentToSign, SignRequest documentParams,
                                                  KeyStoreSignatureTokenConnection remoteToken) {

        // Signing date is taken now, and expired certificates are accepted so that DSS does not
        // refuse the signature on the certificate's dates alone.
        PAdESSignatureParameters signatureParameters = new PAdESSignatureParameters();
        signatureParameters.bLevel().setSigningDate(new Date());
        signatureParameters.setSignWithExpiredCertificate(true);
        SignatureImageParameters imageParameters = null;
        // Declared outside the try so that the finally block can reach the image file that
        // getResult wrote.
        Result result = null;
        try {

            // Writes the request's image to a temporary file and places it on the page by scaling
            // the canvas position to PDF units.
            result = getResult(documentParams);
            imageParameters = result.imageParameters;

            signatureParameters.setImageParameters(imageParameters);
            PAdESService service = new PAdESService(certificateVerifier);
            // PAdESService writes the PDF objects through the PDFBox-based factory;
            // getSignaturePades sets the same factory.
            service.setPdfObjFactory(new PdfBoxNativeObjectFactory());
            // Level B adds no timestamp, so no TSP source is set on this service.
            signatureParameters.setSignatureLevel(SignatureLevel.PAdES_BASELINE_B);
            DigestAlgorithm digestAlgorithm = signatureParameters.getDigestAlgorithm();

            // Holds a PKCS12 keystore in memory with a new RSA key and a self-issued certificate
            // made from the request's user, valid for five minutes.
            ByteArrayOutputStream ksStream = getByteArrayOutputStream(documentParams);

            // The password and the alias read on the next line must match the ones used when
            // getByteArrayOutputStream stored the entry, or the key cannot be opened.
            AbstractKeyStoreTokenConnection token = new Pkcs12SignatureToken(ksStream.toByteArray(), new KeyStore.PasswordProtection("changeit".toCharArray()));
            DSSPrivateKeyEntry privateKeyEntry = token.getKey("alias");

            signatureParameters.setDigestAlgorithm(DigestAlgorithm.SHA256);

            // The generated certificate becomes both the signing certificate and the whole chain,
            // because the keystore entry holds only that one certificate.
            signatureParameters.setSigningCertificate(privateKeyEntry.getCertificate());
            signatureParameters.setCertificateChain(privateKeyEntry.getCertificateChain());
            signatureParameters.setSignatureLevel(SignatureLevel.PAdES_BASELINE_B);

            // The two-step flow is needed because the signature value comes from remoteToken: DSS
            // first computes the bytes to sign, the token signs them, and signDocument then embeds
            // the value into the PDF.
            ToBeSigned dataToSign = service.getDataToSign(documentToSign, signatureParameters);
            SignatureValue signatureValue = remoteToken.sign(dataToSign, digestAlgorithm, privateKeyEntry);

            DSSDocument dssDocument = service.signDocument(documentToSign, signatureParameters, signatureValue);
            // Both the in-memory stream and the token are closed only on success. On failure,
            // control goes to the catch block, which logs and rethrows.
            ksStream.close();
            token.close();
            log.info("Signature Scannée Fini");
            return dssDocument;
        } catch (Exception e) {
            log.error("Erreur signature : {}", e.getMessage(), e);
            // Every failure, checked or not, reaches the caller as a RuntimeException that wraps
            // the original cause.
            throw new RuntimeException(e);
        } finally {
            // L'image n'est plus lue une fois la signature faite ou abandonnée
            if (result != null) {
                result.img.delete();
            }
        }
    }

    /**
     * Decodes the request's image and builds the visible field for it. The position comes from the
     * first page's media box, while the page number comes from the request. If the PDF cannot be
     * read or the coordinates cannot be converted, the error is logged and the field keeps origin
     * 10,10 with no width or height set. An error while writing the image is thrown as a
     * SignatureException.
     */
    @NotNull
    private static Result getResult(SignRequest documentParams) throws SignatureException {
        SignatureImageParameters imageParameters = new SignatureImageParameters();
        // These defaults stay in place when the try block below fails before assigning them.
        float x = 10f;
        float y = 10f;
        Float height = null;
        Float width = null;

        String imageBase64 = documentParams.getImageSignature();
        // The image is saved before the PDF is opened, so a bad data URL fails the whole call even
        // when the PDF itself is readable.
        File img = saveBase64(imageBase64);
        int pageSignature = documentParams.getPage();
        log.info("La page fournie = {}", pageSignature);
        // Reads the size from the file at the request's own path, not from a DSSDocument, and
        // try-with-resources closes the PDDocument.
        try (PDDocument inputPdfReader = PDDocument.load(new File(documentParams.getFilesToSign().getPath()))) {
            Position position = convertHtmlToPdfCoords(documentParams.getPosition(), documentParams.getCanevasPosition(),
                    inputPdfReader.getPage(0).getMediaBox().getWidth(),
                    inputPdfReader.getPage(0).getMediaBox().getHeight()
            );
            x = position.getX();
            y = position.getY();
            width = position.getW();
            height = position.getH();
        } catch (Exception e) {
            log.error("Erreur lors de la récupération des dimensions du fichier", e);
        }
        imageParameters.getFieldParameters().setPage(pageSignature);
        imageParameters.getFieldParameters().setOriginX(x);
        imageParameters.getFieldParameters().setOriginY(y);
        // Width and height are rounded to whole units: 119.0 gives 119 and 63.15 gives 63. When no
        // size is known, none is set and DSS chooses the field size.
        if (width != null) {
            int round = Math.round(width);
            log.info("width {} {}", width, round);
            imageParameters.getFieldParameters().setWidth(round);
        }
        if (height != null) {
            int round = Math.round(height);
            log.info("height {} {}", height, round);
            imageParameters.getFieldParameters().setHeight(round);
        }

        // The field references the file on disk, so the file must exist until signing is done;
        // that is why Result carries it back to the caller.
        DSSDocument signatureImg = new FileDocument(img);
        imageParameters.setImage(signatureImg);
        return new Result(imageParameters, img);
    }

    /**
     * Pairs the field settings with the temporary image file so the caller can delete the file
     * once signing ends.
     */
    private static class Result {
        public final SignatureImageParameters imageParameters;
        public final File img;

        public Result(SignatureImageParameters imageParameters, File img) {
            this.imageParameters = imageParameters;
            this.img = img;
        }
    }

    /**
     * Signs a PDF with the given key entry and token. When a date is given and the request lacks a
     * page, a position, a canvas or a non-empty image, a text stamp with the signer CN and the
     * date goes on page 1. When all of them are present, the user's image is placed instead. When
     * neither case applies, no visible field is added. A failure while building the image settings
     * is rethrown wrapped in a RuntimeException.
     */
    public static DSSDocument getSignaturePades(
            CertificateVerifier certificateVerifier,
            DSSPrivateKeyEntry privateKeyEntry,
            DSSDocument documentToSign,
            DigestAlgorithm shaSignature, DigestAlgorithm shaHorodatage, OnlineTSPSource tspSource, Date date, AbstractKeyStoreTokenConnection signingToken,
            SignRequest documentParams
    ) {

        log.info("Signature en Cours");
        PAdESSignatureParameters signatureParameters = new PAdESSignatureParameters();
        signatureParameters.bLevel().setSigningDate(new Date());
        signatureParameters.setDigestAlgorithm(shaSignature);
        signatureParameters.setSigningCertificate(privateKeyEntry.getCertificate());
        signatureParameters.setCertificateChain(privateKeyEntry.getCertificateChain());
        signatureParameters.setSignWithExpiredCertificate(true);

        SignatureImageParameters imageParameters = null;
        File img = null;
        try {
            // The two conditions are nearly opposite: the first needs a date and at least one
            // missing image field, the second needs every image field, so a request with a null
            // date and missing fields matches neither.
            if (date != null && (documentParams == null || documentParams.getPage() == null ||
                    documentParams.getPosition() == null || documentParams.getCanevasPosition() == null || documentParams.getImageSignature() == null || documentParams.getImageSignature().isEmpty())) {

                imageParameters = getSignatureImageParameters(privateKeyEntry, documentToSign, date);
                signatureParameters.setImageParameters(imageParameters);
            } else if (documentParams != null && documentParams.getPage() != null &&
                    documentParams.getPosition() != null && documentParams.getCanevasPosition() != null && documentParams.getImageSignature() != null && !documentParams.getImageSignature().isEmpty()) {


                // In the retry after a timestamp failure, this runs again and writes a second
                // temporary image, which that call's finally block deletes.
                Result result = getResult(documentParams);
                imageParameters = result.imageParameters;
                img = result.img;

                signatureParameters.setImageParameters(imageParameters);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        PAdESService service = new PAdESService(certificateVerifier);
        service.setPdfObjFactory(new PdfBoxNativeObjectFactory());
        // With a timestamp source the level is at least T. Without one, the signature stays at
        // level B.
        if (tspSource != null) {

            service.setTspSource(tspSource);

            List<CertificateToken> certificateTokenList = List.of(privateKeyEntry.getCertificateChain());

            // LT is chosen only when every certificate in the chain has a CRL or OCSP address;
            // otherwise the level is T.
            boolean isLt = isLtPossible(certificateTokenList);
            if (isLt) {
                signatureParameters.setSignatureLevel(SignatureLevel.PAdES_BASELINE_LT);
            } else {
                signatureParameters.setSignatureLevel(SignatureLevel.PAdES_BASELINE_T);
            }
            // The timestamp digest can differ from the signature digest set above.
            signatureParameters.getSignatureTimestampParameters().setDigestAlgorithm(shaHorodatage);

        } else {
            signatureParameters.setSignatureLevel(SignatureLevel.PAdES_BASELINE_B);
        }
        ToBeSigned dataToSign = service.getDataToSign(documentToSign, signatureParameters);

        // Read back after setDigestAlgorithm(shaSignature), so the token signs with the same
        // algorithm DSS used to build dataToSign.
        DigestAlgorithm digestAlgorithm = signatureParameters.getDigestAlgorithm();

        // This call is outside the try block below, so a failure of the token itself is not
        // retried and goes straight to the caller.
        SignatureValue signatureValue = signingToken.sign(dataToSign, digestAlgorithm, privateKeyEntry);

        try {
            DSSDocument dssDocument = service.signDocument(documentToSign, signatureParameters, signatureValue);
            log.info("Signature Fini");
            return dssDocument;
        } catch (Exception | OutOfMemoryError e) {
            log.warn("Erreur signature : {}", e.getMessage(), e);
            // Sans horodatage, une nouvelle tentative échouerait de la même façon
            if (tspSource == null) {
                throw e;
            }
            // The retry passes a null source, so it runs at level B and asks the token to sign a
            // second time. If that retry also fails, its catch block rethrows.
            return  getSignaturePades(certificateVerifier, privateKeyEntry, documentToSign, shaSignature, shaHorodatage, null, date, signingToken, documentParams);
        } finally {
            // L'image n'est plus lue une fois la signature faite ou abandonnée
            if (img != null) {
                img.delete();
            }
        }
    }

    /**
     * Builds a text-only stamp with the signer's CN and the given date, not the signing date. The
     * origin is 200 units left of the first page's right edge and 100 below its top: a 595 by 842
     * page gives (395, 742). If the PDF cannot be read, the origin stays at 10,10.
     */
    @NotNull
    private static SignatureImageParameters getSignatureImageParameters(DSSPrivateKeyEntry privateKeyEntry, DSSDocument documentToSign, Date date) {
        SignatureImageParameters imageParameters = new SignatureImageParameters();
        // Initialiser les paramètres de l'image de signature avec du texte

        // Initialiser les paramètres de texte
        SignatureImageTextParameters textParameters = new SignatureImageTextParameters();
        // Position x et y de la signature
        float x = 10f;
        float y = 10f;

        // Both the stream and the PDDocument are closed by try-with-resources, even when reading
        // the size fails.
        try (InputStream flux = documentToSign.openStream(); PDDocument inputPdfReader = PDDocument.load(flux)) {
            x = inputPdfReader.getPage(0).getMediaBox().getWidth() - 200f;
            y = inputPdfReader.getPage(0).getMediaBox().getHeight() - 100f;
        } catch (Exception e) {
            log.error("Erreur lors de la récupération des dimensions du fichier");
        }
        imageParameters.getFieldParameters().setPage(1);
        imageParameters.getFieldParameters().setOriginX(x);
        imageParameters.getFieldParameters().setOriginY(y);

        // Takes the text after the last "cn=" in the canonical subject, up to the next comma or
        // the end: "cn=a b,o=c" gives "a b".
        String extractCN = privateKeyEntry.getCertificate().getSubject().getCanonical();
        int indexCN = extractCN.lastIndexOf("cn=");
        int endCN = extractCN.indexOf(",", indexCN);
        extractCN = extractCN.substring(indexCN + 3, endCN == -1 ? extractCN.length() : endCN);
        // The pattern includes the time zone name, so the stamp shows which zone the time is in.
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");

        textParameters.setText("Signé électroniquement par: \n" + extractCN + "\nDate: " + dateFormat.format(date));
        textParameters.getFont().setSize(10);

        textParameters.setTextColor(Color.BLACK);
        textParameters.setBackgroundColor(Color.decode("#F1F1F1"));
        textParameters.setPadding(20f);
        imageParameters.setTextParameters(textParameters);
        return imageParameters;
    }

    /**
     * Makes a detached CAdES signature: the result holds the signature, not the signed content.
     * The signing steps, the choice between T and LT, and the single retry without a timestamp
     * follow the same pattern as getSignaturePades.
     */
    public static DSSDocument getSignatureCades(CertificateVerifier certificateVerifier, DSSPrivateKeyEntry privateKeyEntry, DSSDocument documentToSign, DigestAlgorithm shaSignature, DigestAlgorithm shaHorodatage, OnlineTSPSource tspSource, AbstractKeyStoreTokenConnection signingToken) {

        CAdESSignatureParameters signatureParameters = new CAdESSignatureParameters();
        signatureParameters.bLevel().setSigningDate(new Date());
        signatureParameters.setDigestAlgorithm(shaSignature);
        signatureParameters.setSigningCertificate(privateKeyEntry.getCertificate());
        signatureParameters.setCertificateChain(privateKeyEntry.getCertificateChain());
        // With DETACHED packaging, the original document has to be kept next to the .p7s file to
        // be verified.
        signatureParameters.setSignaturePackaging(SignaturePackaging.DETACHED);
        signatureParameters.setSignWithExpiredCertificate(true);


        DocumentSignatureService<CAdESSignatureParameters, CAdESTimestampParameters> service = new CAdESService(certificateVerifier);
        if (tspSource != null) {
            service.setTspSource(tspSource);
            List<CertificateToken> certificateTokenList = List.of(privateKeyEntry.getCertificateChain());

            boolean isLt = isLtPossible(certificateTokenList);
            if (isLt) {
                signatureParameters.setSignatureLevel(SignatureLevel.CAdES_BASELINE_LT);
            } else {
                signatureParameters.setSignatureLevel(SignatureLevel.CAdES_BASELINE_T);
            }
            signatureParameters.getSignatureTimestampParameters().setDigestAlgorithm(shaHorodatage);
        } else {
            signatureParameters.setSignatureLevel(SignatureLevel.CAdES_BASELINE_B);
        }

        ToBeSigned dataToSign = service.getDataToSign(documentToSign, signatureParameters);

        DigestAlgorithm digestAlgorithm = signatureParameters.getDigestAlgorithm();
        // As in getSignaturePades, a failure of the token here happens before the try block and is
        // not retried.
        SignatureValue signatureValue = signingToken.sign(dataToSign, digestAlgorithm,
                privateKeyEntry);

        try {
            return service.signDocument(documentToSign, signatureParameters, signatureValue);
        } catch (Exception | OutOfMemoryError e) {
            log.warn("Erreur signature : {}", e.getMessage(), e);
            // Sans horodatage, une nouvelle tentative échouerait de la même façon
            if (tspSource == null) {
                throw e;
            }
            // The retry passes a null timestamp source, so it produces a B-level signature or
            // throws.
            return getSignatureCades(certificateVerifier, privateKeyEntry, documentToSign, shaSignature, shaHorodatage, null, signingToken);
        }
    }

    /**
     * Makes a detached XAdES signature in EN 319 132 mode. The signing-certificate reference uses
     * the same digest as the signature, and the trust-anchor policy flag is set in the B-level
     * attributes. Level choice and the single retry without a timestamp follow the same pattern as
     * getSignatureCades.
     */
    public static DSSDocument getSignatureXades(CertificateVerifier certificateVerifier, DSSPrivateKeyEntry privateKeyEntry, DSSDocument documentToSign, DigestAlgorithm shaSignature,
                                                DigestAlgorithm shaHorodatage, OnlineTSPSource tspSource, AbstractKeyStoreTokenConnection signingToken) {
        XAdESSignatureParameters signatureParameters = new XAdESSignatureParameters();
        signatureParameters.bLevel().setSigningDate(new Date());


        signatureParameters.setSigningCertificate(privateKeyEntry.getCertificate());
        signatureParameters.setEn319132(true);
        signatureParameters.setCertificateChain(privateKeyEntry.getCertificateChain());
        signatureParameters.setDigestAlgorithm(shaSignature);
        // The digest of the signing-certificate reference follows shaSignature, so both change
        // together when the caller picks another algorithm.
        signatureParameters.setSigningCertificateDigestMethod(shaSignature);
        signatureParameters.setSignaturePackaging(SignaturePackaging.DETACHED);
        signatureParameters.setSignWithExpiredCertificate(true);
        signatureParameters.bLevel().setTrustAnchorBPPolicy(Boolean.TRUE);

        XAdESService service = new XAdESService(certificateVerifier);
        if (tspSource != null) {
            List<CertificateToken> certificateTokenList = List.of(privateKeyEntry.getCertificateChain());

            boolean isLt = isLtPossible(certificateTokenList);
            if (isLt) {
                signatureParameters.setSignatureLevel(SignatureLevel.XAdES_BASELINE_LT);
            } else {
                signatureParameters.setSignatureLevel(SignatureLevel.XAdES_BASELINE_T);
            }
            signatureParameters.getSignatureTimestampParameters().setDigestAlgorithm(shaHorodatage);
            // Here the TSP source is attached after the level is chosen. getSignatureData and
            // signDocument read it only later, so the order has no effect.
            service.setTspSource(tspSource);

        } else {
            signatureParameters.setSignatureLevel(SignatureLevel.XAdES_BASELINE_B);
        }


        ToBeSigned dataToSign = service.getDataToSign(documentToSign, signatureParameters);

        DigestAlgorithm digestAlgorithm = signatureParameters.getDigestAlgorithm();
        SignatureValue signatureValue = signingToken.sign(dataToSign, digestAlgorithm,
                privateKeyEntry);

        DSSDocument signedDocument = null;
        try {
            signedDocument = service.signDocument(documentToSign, signatureParameters, signatureValue);
        } catch (Exception | OutOfMemoryError e) {
            log.warn("Erreur signature : {}", e.getMessage(), e);
            if (tspSource == null) {
                throw e;
            }
            // Passing a null source makes the retry produce a B-level signature, or rethrow if
            // that fails too.
            return getSignatureXades(certificateVerifier, privateKeyEntry, documentToSign, shaSignature, shaHorodatage, null, signingToken);
        }


        return signedDocument;
    }

    /**
     * Keeps the full prefix, extension included: ("doc.pdf", "42", 3) gives "doc.pdf - 42 -
     * Signature 3.xml", which matches SIGNATURE_XADES_FILE_EXTENSION_REGEX when the prefix is the
     * signed file's name and date is digits only.
     */
    public static String construireCheminFichierSignatureXML(String prefixeNomFichier, String date, Integer index) {
        return prefixeNomFichier + " - " + date + " - " + "Signature " + index + ".xml";
    }

    /**
     * Unlike the XML and .p7s names, the prefix is first cut by getPrefixeNomFichier:
     * ("rapport.pdf", "42", 2) gives "rapport - 42 - Signature 2.pdf".
     */
    public static String construireCheminFichierSignaturePDF(String prefixeNomFichier, String date, Integer index) {

        prefixeNomFichier = getPrefixeNomFichier(prefixeNomFichier);
        return prefixeNomFichier + " - " + date + " - " + "Signature " + index + ".pdf";
    }

    /**
     * Same format as the XML name, ending in .p7s, and the prefix is kept as given.
     */
    public static String construireCheminFichierSignatureCades(String prefixeNomFichier, String date, Integer index) {
        return prefixeNomFichier + " - " + date + " - " + "Signature " + index + ".p7s";
    }

    /**
     * Same as the indexed XML name without the index, so getProchaineIndexFichierSignatureXML does
     * not count these files.
     */
    public static String construireCheminFichierSignatureXML(String prefixeNomFichier, String date) {
        return prefixeNomFichier + " - " + date + " - " + "Signature.xml";
    }

    /**
     * Strips the prefix like the indexed PDF variant, then adds the date and the fixed name
     * "Signature.pdf".
     */
    public static String construireCheminFichierSignaturePDF(String prefixeNomFichier, String date) {

        prefixeNomFichier = getPrefixeNomFichier(prefixeNomFichier);
        return prefixeNomFichier + " - " + date + " - " + "Signature.pdf";
    }

    /**
     * Cuts the name at the first ".pdf" or at the first " - 20", whichever comes earlier: "rapport
     * - 20x - Signature 1.pdf" gives "rapport". A name without ".pdf" is returned unchanged, even
     * when it contains " - 20".
     */
    private static String getPrefixeNomFichier(String prefixeNomFichier) {
        int pdf = prefixeNomFichier.indexOf(".pdf");
        int suffix = prefixeNomFichier.indexOf(" - 20");
        if(suffix != -1 && pdf != -1){
            prefixeNomFichier = prefixeNomFichier.substring(0, Math.min(pdf, suffix));
        }else if (pdf != -1) {
            prefixeNomFichier = prefixeNomFichier.substring(0, pdf);
        }
        return prefixeNomFichier;
    }

    public static String construireCheminFichierSignatureCades(String prefixeNomFichier, String date) {
        return prefixeNomFichier + " - " + date + " - " + "Signature.p7s";
    }

    /**
     * Returns one more than the highest index found among sibling files whose names are the given
     * file's name followed by regex. For example, "doc.pdf - 42 - Signature 1.xml" and "doc.pdf -
     * 42 - Signature 4.xml" give 5. It returns 1 when no file matches or the directory cannot be
     * listed. The regex must put the index in capture group 2.
     */
    public static int getProchaineIndexFichierSignature(String cheminFichier, String regex) {

        int indexFile = 0;

        File fichier = new File(cheminFichier);
        String repertoireParent = fichier.getParent();
        String signedFileName = fichier.getName();

        File repertoire = new File(repertoireParent);
        File[] dirFiles = repertoire.listFiles();

        if (dirFiles == null) {
            return 1;
        }
        // Pattern.quote makes dots and brackets in the file name match literally instead of acting
        // as regex syntax.
        Pattern patt = Pattern.compile(Pattern.quote(signedFileName) + regex);
        for (File listedFile : dirFiles) {
            // Directories are skipped even when their names match.
            if (listedFile.isFile()) {
                Matcher m = patt.matcher(listedFile.getName());
                if (m.matches()) {
                    try {
                        // A digit run too long for an int, such as 99999999999, throws
                        // NumberFormatException here; the file is logged and skipped rather than
                        // failing the scan.
                        int currIndex = Integer.parseInt(m.group(2));
                        if (currIndex > indexFile) {
                            indexFile = currIndex;
                        }

                    } catch (NumberFormatException ignored) {
                        log.warn("Erreur lors du formattage du fichier : {}", listedFile.getName(), ignored);

                    }
                }
            }
        }
        return indexFile + 1;
    }

    /**
     * Uses the XML regex, so only ".xml" signatures with a digit-only date part are counted.
     */
    public static int getProchaineIndexFichierSignatureXML(String cheminFichier) {
        return getProchaineIndexFichierSignature(cheminFichier, SIGNATURE_XADES_FILE_EXTENSION_REGEX);
    }

    public static File saveBase64(String base64String) throws SignatureException {
        return saveBase64(base64String, null);
    }

    /**
     * Expects a data URL of the form "data:<type>;base64,<payload>". The prefix before the first
     * comma picks the temporary file's extension (.jpeg, .png, .pdf, or .jpg for any other
     * prefix). A caller-supplied file is used as is, whatever the prefix. Failing to create or
     * write the file is thrown as a SignatureException.
     */
    public static File saveBase64(String base64String, File file) throws SignatureException {
        String[] strings = base64String.split(SEPARATOR);
        try {
            switch (strings[0]) {
                case "data:image/jpeg;base64": {
                    file = (file == null) ? File.createTempFile("signature", ".jpeg") : file;
                    break;
                }
                case "data:image/png;base64": {
                    file = file == null ? File.createTempFile("signature", ".png") : file;
                    break;
                }
                case "data:application/pdf;base64": {
                    file = file == null ? File.createTempFile("signature", ".pdf") : file;
                    break;
                }
                default: {
                    file = file == null ? File.createTempFile("signature", ".jpg") : file;
                    break;
                }
            }
        } catch (Exception e) {
            log.error("Erreur lors de la création du fichier temporaire pour la signature : {}", e.getMessage(), e);
            throw new SignatureException("Erreur lors de la création du fichier temporaire pour la signature", e);
        }
        // Décodage base64
        byte[] data = DatatypeConverter.parseBase64Binary(strings[1]);

        // Covers caller-supplied files whose directory may not exist yet; File.createTempFile
        // already writes into an existing directory.
        if (!file.getParentFile().exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.getParentFile().mkdirs();
        }

        // The BufferedOutputStream is closed by try-with-resources, which flushes the decoded
        // bytes to disk.
        try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file))) {
            outputStream.write(data);
        } catch (IOException e) {
            log.error("Erreur lors de l'écriture du fichier temporaire pour la signature : {}", e.getMessage(), e);
            throw new SignatureException("Erreur lors de l'écriture du fichier temporaire pour la signature", e);
        }
        return file;
    }


    /**
     * Scales canvas coordinates by the ratio of PDF page size to canvas size on each axis, with no
     * vertical flip. For example, a 600 by 800 canvas on a 595 by 842 page maps (300, 400, 120,
     * 60) to about (297.5, 421, 119, 63.15). A zero canvas width or height yields Infinity or NaN
     * rather than an exception, since this is float division.
     */
    public static Position convertHtmlToPdfCoords(Position position, Position canevasPosition, float realPdfWidth, float realPdfHeight) {
        float scaleX = realPdfWidth / canevasPosition.getW();
        float scaleY = realPdfHeight / canevasPosition.getH();

        float pdfX = position.getX() * scaleX;
        float pdfY = position.getY() * scaleY;
        float pdfW = position.getW() * scaleX;
        float pdfH = position.getH() * scaleY;

        return Position.builder()
                .x(pdfX)
                .y(pdfY)
                .w(pdfW)
                .h(pdfH)
                .build();
    }

    /**
     * Builds the CN as first name, a space, and the upper-cased last name: "A" and "b" give "A B".
     */
    private static String getCn(User user) {
        return user.getPrenomUser() + " " + user.getNomUser().toUpperCase();
    }

    /**
     * Builds a comma-separated distinguished name in this order: CN, SN, GN, then O and OU for a
     * legal entity that has both a denomination and a SIREN, then OU for the platform (with the
     * user id when present), OU for the phone, C for the location, and EMAIL. Every value except
     * the CN goes through replaceSpecialChar. A blank CN throws, and a null user gives "CN="
     * followed by the CN alone.
     */
    public static String buildSubject(String cn, User user) throws SignatureException {
        if (StringUtils.isBlank(cn)) {
            throw new SignatureException("CN ne peut pas être null");
        }
        if (user == null) {
            return "CN=" + cn;
        }

        List<String> params = new ArrayList<>();
        params.add("CN=" + cn);
        params.add("SN=" + replaceSpecialChar(user.getNomUser()));
        params.add("GN=" + replaceSpecialChar(user.getPrenomUser()));


        String siren = user.getSiren();


        if (Boolean.TRUE.equals(user.getPersonneMorale()) && !StringUtils.isBlank(user.getDenomination()) && !StringUtils.isBlank(siren)) {
            // Spaces are removed from the SIREN before it is appended after the fixed digits in
            // the OU value.
            siren = siren.replace(" ", "");
            params.add("O=" + replaceSpecialChar(user.getDenomination()));
            params.add("OU=" + replaceSpecialChar("0002" + siren));
        }

        if (user.getIdUser() != null && !StringUtils.isBlank(user.getNomPlateforme())) {
            params.add("OU=" + replaceSpecialChar(user.getNomPlateforme() + " - id " + user.getIdUser()));
        } else if (!StringUtils.isBlank(user.getNomPlateforme())) {
            params.add("OU=" + replaceSpecialChar(user.getNomPlateforme()));
        }

        var phoneUser = user.getPhoneUser();
        if (!StringUtils.isBlank(phoneUser)) {
            params.add("OU=" + replaceSpecialChar(phoneUser));
        }

        var locationUser = user.getLocationUser();

        if (!StringUtils.isBlank(locationUser)) {
            params.add("C=" + replaceSpecialChar(locationUser));
        }

        if (!StringUtils.isBlank(user.getMailUser())) {
            params.add("EMAIL=" + replaceSpecialChar(user.getMailUser()));
        }


        return String.join(SEPARATOR, params);
    }

    /**
     * Returns an empty string for null, so a missing last name still yields "SN=". It escapes the
     * comma and plus signs that separate the parts of a string DN: "x,y+z" becomes "x\,y\+z".
     */
    private static String replaceSpecialChar(String value) {
        if (value == null) {
            return "";
        }
        return value.replace(SEPARATOR, "\\" + SEPARATOR).replace("+", "\\+");
    }

    /**
     * The certificate is signed by its own key, so the authority key identifier is derived from
     * the same public key as the subject key identifier.
     */
    private static AuthorityKeyIdentifier createAuthorityKeyIdentifier(PublicKey publicKey) {

        SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());
        return new BcX509ExtensionUtils().createAuthorityKeyIdentifier(info);
    }

    /**
     * Generates a 2048-bit RSA key pair and a certificate signed by that key, then stores both in
     * an in-memory PKCS12 keystore. The subject comes from buildSubject, while the issuer holds
     * only the CN. The certificate is not a CA and is limited to digital signature and
     * non-repudiation. The alias and password used here are the ones getSignatureScannee relies on
     * to reopen the keystore.
     */
    private static ByteArrayOutputStream getByteArrayOutputStream(SignRequest documentParams) throws NoSuchAlgorithmException, SignatureException, OperatorCreationException, CertificateException, KeyStoreException, IOException {

        // Security.addProvider leaves an already-installed provider in place, so calling this on
        // every signature does not register Bouncy Castle twice.
        Security.addProvider(new BouncyCastleProvider());
        // Génération de la paire de clés
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(2048);
        KeyPair keyPair = keyGen.generateKeyPair();

        // Maps the SN and GN keywords used by buildSubject to the surname and given-name attribute
        // identifiers, since X500Principal would otherwise reject those keywords.
        HashMap<String, String> keywordMap = new HashMap<>();
        keywordMap.put("SN", "2.5.4.4");
        keywordMap.put("GN", "2.5.4.42");

        String cn = getCn(documentParams.getUser());
        String subject = buildSubject(cn, documentParams.getUser());
        X500Principal dn = new X500Principal(subject, keywordMap);

        final Date notBefore = new Date(System.currentTimeMillis() - 1000L); // Évite les problèmes de décalage d'horloge
        final Date notAfter = new Date(System.currentTimeMillis() + 300_000L); // Valide 5 min

        // Construction du certificat X.509
        ContentSigner contentSigner = new JcaContentSignerBuilder(TypeProviderEnum.BC.getSignatureAlgorithm()).setProvider(TypeProviderEnum.BC.getNom()).build(keyPair.getPrivate());
        // The issuer is just "CN=" plus the CN, so it differs from the full subject DN even though
        // both belong to the same key.
        X500Principal issuer = new X500Principal("CN=" + cn);
        // The serial number is the current time in milliseconds, so two certificates made in the
        // same millisecond would share a serial.
        X509CertificateHolder certificateHolder = new JcaX509v3CertificateBuilder(
                issuer,
                BigInteger.valueOf(System.currentTimeMillis()),
                notBefore, notAfter,
                dn,
                keyPair.getPublic()
        )
                .addExtension(Extension.basicConstraints, false, new BasicConstraints(false))
                .addExtension(Extension.authorityKeyIdentifier, false, createAuthorityKeyIdentifier(keyPair.getPublic()))
                .addExtension(Extension.subjectKeyIdentifier, false, createSubjectKeyId(keyPair.getPublic()))

                .addExtension(Extension.keyUsage, true,
                        new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation))
                .addExtension(Extension.extendedKeyUsage, false,
                        new ExtendedKeyUsage(new KeyPurposeId[]{
                                KeyPurposeId.id_kp_clientAuth,
                                KeyPurposeId.id_kp_emailProtection
                        }))
                .build(contentSigner);
        X509Certificate certificate = new JcaX509CertificateConverter().setProvider(TypeProviderEnum.BC.getNom()).getCertificate(certificateHolder);


        // Création du KeyStore PKCS12 avec le certificat généré
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // Loading with nulls creates an empty keystore; without this step, setKeyEntry would throw
        // KeyStoreException.
        ks.load(null, null);
        // The chain holds only the generated certificate, which becomes both the signing
        // certificate and the chain in getSignatureScannee.
        ks.setKeyEntry("alias", keyPair.getPrivate(), "changeit".toCharArray(), new Certificate[]{certificate});


        ByteArrayOutputStream ksStream = new ByteArrayOutputStream();
        ks.store(ksStream, "changeit".toCharArray());
        return ksStream;
    }

    /**
     * Computed from the same encoded key as the authority key identifier, so the two identifiers
     * agree.
     */
    private static SubjectKeyIdentifier createSubjectKeyId(PublicKey pub) {

        SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(pub.getEncoded());
        return new BcX509ExtensionUtils().createSubjectKeyIdentifier(info);
    }


    /**
     * Vérifie si la construction d'une signature de niveau LT est possible.
     * Une signature LT nécessite que le certificat contienne au moins une information de révocation (OCSP ou CRL).
     *
     * @param certificateChain chaine de certificat
     * @return true si LT possible, false sinon
     */
    public static boolean isLtPossible(List<CertificateToken> certificateChain) {

        // Stops at the first certificate that has neither a CRL nor an OCSP address, so one such
        // certificate anywhere in the chain brings the level down to T. An empty list returns
        // true.
        for (CertificateToken certToken : certificateChain) {
            X509Certificate cert = certToken.getCertificate();

            List<String> crlUrls = CertificateUtils.getCrlDistributionPoints(cert);
            List<String> ocspUrls = CertificateUtils.getOcspUrls(cert);

            if (crlUrls.isEmpty() && ocspUrls.isEmpty()) {
                log.warn("Certificat {} ne contient ni OCSP ni CRL !", cert.getSubjectX500Principal().getName());
                return false;
            }
        }
        return true;
    }
}
