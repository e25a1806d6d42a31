/*
 * Exposes HTTP endpoints under dossier-volumineux that hand large-folder work to
 * DossiersVolumineuxServices: descriptor fetch, generation and sending, upload, download, folder
 * hashing, logging, ping and progress. Each handler first tags the logging MDC with a "pf" flow
 * value and, in most cases, an "org" id before delegating. Download, hashing, descriptor
 * generation and upload call the service's async methods and answer "OK" as soon as that call
 * returns. Progress is then read by uuid through /progress.
 */
package com.ralvitia.desktop.domain.dossier_volumineux;

import com.ralvitia.desktop.domain.dualkeys.MessageDTO;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.MDC;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("dossier-volumineux")
@RestController
@Slf4j
public class DossierVolumineuxController {

    private final DossiersVolumineuxServices dossiersVolumineuxServices;

    public DossierVolumineuxController(DossiersVolumineuxServices dossiersVolumineuxServices) {
        this.dossiersVolumineuxServices = dossiersVolumineuxServices;
    }

    @GetMapping("/descripteur/{sessionId}")
    public Entete getDescripteur(@PathVariable String sessionId, @RequestParam String urlEnvol) {
        // Here "org" is the session id from the path, whereas the upload-side handlers use the
        // request uuid.
        MDC.put("pf", "DOSSIER_VOLUMINEUX_DOWNLOAD");
        MDC.put("org", sessionId);
        return this.dossiersVolumineuxServices.getDescripteur(sessionId, urlEnvol);
    }

    @PostMapping("/download")
    public String downloadFile(@RequestBody TusUploadRequest request) {
        // Only "pf" is set here; no "org" key is added for this request.
        MDC.put("pf", "DOSSIER_VOLUMINEUX_DOWNLOAD");
        // The "OK" only confirms that the request was handed to the service, not that the download
        // finished.
        this.dossiersVolumineuxServices.asyncDownload(request);
        return "OK";
    }

    @PostMapping("/digest-dossier")
    public String verifierDossier(@RequestBody HashRequest request) {
        // Same pattern as download: only "pf" is tagged, and the reply does not wait for the hash.
        MDC.put("pf", "DOSSIER_VOLUMINEUX_DOWNLOAD");
        this.dossiersVolumineuxServices.asyncGenerateHashDossier(request);
        return "OK";
    }

    @GetMapping("/ping")
    public Boolean ping(@RequestParam String urlEnvol) {
        MDC.put("pf", "DOSSIER_VOLUMINEUX");
        return this.dossiersVolumineuxServices.ping(urlEnvol);
    }

    @PostMapping("/generate-descripteur")
    public String generateFichierDescripteur(@RequestBody DossierVolumineuxGenerationRequest request) {
        MDC.put("pf", "DOSSIER_VOLUMINEUX_UPLOAD");
        MDC.put("org", request.getUuid());
        this.dossiersVolumineuxServices.asyncGenerateFichierDescripteur(request);
        return "OK";
    }

    @PostMapping("/upload")
    public String upload(@RequestBody TusUploadRequest upload) {
        MDC.put("pf", "DOSSIER_VOLUMINEUX_UPLOAD");
        MDC.put("org", upload.getUuid());
        this.dossiersVolumineuxServices.asyncUpload(upload);
        return "OK";
    }

    @PostMapping("/log")
    public MessageDTO sendLog(@RequestBody LogRequest upload) {
        MDC.put("pf", "DOSSIER_VOLUMINEUX");
        MDC.put("org", upload.getUuid());
        // sendLog runs first, and its result is passed to getMessageDTO to build the reply.
        return this.dossiersVolumineuxServices.getMessageDTO(this.dossiersVolumineuxServices.sendLog(upload));
    }

    @GetMapping("/progress")
    public ProgressAsyncTreatment getProgress(@RequestParam String uuid) {
        MDC.put("pf", "DOSSIER_VOLUMINEUX");
        MDC.put("org", uuid);
        // Returns the service's progress state for this uuid, the same id used to tag the async
        // requests.
        return this.dossiersVolumineuxServices.getProgress(uuid);
    }

    @PostMapping("/send-descripteur")
    public MessageDTO sendFichierDescripteur(@RequestBody SendDescripteurRequest request) {
        MDC.put("pf", "DOSSIER_VOLUMINEUX_UPLOAD");
        MDC.put("org", request.getUuid());
        // Unlike the async endpoints, this one returns the service's MessageDTO directly.
        return this.dossiersVolumineuxServices.sendFichierDescripteur(request);
    }
}
