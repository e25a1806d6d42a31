/*
 * Asks the desktop window to show a dialog by sending it a form POST, then waits up to five
 * minutes for the user's answer. The request body holds the dialog's parameters plus those of an
 * optional certificate to display. Any runtime failure or empty body becomes a response marked
 * dismissed with reason CLOSE, so callers never get an exception from this path.
 */
package com.ralvitia.desktop.domain.dialog;

import com.ralvitia.desktop.config.RestTemplateConfig;
import com.ralvitia.desktop.domain.dialog.dtos.CertificatAffiche;
import com.ralvitia.desktop.domain.dialog.dtos.DialogResponseDTO;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.util.MultiValueMap;

/**
 * Fait afficher une boîte de dialogue par la fenêtre du poste et rend la réponse de l'utilisateur.
 */
@Service
@Slf4j
public class DialogService {

    /**
     * Short connection timeout of 2 s, so an absent window is detected quickly instead of holding
     * up the caller.
     */
    private static final int DELAI_CONNEXION_MS = 2_000;
    /**
     * Temps laissé à l'utilisateur pour répondre.
     */
    private static final int DELAI_REPONSE_MS = 300_000;

    private final RestTemplateConfig restTemplateConfig;
    private final String urlFenetre;

    /**
     * The window URL comes from the desktop.dialog.url property.
     */
    public DialogService(RestTemplateConfig restTemplateConfig, @Value("${desktop.dialog.url}") String urlFenetre) {
        this.restTemplateConfig = restTemplateConfig;
        this.urlFenetre = urlFenetre;
    }

    /**
     * @return la réponse de la fenêtre ; une fenêtre injoignable vaut une boîte fermée sans réponse
     */
    public DialogResponseDTO executeDialogRequest(DialogEnum dialog, String vendorName, CertificatAffiche certificat) {
        // The title is formatted with vendorName, then converted to form fields.
        MultiValueMap<String, String> params = dialog.config(vendorName).toParams();
        if (certificat != null) {
            // addAll appends values, so a key present in both sets keeps both values.
            params.addAll(certificat.toParams());
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        try {
            // A fresh template is built for each call: 2 s to connect and 300 s to read, which
            // bounds how long the user has to answer.
            DialogResponseDTO reponse = restTemplateConfig.getRestTemplate(DELAI_CONNEXION_MS, DELAI_REPONSE_MS)
                    .postForObject(urlFenetre, new HttpEntity<>(params, headers), DialogResponseDTO.class);
            // A successful response with no body yields null and falls through to the closed
            // response below.
            if (reponse != null) {
                return reponse;
            }
        } catch (RuntimeException e) {
            // HTTP error statuses and connection failures arrive as RestClientException, which is
            // a runtime exception, so they end up here.
            log.warn("Fenêtre de dialogue injoignable ({}) : {}", urlFenetre, e.getMessage());
        }
        // The same response is returned whether the window failed or returned nothing, so callers
        // treat both as the user closing the box.
        DialogResponseDTO fermee = new DialogResponseDTO();
        fermee.setDismissed(true);
        fermee.setDismiss(DialogResponseDTO.DismissReasonEnum.CLOSE);
        return fermee;
    }
}
