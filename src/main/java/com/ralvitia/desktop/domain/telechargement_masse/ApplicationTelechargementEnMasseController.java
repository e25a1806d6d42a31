/*
 * Exposes local HTTP endpoints that drive a bulk download of envelope files from a remote MPE
 * platform through MpeWs. A caller first totals the files for a list of envelopes, loads envelope
 * or offer metadata, pages through an envelope's file list, then downloads each file into a folder
 * built under a directory it chooses. The only shared state is the SLF4J MDC, which each endpoint
 * fills on the request thread so later log lines carry the platform tag, the platform URL and the
 * envelope or offer id. A last endpoint hands a summary of the run to the signature service in the
 * background.
 */
package com.ralvitia.desktop.domain.telechargement_masse;

import com.ralvitia.desktop.domain.signature.SignatureService;
import com.ralvitia.desktop.domain.telechargement_masse.dtos.PageFichier;
import com.ralvitia.desktop.domain.telechargement_masse.dtos.TelechargementEnMasseFichierPDownloadProcess;
import com.ralvitia.desktop.domain.telechargement_masse.dtos.TelechargementEnMasseLogRequest;
import com.ralvitia.desktop.domain.telechargement_masse.dtos.TelechargementEnMasseRequestInit;
import com.ralvitia.desktop.utilitaire.FolderNameUtils;
import com.ralvitia.desktop.ws.MpeWs;
import com.ralvitia.desktop.ws.dtos.EnveloppePostule;
import com.ralvitia.desktop.ws.dtos.HydraEnveloppeResponse;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.slf4j.MDC;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestClientException;

/**
 * Spring REST controller under /telechargement-en-masse; its three collaborators arrive through
 * the Lombok all-args constructor, one parameter per final field.
 */
@Slf4j
@RequestMapping("/telechargement-en-masse")
@RestController
@AllArgsConstructor
public class ApplicationTelechargementEnMasseController {

    private static final String MDC_PF = "TELECHARGEMENT_EN_MASSE";
    /**
     * MDC key that holds the envelope or offer id of the current request; the count endpoint sets
     * it to null.
     */
    private static final String MDC_UTILISATEUR = "utilisateur";
    private static final String LOG_VERIFICATION_PARAMS = "Vérification de l'ensemble des parametres";
    /**
     * Message key resolved through MessageSource in the request locale, used both for the logged
     * error and for the thrown IOException.
     */
    private static final String ERROR_FICHIERS_ENVELOPPE = "error.telechargement.fichiers.enveloppe";

    private final MpeWs mpeWs;
    private final SignatureService signatureService;
    private final MessageSource messageSource;

    /**
     * Returns the total number of files across the request's envelopes by summing each envelope's
     * totalItems. A failing or null lookup is logged and counted as 0 rather than aborting, so
     * envelopes answering 3, an error and 5 give 8, and an empty envelope list gives 0.
     */
    @PostMapping("/nb-fichiers")
    public Integer getNbFichiers(@RequestBody TelechargementEnMasseRequestInit telechargementEnMasseAppel) throws IOException {

        // MDC is thread-local, so these values tag only log lines written on this request's
        // thread.
        MDC.put("pf", MDC_PF);
        MDC.put("org", telechargementEnMasseAppel.getMpeUrl());
        MDC.put(MDC_UTILISATEUR, null);
        log.info(LOG_VERIFICATION_PARAMS);
        return telechargementEnMasseAppel.getEnveloppes().stream()
                .map(idEnv -> {
                    try {
                        var fichierEnveloppe = mpeWs.getFichiersEnveloppe(telechargementEnMasseAppel.getMpeUrl(), telechargementEnMasseAppel.getToken(), idEnv, false, null, null);
                        if (fichierEnveloppe == null) {
                            // Thrown only to reach the catch below, which turns a missing response
                            // into a logged 0.
                            throw new IOException(messageSource.getMessage(ERROR_FICHIERS_ENVELOPPE, null, LocaleContextHolder.getLocale()));
                        }
                        return fichierEnveloppe.getTotalItems();
                    } catch (IOException | RestClientException e) {
                        log.error(messageSource.getMessage(ERROR_FICHIERS_ENVELOPPE, null, LocaleContextHolder.getLocale()), e);
                        return 0;
                    }
                })
                .reduce(0, Integer::sum);
    }


    /**
     * Returns one envelope's metadata straight from the platform; EnveloppePostule is the same
     * type the download endpoints receive in their body to name folders.
     */
    @PostMapping("/{enveloppeId}/init")
    public EnveloppePostule getEnveloppe(@PathVariable String enveloppeId, @RequestBody TelechargementEnMasseRequestInit telechargementEnMasseAppel) throws IOException {
        MDC.put("pf", MDC_PF);
        MDC.put("org", telechargementEnMasseAppel.getMpeUrl());
        MDC.put(MDC_UTILISATEUR, enveloppeId);
        log.info(LOG_VERIFICATION_PARAMS);
        return mpeWs.getEnveloppe(telechargementEnMasseAppel.getMpeUrl(), telechargementEnMasseAppel.getToken(), enveloppeId);
    }

