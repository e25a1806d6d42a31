/*
 * Exposes the signing endpoints under /signature and routes each signing request by its type.
 * VOLEE and SCANNEE requests go to SignatureService; every other type first resolves a private key
 * through KeyStoreService and then goes through the protected onSelection overload. That overload
 * gets the output path and the signed document from the service, streams the document to disk,
 * deletes the partial file on failure, verifies the result, and can send a background log. The
 * public sign-file endpoint turns every failure, including overlap alerts, locked documents and
 * memory exhaustion, into a SignatureException with a localized message.
 */
package com.ralvitia.desktop.domain.signature;

import com.ralvitia.desktop.domain.certificat.exceptions.RecuperationCertificatException;
import com.ralvitia.desktop.domain.keystore.KeyStoreService;
import com.ralvitia.desktop.domain.signature.dtos.DocumentSignableResponse;
import com.ralvitia.desktop.domain.signature.dtos.FileRequest;
import com.ralvitia.desktop.domain.signature.dtos.FonctionnaliteEnum;
import com.ralvitia.desktop.domain.signature.dtos.MotifNonSignable;
import com.ralvitia.desktop.domain.signature.dtos.SignAcceptPolitiqueRequest;
import com.ralvitia.desktop.domain.signature.dtos.SignRequest;
import com.ralvitia.desktop.domain.signature.dtos.SignatureExistanteResponse;
import com.ralvitia.desktop.domain.signature.dtos.SignatureProduiteResponse;
import com.ralvitia.desktop.domain.system.MemoireDTO;
import com.ralvitia.desktop.domain.system.MonitoringController;

import eu.europa.esig.dss.pades.exception.ProtectedDocumentException;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.slf4j.MDC;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/signature")
@RestController
@RequiredArgsConstructor
@Slf4j
public class ApplicationSignatureController {

    private final KeyStoreService keyStoreService;
    private final SignatureService signatureService;
    private final MonitoringController monitoringController;
    private final MessageSource messageSource;

    /**
     * Forwards to the service; the Integer it returns is what the send-code endpoint takes as its
     * path id.
     */
    @PostMapping(value = "sign-volee/init-request")
    public Integer initRequest(@RequestBody SignRequest signRequest) throws SignatureException {
        return signatureService.initRequest(signRequest);
    }

    @PostMapping(value = "sign-volee/{id}/send-code")
    public Integer sendCode(@PathVariable Integer id, @RequestBody SignRequest signRequest) throws SignatureException {
        return signatureService.sendCode(id, signRequest);
    }

    /**
     * Acceptation de la politique de signature
     */
    @PostMapping(value = "sign-volee/{id}/accept-politique")
    public Boolean acceptPolitique(@PathVariable Long id, @RequestBody SignAcceptPolitiqueRequest signRequest) throws SignatureException {
        // The id here is a Long, unlike the Integer id taken by send-code.
        return signatureService.acceptPolitique(id, signRequest);
    }

