/*
 * Signs a document for a remote platform with a locally held private key and returns the file name
 * under which the signed copy was uploaded. signDocument resolves the key entry, then onSelection
 * downloads the input URL, optionally builds a timestamp source, and picks PAdES, XAdES or CAdES
 * from the request's format string. deposerDocumentSigne POSTs the signed bytes to the output URL,
 * and afterwards envoiLog posts a usage record to the crypto server. Download, signing and upload
 * failures become SignatureException with a localized message from messageSource. A second
 * endpoint only checks that a callback URL answers 200.
 */
package com.ralvitia.desktop.domain.signature_en_ligne;

import com.ralvitia.desktop.config.ApplicationProperties;
import com.ralvitia.desktop.config.RestTemplateConfig;
import com.ralvitia.desktop.config.RestTemplateHeaderModifierInterceptor;
import com.ralvitia.desktop.domain.certificat.exceptions.RecuperationCertificatException;
import com.ralvitia.desktop.domain.keystore.KeyStoreService;
import com.ralvitia.desktop.domain.signature.SignatureException;
import com.ralvitia.desktop.domain.signature.SignatureService;
import com.ralvitia.desktop.domain.signature.dtos.FonctionnaliteEnum;
import com.ralvitia.desktop.domain.signature.dtos.InputOutputUrl;
import com.ralvitia.desktop.domain.signature.dtos.PadesSignatureRequest;
import com.ralvitia.desktop.domain.signature.dtos.SignatureEnLigneRequest;
import com.ralvitia.desktop.utilitaire.RalvitiaTimestampDataLoader;
import com.ralvitia.desktop.utilitaire.ChargeurServeursJoignables;
import com.ralvitia.desktop.utilitaire.ServeursInjoignables;
import com.ralvitia.desktop.utilitaire.Util;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.pades.exception.ProtectedDocumentException;
import eu.europa.esig.dss.service.tsp.OnlineTSPSource;
import eu.europa.esig.dss.spi.validation.CertificateVerifier;
import eu.europa.esig.dss.token.AbstractKeyStoreTokenConnection;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.KeyStoreSignatureTokenConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.io.IOUtils;
import org.slf4j.MDC;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestClientResponseException;

@RequestMapping("/signature-en-ligne")
@RestController
@RequiredArgsConstructor
@Slf4j
public class ApplicationSignatureEnLigneController {


    /**
     * Passed as the signing token to all three signature formats.
     */
    private final KeyStoreSignatureTokenConnection remoteToken;

    private final CertificateVerifier certificateVerifier;

    private final KeyStoreService keyStoreService;

    private final RestTemplateConfig restTemplateConfig;

    private final RalvitiaTimestampDataLoader timestampDataLoader;

    private final ApplicationProperties applicationProperties;

    private final MessageSource messageSource;

    private final SignatureService signatureService;

    /**
     * Shared, together with timestampDataLoader, by every ChargeurServeursJoignables built for a
     * timestamp source.
     */
    private final ServeursInjoignables serveursInjoignables;


    @PostMapping("callback")
    public boolean checkOK(@RequestParam String callback) {
        MDC.put("pf", "SIGNATURE_EN_LIGNE");
        ResponseEntity<String> result = restTemplateConfig.getRestTemplate().getForEntity(callback, String.class);
        return result.getStatusCode().value() == 200;
    }

    @PostMapping("sign")
    public String signDocument(@RequestBody SignatureEnLigneRequest signRequest) throws RecuperationCertificatException, IOException, SignatureException {
        MDC.put("pf", "SIGNATURE_EN_LIGNE");
        long start = System.currentTimeMillis();
        URI serveurSignatureUri = URI.create(signRequest.getTspUrl());
        URI dateUri = serveurSignatureUri.resolve("serverDate");
        String alias = signRequest.getCertificateItem().getId();
        boolean smartCard = signRequest.getCertificateItem().isSmartCard();
        // Checked before anything is downloaded, so a missing key costs no network call.
        DSSPrivateKeyEntry privateKeyEntry = keyStoreService.resolvePrivateKeyEntry(alias, smartCard);
        if (privateKeyEntry == null) {
            throw new SignatureException(messageSource.getMessage("error.signature.cle.privee.manquante", null, LocaleContextHolder.getLocale()));
        }
        String fileName = onSelection(signRequest, dateUri, privateKeyEntry, remoteToken);
        String urlPubliqueServeurCrypto = signRequest.getTspUrl();
        if (urlPubliqueServeurCrypto != null) {
            envoiLog(privateKeyEntry.getCertificate().getCertificate(), signRequest.getFormat(), fileName, (int) (System.currentTimeMillis() - start), signRequest.getPlateforme(), urlPubliqueServeurCrypto + "/logSignature", FonctionnaliteEnum.SIGNATURE_EN_LIGNE);
        }
        return fileName;
    }