    /**
     * Same flow as the envelope init, but fetches an offer and returns the platform's Hydra
     * envelope response as is.
     */
    @PostMapping("/{offreId}/initOffre")
    public HydraEnveloppeResponse getOffre(@PathVariable String offreId, @RequestBody TelechargementEnMasseRequestInit telechargementEnMasseAppel) throws IOException {
        MDC.put("pf", MDC_PF);
        MDC.put("org", telechargementEnMasseAppel.getMpeUrl());
        MDC.put(MDC_UTILISATEUR, offreId);
        log.info(LOG_VERIFICATION_PARAMS);
        return mpeWs.getOffre(telechargementEnMasseAppel.getMpeUrl(), telechargementEnMasseAppel.getToken(), offreId);
    }

    /**
     * Fetches one page of an envelope's files using the page and size from the body, and echoes
     * them into PageFichier next to totalItems so the caller can tell when the last page is
     * reached. A null response becomes an IOException, not an empty page.
     */
    @PostMapping("/{enveloppeId}/process")
    public PageFichier getFichierPage(@PathVariable String enveloppeId, @RequestBody TelechargementEnMasseRequestInit telechargementEnMasseAppel) throws IOException {
        MDC.put("pf", MDC_PF);
        MDC.put("org", telechargementEnMasseAppel.getMpeUrl());
        MDC.put(MDC_UTILISATEUR, enveloppeId);
        log.info(LOG_VERIFICATION_PARAMS);
        var enveloppe = mpeWs.getFichiersEnveloppe(telechargementEnMasseAppel.getMpeUrl(), telechargementEnMasseAppel.getToken(), enveloppeId, true, telechargementEnMasseAppel.getPage(), telechargementEnMasseAppel.getSize());
        if (enveloppe == null) {
            throw new IOException(messageSource.getMessage(ERROR_FICHIERS_ENVELOPPE, null, LocaleContextHolder.getLocale()));
        }
        var pageFichier = new PageFichier();
        pageFichier.setTotalItems(enveloppe.getTotalItems());
        pageFichier.setList(enveloppe.getList());
        pageFichier.setPage(telechargementEnMasseAppel.getPage());
        pageFichier.setSize(telechargementEnMasseAppel.getSize());
        return pageFichier;
    }

    /**
     * Downloads one file into the envelope folder under initialDirectory. The base directory must
     * already exist, while the envelope folder is created on demand; the method returns TRUE
     * whenever no exception is thrown.
     */
    @PostMapping("/{enveloppeId}/download-fichier")
    public Boolean downloadFichier(@PathVariable String enveloppeId, @RequestBody TelechargementEnMasseFichierPDownloadProcess fichierPDownloadProcess) throws IOException {
        MDC.put("pf", MDC_PF);
        MDC.put("org", fichierPDownloadProcess.getMpeUrl());
        MDC.put(MDC_UTILISATEUR, enveloppeId);
        log.info(LOG_VERIFICATION_PARAMS);
        var initialDir = FolderNameUtils.requireExistingDirectory(fichierPDownloadProcess.getInitialDirectory());
        var enveloppeFolder = getEnveloppeFolder(
                initialDir,
                fichierPDownloadProcess.getEnveloppe()
        );
        // The label becomes the file name on disk; without one, the id minus its media-object path
        // is used, so "/api/v2/media-objects/42" gives "42".
        var libelle = fichierPDownloadProcess.getFichier().getLibelle();
        if (libelle == null) {
            libelle = fichierPDownloadProcess.getFichier().getIdFichier().replace("/api/v2/media-objects/", "");
        }
        // The name is resolved against the envelope folder before anything is fetched; the
        // download only runs if this call returns normally.
        FolderNameUtils.resolveInside(new File(enveloppeFolder), libelle);
        mpeWs.downloadFichier(fichierPDownloadProcess.getMpeUrl(), fichierPDownloadProcess.getToken(), fichierPDownloadProcess.getFichier().getIdFichier(), enveloppeFolder, libelle);
        return Boolean.TRUE;
    }