    @PostMapping(value = "sign-file")
    public SignatureProduiteResponse onSelection(@RequestBody SignRequest signRequest) throws SignatureException {
        // Rejects the request before any work starts: a missing path, a null or empty format, or a
        // null type would otherwise fail later, for instance in the switch or in the name() call
        // used for the log tag.
        if (signRequest == null || signRequest.getFilesToSign() == null
                || signRequest.getFilesToSign().getPath() == null
                || signRequest.getFilesToSign().getFormat() == null
                || signRequest.getFilesToSign().getFormat().isEmpty()
                || signRequest.getTypeSignature() == null) {
            throw new SignatureException(messageSource.getMessage("error.signature.requete.invalide", null, LocaleContextHolder.getLocale()));
        }

        try {
            // Tags later log lines on this thread with the lowercased type name; for example,
            // VOLEE gives APPLICATION_SIGNATURE_volee.
            MDC.put("pf", "APPLICATION_SIGNATURE_" + signRequest.getTypeSignature().name().toLowerCase(Locale.ROOT));
            // Any type other than VOLEE and SCANNEE is treated as an electronic signature that
            // needs a certificate; only that path returns level, timestamp and validation data.
            return switch (signRequest.getTypeSignature()) {
                case VOLEE -> SignatureProduiteResponse.sansNiveau(signatureService.signDocument(signRequest));
                case SCANNEE -> SignatureProduiteResponse.sansNiveau(signScannedDocument(signRequest));
                default -> signElectroniqueDocument(signRequest);
            };
        } catch (SignatureException e) {
            log.error("Erreur lors de la signature du document", e);
            throw e;
        } catch (ChevauchementSignatureException chevauchement) {
            String msg = messageSource.getMessage("error.signature.position.chevauchement", null, LocaleContextHolder.getLocale());
            log.error(msg, chevauchement);
            throw new SignatureException(msg);
        } catch (ProtectedDocumentException documentProtege) {
            String msg = messageSource.getMessage("error.signature.document.verrouille", null, LocaleContextHolder.getLocale());
            log.error(msg, documentProtege);
            throw new SignatureException(msg);
        } catch (RecuperationCertificatException recuperation) {
            log.error("Clé de signature indisponible", recuperation);
            throw new SignatureException(recuperation.getMessage());
        } catch (OutOfMemoryError out) {
            String msg = messageSource.getMessage("error.signature.memoire.insuffisante", null, LocaleContextHolder.getLocale());
            log.error(msg, out);
            throw new SignatureException(msg);
        } catch (Exception e) {
            log.error("Erreur lors de la signature du document", e);
            throw new SignatureException(messageSource.getMessage("error.signature.document", null, LocaleContextHolder.getLocale()));
        }
    }

    @GetMapping("signatures-existantes")
    public List<SignatureExistanteResponse> signaturesExistantes(@RequestParam String path) {
        return signatureService.getSignaturesExistantes(path);
    }

    @GetMapping("can-sign-file")
    public DocumentSignableResponse canSignFileOnSelection(@RequestParam String path) {
        // A null path gets a refusal response with FICHIER_INTROUVABLE instead of an exception.
        if (path == null) {
            log.error("Erreur lors de la signature du document. Le chemin du fichier est null");
            return DocumentSignableResponse.refuse(MotifNonSignable.FICHIER_INTROUVABLE);
        }
        return signatureService.getDocumentSignable(path);
    }

    /**
     * Checks image, position, canvas and user in that order, and reports only the first one that
     * is missing.
     */
    private String signScannedDocument(SignRequest signRequest) throws SignatureException {
        if (signRequest.getImageSignature() == null || signRequest.getImageSignature().isEmpty()) {
            throw new SignatureException(messageSource.getMessage("error.signature.image.manquante", null, LocaleContextHolder.getLocale()));
        }
        if (signRequest.getPosition() == null) {
            throw new SignatureException(messageSource.getMessage("error.signature.position.manquante", null, LocaleContextHolder.getLocale()));
        }
        if (signRequest.getCanevasPosition() == null) {
            throw new SignatureException(messageSource.getMessage("error.signature.canvas.manquant", null, LocaleContextHolder.getLocale()));
        }
        if (signRequest.getUser() == null) {
            throw new SignatureException(messageSource.getMessage("error.signature.utilisateur.manquant", null, LocaleContextHolder.getLocale()));
        }
        return signatureService.signScannedDocument(signRequest);
    }