    private OnlineTSPSource getTspSource(String urlPubliqueServeurCrypto, String plateforme, FonctionnaliteEnum fonctionnalite) {
        OnlineTSPSource onlineTSPSource = new OnlineTSPSource();
        // Timestamp requests go through ChargeurServeursJoignables wrapping the shared data loader
        // rather than through OnlineTSPSource's own loader.
        onlineTSPSource.setDataLoader(new ChargeurServeursJoignables(timestampDataLoader, serveursInjoignables));
        String tspServer = urlPubliqueServeurCrypto + "tokenRFC3161?plateforme=" + plateforme;
        if (fonctionnalite != null) {
            tspServer = tspServer + "&fonctionnalite=" + fonctionnalite.getCode();
        }
        onlineTSPSource.setTspServer(tspServer);
        return onlineTSPSource;
    }


    /**
     * Downloads the input, signs it in the requested format and uploads it; returns the name built
     * for the signed file.
     */
    private String onSelection(SignatureEnLigneRequest request, URI dateUri, DSSPrivateKeyEntry privateKeyEntry, AbstractKeyStoreTokenConnection tokenConnection) throws IOException, SignatureException {

        InputOutputUrl url = request.getUrl();
        String inputUrl = url.getInputUrl();
        URI outputFileUri = URI.create(url.getOutputUrl());

        OnlineTSPSource tspSource = null;
        // Without horodatage, tspSource stays null and that null is handed as is to whichever
        // signature runs.
        if (request.isHorodatage()) {
            String urlPubliqueServeurCrypto = request.getTspUrl();
            String plateforme = request.getPlateforme();
            tspSource = getTspSource(urlPubliqueServeurCrypto, plateforme, FonctionnaliteEnum.SIGNATURE_EN_LIGNE);
        }

        // The download happens before the format is checked, so an unsupported format is only
        // rejected after the document has been fetched.
        DSSDocument documentToSign = telechargerDocumentASigner(inputUrl);

        Date dateSignature = new Date();
        // The pattern yields fourteen digits, year through seconds, which goes into the signed
        // file's name.
        String formatDateNomFichier = Util.formaterDate(dateSignature, "yyyyMMddHHmmss");
        // Effectively final copy: tspSource is reassigned above, so the lambdas below cannot
        // capture it directly.
        OnlineTSPSource horodatage = tspSource;
        // Matching is case-sensitive, so "pades" falls to default; a null format makes the String
        // switch throw NullPointerException.
        switch (request.getFormat()) {
            case "PAdES" -> {
                // Only PAdES asks the server for its date and passes the application name and
                // version; getDate runs inside the supplier, so its network call happens within
                // signer's try.
                DSSDocument signedDocument = signer(() -> signatureService.getSignaturePades(documentToSign, PadesSignatureRequest.builder().certVerifier(certificateVerifier).privateKeyEntry(privateKeyEntry).shaSignature(DigestAlgorithm.SHA256).shaHorodatage(DigestAlgorithm.SHA256).tspSource(horodatage).date(getDate(dateUri)).signingToken(tokenConnection).documentParams(null).appName(applicationProperties.getAppName()).appVersion(applicationProperties.getVersion()).build()));
                return sendSignedDocument(signedDocument, outputFileUri, signatureService.construireCheminFichierSignaturePDF(url.getFileName(), formatDateNomFichier));
            }
            case "XAdES" -> {
                // XAdES and CAdES receive no server date, only the key, digests, optional
                // timestamp source and token.
                DSSDocument signedDocument = signer(() -> signatureService.getSignatureXades(certificateVerifier, privateKeyEntry, documentToSign, DigestAlgorithm.SHA256, DigestAlgorithm.SHA256, horodatage, tokenConnection));
                return sendSignedDocument(signedDocument, outputFileUri, signatureService.construireCheminFichierSignatureXML(url.getFileName(), formatDateNomFichier));
            }
            case "CAdES" -> {
                DSSDocument signedDocument = signer(() -> signatureService.getSignatureCades(certificateVerifier, privateKeyEntry, documentToSign, DigestAlgorithm.SHA256, DigestAlgorithm.SHA256, horodatage, tokenConnection));
                return sendSignedDocument(signedDocument, outputFileUri, signatureService.construireCheminFichierSignatureCades(url.getFileName(), formatDateNomFichier));
            }
            default ->
                    throw new SignatureException(messageSource.getMessage("error.signature.format.non.supporte", null, LocaleContextHolder.getLocale()));
        }
    }