    /**
     * Same as downloadFichier, but the envelope folder is nested inside a per-response folder,
     * giving two levels under initialDirectory; offreId is used only for the MDC.
     */
    @PostMapping("/{enveloppeId}/{offreId}/download-fichier")
    public Boolean downloadFichierParOffre(@PathVariable String enveloppeId, @PathVariable String offreId, @RequestBody TelechargementEnMasseFichierPDownloadProcess fichierPDownloadProcess) throws IOException {
        MDC.put("pf", MDC_PF);
        MDC.put("org", fichierPDownloadProcess.getMpeUrl());
        MDC.put(MDC_UTILISATEUR, enveloppeId);
        MDC.put("offreId", offreId);
        log.info(LOG_VERIFICATION_PARAMS);
        var initialDir = FolderNameUtils.requireExistingDirectory(fichierPDownloadProcess.getInitialDirectory());
        var enveloppeFolder = getOffreAndEnveloppeFolder(
                initialDir,
                fichierPDownloadProcess.getEnveloppe()
        );
        var libelle = fichierPDownloadProcess.getFichier().getLibelle();
        if (libelle == null) {
            libelle = fichierPDownloadProcess.getFichier().getIdFichier().replace("/api/v2/media-objects/", "");
        }
        FolderNameUtils.resolveInside(new File(enveloppeFolder), libelle);
        mpeWs.downloadFichier(fichierPDownloadProcess.getMpeUrl(), fichierPDownloadProcess.getToken(), fichierPDownloadProcess.getFichier().getIdFichier(), enveloppeFolder, libelle);
        return Boolean.TRUE;
    }


    /**
     * Builds, creates if absent and returns the absolute path of the envelope folder inside
     * userFolder. With depot 12, type "candidature", lot 3 and company name "Alpha" (left
     * unchanged by sanitizing) the name is EL_12_Enveloppe_Candidature_Lot_3_Alpha.
     */
    private String getEnveloppeFolder(File userFolder, EnveloppePostule enveloppePostule) throws IOException {
        // Any type other than Candidature, in any case and including null, is filed as Offre.
        var enveloppeType = "Candidature".equalsIgnoreCase(enveloppePostule.getType()) ? "Candidature" : "Offre";
        var numeroLot = "";
        // The lot suffix appears only for positive lot numbers; null or 0 leaves it out.
        if (enveloppePostule.getNumeroLot() != null && enveloppePostule.getNumeroLot() > 0) {
            numeroLot = "_Lot_" + enveloppePostule.getNumeroLot();
        }
        // Placeholder used when the platform sends no company name.
        var raisonSociale = "raison_sociale";
        if (enveloppePostule.getRaisonSociale() != null) {
            raisonSociale = FolderNameUtils.sanitizeFolderName(enveloppePostule.getRaisonSociale());
        }
        var enveloppeFolderName = "EL_" + enveloppePostule.getNumeroDepot() + "_Enveloppe_" + enveloppeType + numeroLot + "_" + raisonSociale;
        var enveloppeFolderFile = FolderNameUtils.resolveInside(userFolder, enveloppeFolderName);
        if (!enveloppeFolderFile.exists()) {
            enveloppeFolderFile.mkdirs();
        }
        return enveloppeFolderFile.getAbsolutePath();
    }


    /**
     * Creates the outer folder EL_<depot>_<name>_REPONSE under userFolder, then the usual envelope
     * folder inside it; depot 12, name Alpha, type Offre and no lot give
     * EL_12_Alpha_REPONSE/EL_12_Enveloppe_Offre_Alpha.
     */
    private String getOffreAndEnveloppeFolder(File userFolder, EnveloppePostule enveloppePostule) throws IOException {
        var raisonSociale = "raison_sociale";
        if (enveloppePostule.getRaisonSociale() != null) {
            raisonSociale = FolderNameUtils.sanitizeFolderName(enveloppePostule.getRaisonSociale());
        }
        var enveloppeFolderName = "EL_" + enveloppePostule.getNumeroDepot() + "_" + raisonSociale + "_REPONSE";
        var enveloppeFolderFile = FolderNameUtils.resolveInside(userFolder, enveloppeFolderName);
        if (!enveloppeFolderFile.exists()) {
            enveloppeFolderFile.mkdirs();
        }
        return getEnveloppeFolder(enveloppeFolderFile, enveloppePostule);
    }


    /**
     * Forwards the run summary to the signature service at the TSP URL plus "/logTelechargement".
     * runAsync without an executor uses the common ForkJoinPool, so the endpoint returns at once
     * and a failure only appears in the log, never in the HTTP response.
     */
    @PostMapping("/log")
    public void envoiLogTelechargement(@RequestBody TelechargementEnMasseLogRequest logRequest) {
        CompletableFuture.runAsync(() -> {
            try {
                // Construire l'URL du service de signature
                String urlPubliqueServeurCrypto = logRequest.getTspUrl();
                
                // Appeler directement le service de signature
                signatureService.envoiLogTelechargement(logRequest, urlPubliqueServeurCrypto + "/logTelechargement");
            } catch (Exception e) {
                log.error("Failed to send mass download log to: {}", logRequest.getTspUrl() + "/logTelechargement", e);
            }
        });
    }
}