    private SignatureProduiteResponse signElectroniqueDocument(SignRequest signRequest) throws SignatureException, FileNotFoundException, RecuperationCertificatException {
        if (signRequest.getCertificateItem() == null) {
            throw new SignatureException(messageSource.getMessage("error.signature.certificat.manquant", null, LocaleContextHolder.getLocale()));
        }
        // The memory figures are logged in MB by dividing twice by 1024 with integer truncation;
        // for example, 268435456 becomes 256.
        MemoireDTO memoireDTO = monitoringController.getMemory();
        log.info("Free memory {} MB", memoireDTO.getMemoireLibre() / 1024 / 1024);
        log.info("MaxFree memory {} MB", memoireDTO.getMaxMemoireLibre() / 1024 / 1024);

        // The certificate item's id is used as the key-store alias, and the smart-card flag
        // selects which store resolves it.
        String alias = signRequest.getCertificateItem().getId();
        boolean smartCard = signRequest.getCertificateItem().isSmartCard();
        log.info("Certificat retenu : alias {}, support {}", alias, smartCard ? "carte" : "logiciel");
        DSSPrivateKeyEntry dssPrivateKeyEntry = keyStoreService.resolvePrivateKeyEntry(alias, smartCard);
        // A null entry means no usable key for that alias, which is reported as a missing private
        // key.
        if (dssPrivateKeyEntry == null) {
            throw new SignatureException(messageSource.getMessage("error.signature.cle.privee.manquante", null, LocaleContextHolder.getLocale()));
        }
        return onSelection(dssPrivateKeyEntry, signRequest);
    }

    /**
     * Can also be called directly with an already resolved key; it writes the signed file,
     * verifies it, and builds the response with the written path.
     */
    protected SignatureProduiteResponse onSelection(DSSPrivateKeyEntry dssPrivateKeyEntry, SignRequest signRequest) throws SignatureException {
        final FileRequest fileToSign = signRequest.getFilesToSign();

        // Timing starts before the path is built, so the duration covers signing, writing and
        // verification.
        long start = System.currentTimeMillis();
        String signingFile = signatureService.construireCheminFichierSignature(fileToSign.getFormat(), fileToSign.getPath());
        // The signature is produced before the output file is opened, so a signing failure leaves
        // no file to clean up.
        SignatureProduite produite = signatureService.signer(dssPrivateKeyEntry, signRequest);

        // Écriture directe via streaming pour gérer les gros fichiers
        // Évite de charger tout le document en mémoire
        try (var input = produite.document().openStream();
             var output = new FileOutputStream(signingFile)) {

            // Buffer de 8 KB pour streaming efficace
            byte[] buffer = new byte[8192];
            int bytesRead;
            // Copies in 8 KB chunks until read returns -1, so the signed document is never held
            // whole in a byte array here.
            while ((bytesRead = input.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
            output.flush();
        } catch (IOException e) {
            log.error("Failed to write signed document to file: {}", signingFile, e);
            // The partially written file is deleted before rethrowing, so no truncated signed
            // document is left at the output path.
            signatureService.supprimerFichierIncomplet(signingFile);
            throw new SignatureException(
                    messageSource.getMessage("error.signature.document", null, LocaleContextHolder.getLocale()) + ": " + e.getMessage(), e);
        } catch (RuntimeException e) {
            // Une exception non-IOException : nettoyer et propager
            signatureService.supprimerFichierIncomplet(signingFile);
            // Other runtime failures also delete the partial file and are rethrown unchanged, to
            // be mapped by the sign-file handlers.
            throw e;
        }

        // Validation post-signature
        signatureService.verifierSignatureProduite(signingFile);

        // start is reused to hold the elapsed milliseconds; it is later cast to int for the log
        // call.
        start = System.currentTimeMillis() - start;
        log.info("Signature terminée en {} ms", start);

        String urlPubliqueServeurCrypto = signRequest.getTspUrl();
        // The background log is sent only when a TSP URL is given; /logSignature is appended to
        // that URL.
        if (urlPubliqueServeurCrypto != null) {
            FonctionnaliteEnum fonctionnalite = signatureService.getFonctionnaliteFromTypeSignature(signRequest.getTypeSignature());
            signatureService.envoiLogEnArrierePlan(
                dssPrivateKeyEntry.getCertificate().getCertificate(),
                fileToSign.getFormat(),
                fileToSign,
                (int) start,
                signRequest.getPlateforme(),
                urlPubliqueServeurCrypto + "/logSignature",
                fonctionnalite
            );
        }
        // The response carries the written path together with the level, timestamp and validation
        // data from the signing result.
        return SignatureProduiteResponse.builder()
                .chemin(signingFile)
                .niveau(produite.niveau())
                .horodatage(produite.horodatage())
                .donneesDeValidation(produite.donneesDeValidation())
                .build();
    }

}