    /**
     * Télécharge le document à signer auprès de la plateforme.
     */
    private DSSDocument telechargerDocumentASigner(String inputUrl) throws IOException, SignatureException {
        log.info("Téléchargement du document à signer depuis {}", inputUrl);
        ResponseEntity<Resource> reponse;
        try {
            // Uses the same RestTemplate as the other calls, so its configuration applies to the
            // download too.
            reponse = restTemplateConfig.getRestTemplate().getForEntity(inputUrl, Resource.class);
        } catch (RestClientResponseException refus) {
            int code = refus.getStatusCode().value();
            log.error("Téléchargement du document à signer refusé, code HTTP {}", code, refus);
            throw new SignatureException(message("error.signature.en.ligne.telechargement.refuse", code), refus);
        } catch (RestClientException injoignable) {
            log.error("Plateforme injoignable au téléchargement du document à signer", injoignable);
            throw new SignatureException(message("error.signature.en.ligne.telechargement.injoignable"), injoignable);
        }
        Resource document = reponse.getBody();
        // A success response with an empty body ends up here, and its status code is reported.
        if (document == null) {
            int code = reponse.getStatusCode().value();
            log.error("Aucun document à signer renvoyé par la plateforme, code HTTP {}", code);
            throw new SignatureException(message("error.signature.en.ligne.telechargement.vide", code));
        }
        // The whole document is read into memory before signing.
        return new InMemoryDocument(document.getInputStream());
    }

    /**
     * Exécute l'une des signatures (PAdES, XAdES ou CAdES) en distinguant les problèmes les plus courants
     * (document verrouillé, mémoire insuffisante) d'un échec de signature générique.
     */
    private DSSDocument signer(Supplier<DSSDocument> signature) throws SignatureException {
        // Taking a Supplier lets each format's call run inside this one try, since none of them
        // throws checked exceptions.
        try {
            return signature.get();
        } catch (ProtectedDocumentException documentProtege) {
            log.error("Document à signer verrouillé", documentProtege);
            throw new SignatureException(message("error.signature.document.verrouille"), documentProtege);
        } catch (OutOfMemoryError memoire) {
            log.error("Mémoire insuffisante pour signer le document", memoire);
            throw new SignatureException(message("error.signature.memoire.insuffisante"), memoire);
        } catch (RuntimeException echec) {
            log.error("Erreur lors de la signature du document", echec);
            throw new SignatureException(message("error.signature.document"), echec);
        }
    }

    /**
     * Only IOException is converted here; the SignatureException for a non-200 status passes
     * through unchanged.
     */
    private String sendSignedDocument(DSSDocument signedDocument, URI uri, String fileName) throws SignatureException {
        try {
            return deposerDocumentSigne(signedDocument, uri, fileName);
        } catch (IOException injoignable) {
            log.error("Plateforme injoignable au dépôt du document signé sur {}", uri, injoignable);
            throw new SignatureException(message("error.signature.en.ligne.depot.injoignable"), injoignable);
        }
    }

    /**
     * Arguments fill the message's placeholders; with none given they arrive as an empty array.
     */
    private String message(String cle, Object... arguments) {
        return messageSource.getMessage(cle, arguments, LocaleContextHolder.getLocale());
    }

    private String deposerDocumentSigne(DSSDocument signedDocument, URI uri, String fileName) throws IOException, SignatureException {
        log.info("Upload to {}", uri);
        // The proxy is chosen for this exact target URL, because the upload bypasses RestTemplate.
        URLConnection con = uri.toURL().openConnection(restTemplateConfig.getProxy(uri.toString()));
        HttpURLConnection http = (HttpURLConnection) con;
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setUseCaches(false);
        http.setDefaultUseCaches(false);
        // Chunked streaming sends the body in 4096-byte pieces instead of buffering it whole
        // before sending.
        http.setChunkedStreamingMode(4096);
        http.setRequestProperty("Content-Type", "application/octet-stream; charset=UTF-8");
        InputStream is = signedDocument.openStream();
        int code;
        // Le flux du document et la connexion sont rendus aussi quand l'envoi échoue
        try {
            // The length is whatever available() reports on the freshly opened stream, before
            // anything has been read.
            http.setRequestProperty("Content-Length", String.valueOf(is.available()));
            http.setRequestProperty("Content-Disposition", "attachment; filename=" + fileName);
            http.setRequestProperty("Transfer-Encoding", "chunked");
            // The static user agent is copied by hand because this connection does not go through
            // RestTemplate interceptors.
            if (RestTemplateHeaderModifierInterceptor.userAgent != null) {
                http.setRequestProperty("user-agent", RestTemplateHeaderModifierInterceptor.userAgent);
            }
            http.setRequestProperty("host", uri.getHost());


            // All headers must be set before connect; HttpURLConnection rejects setRequestProperty
            // once connected.
            http.connect();

            OutputStream os = http.getOutputStream();
            try {
                IOUtils.copy(is, os);
            } finally {
                // Closing the output stream ends the request body, which has to happen before the
                // response code can be read.
                IOUtils.closeQuietly(os);
            }

            code = http.getResponseCode();
        } finally {
            // Runs on every path, so the document stream is closed and the connection released
            // even when the upload throws.
            IOUtils.closeQuietly(is);
            http.disconnect();
        }
        // Only exactly 200 counts as success; 201 or 204 raise SignatureException with the code in
        // the message.
        if (code != 200) {
            throw new SignatureException(messageSource.getMessage("error.signature.envoi.echec", new Object[]{code}, LocaleContextHolder.getLocale()));
        }
        return fileName;

    }

    /**
     * Reads the server clock as milliseconds since the epoch, so a body of n gives new Date(n); a
     * null URI, a non-200 status, a null body or any exception falls back to local time.
     */
    private Date getDate(URI dateUri) {
        if (dateUri != null) {
            log.info("Récupération de la date du serveur : {}", dateUri);
            try {
                ResponseEntity<Long> result = restTemplateConfig.getRestTemplate().getForEntity(dateUri.toString(), Long.class);
                if (result.getStatusCode().value() == 200) {
                    Long reponse = result.getBody();
                    log.info("La réponse est {}", reponse);
                    if (reponse == null) {
                        return new Date();
                    }
                    return new Date(reponse);
                } else {
                    return new Date();
                }
            } catch (Exception e) {
                log.error("Failed to retrieve server date from URI: {}", dateUri, e);
                // continue below
            }
        }
        return new Date();
    }

    // log signature
    private void envoiLog(X509Certificate certificat, String typeSignature, String fileName, int tempsRequete, String plateforme, String logURL, FonctionnaliteEnum fonctionnalite) {

        if (logURL == null) {
            log.info("communication impossible avec le serveur. URL n'est pas presente");
            return;
        }

        try {

            MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
            // The DER-encoded certificate is sent as MIME Base64, which breaks lines every 76
            // characters with CRLF.
            params.add("certificat", Base64.getMimeEncoder().encodeToString(certificat.getEncoded()));
            params.add("typeSignature", typeSignature);
            params.add("nomFichier", fileName);
            params.add("plateforme", plateforme);
            params.add("tempsRequete", Integer.toString(tempsRequete));
            if (fonctionnalite != null) {
                params.add("fonctionnalite", fonctionnalite.getCode());
            }
            // With no headers given, RestTemplate writes the string multi-value map as a
            // form-urlencoded body.
            HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<>(params, null);

            restTemplateConfig.getRestTemplate().postForObject(logURL, request, String.class);
        } catch (Exception e) {
            // end of method, no point trying to handle this exception.
            log.error("Failed to send online signature log to URL: {}", logURL, e);
        }
    }

}
