/*
 * Calls the MPE REST API: it lists an enveloppe's files, fetches a submitted enveloppe or an
 * offer's enveloppes, streams one file to disk and refreshes the token. Each method appends a path
 * to a base URL given by the caller, encodes the query with UriComponentsBuilder, logs the URL and
 * sends it through a RestTemplate from RestTemplateConfig. The reads and the download send the
 * caller's bearer token on the download template; only the token refresh uses the plain template.
 */
package com.ralvitia.desktop.ws;

import com.ralvitia.desktop.config.RestTemplateConfig;
import com.ralvitia.desktop.domain.token.dtos.RefreshTokenResponse;
import com.ralvitia.desktop.utilitaire.FolderNameUtils;
import com.ralvitia.desktop.ws.dtos.EnveloppePostule;
import com.ralvitia.desktop.ws.dtos.HydraEnveloppeResponse;
import com.ralvitia.desktop.ws.dtos.HydraFichierEnveloppeResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StreamUtils;
import org.springframework.web.util.UriComponentsBuilder;

@Service
@Slf4j
@AllArgsConstructor
public class MpeWs {

    private static final String HEADER_ACCEPT = "accept";

    /**
     * Supplies two templates: getRestTemplateTelechargement for the reads and the download,
     * getRestTemplate only for the token refresh.
     */
    private final RestTemplateConfig restTemplateConfig;

    /**
     * Resolves the texts of the exceptions thrown when a lookup finds nothing, in the locale
     * LocaleContextHolder holds for the current thread.
     */
    private final MessageSource messageSource;

    /**
     * Every argument except url and token is optional, and a null one leaves its query parameter
     * out; the body is returned as is, possibly null.
     */
    public HydraFichierEnveloppeResponse getFichiersEnveloppe(String url, String token, String enveloppe, Boolean pagination, Integer page, Integer size) {

        UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(url + "/api/v2/enveloppe-fichiers");
        // Paging is sent only when both values are given: page 2 with size 20 adds
        // page=2&itemsPerPage=20, while a lone page is dropped.
        if(page != null && size != null) {
            builder.queryParam("page", page);
            builder.queryParam("itemsPerPage", size);
        }
        if(pagination != null) {
            builder.queryParam("pagination", pagination.toString());
        }
        if(enveloppe != null) {
            builder.queryParam("enveloppe", enveloppe);
        }
        String info = builder.build().encode().toUriString();

        log.info("Recuperation de la liste des fichiers de l'enveloppe [{}]", info);

        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(token);

        ResponseEntity<HydraFichierEnveloppeResponse> response = restTemplateConfig.getRestTemplateTelechargement().exchange(info, HttpMethod.GET, new HttpEntity<>(headers), HydraFichierEnveloppeResponse.class);
        return response.getBody();
    }

    /**
     * Pagination is turned off so the match is looked up over the whole list rather than one page.
     */
    public EnveloppePostule getEnveloppe(String url, String token, String enveloppe) {

        UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(url + "/api/v2/enveloppes-postulees");
        builder.queryParam("pagination", "false");
        if(enveloppe != null) {
            builder.queryParam("idEnveloppeElectro", enveloppe);
        }
        String info = builder.build().encode().toUriString();

        log.info("Recuperation de l'enveloppe [{}]", info);

        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(token);
        // Plain JSON is requested because the body is read as a bare EnveloppePostule array.
        headers.add(HEADER_ACCEPT, MediaType.APPLICATION_JSON_VALUE);

        ResponseEntity<EnveloppePostule[]> response = restTemplateConfig.getRestTemplateTelechargement().exchange(info, HttpMethod.GET, new HttpEntity<>(headers), EnveloppePostule[].class);
        // Only the first element is kept when several match; a null or empty array raises
        // IllegalStateException with the error.enveloppe.non.trouvee text.
        if(response.getBody() != null && response.getBody().length > 0) {
            return response.getBody()[0];
        } else {
            throw new IllegalStateException(messageSource.getMessage("error.enveloppe.non.trouvee", null, LocaleContextHolder.getLocale()));
        }
    }

    /**
     * Reads the enveloppes of an offer as JSON-LD; a null offreId sends the request without that
     * filter.
     */
    public HydraEnveloppeResponse getOffre(String url, String token, String offreId) {

        UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(url + "/api/v2/enveloppes");
        if(offreId != null) {
            builder.queryParam("offreId", offreId);
        }
        String info = builder.build().encode().toUriString();

        log.info("Recuperation de l'offre [{}]", info);

        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(token);
        headers.add(HEADER_ACCEPT, "application/ld+json");

        ResponseEntity<HydraEnveloppeResponse> response = restTemplateConfig.getRestTemplateTelechargement().exchange(info, HttpMethod.GET, new HttpEntity<>(headers), HydraEnveloppeResponse.class);
        // Only a missing body raises the exception; a body holding an empty collection is still
        // returned.
        if(response.getBody() != null) {
            return response.getBody();
        } else {
            throw new IllegalStateException(messageSource.getMessage("error.offre.non.trouvee", null, LocaleContextHolder.getLocale()));
        }
    }

    /**
     * The id is appended to mpeUrl with no separator added, then /download; the File the callback
     * returns is discarded here.
     */
    public void downloadFichier(String mpeUrl, String token, String idFichier, String folder, String fileName) {
        UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(mpeUrl + idFichier + "/download");
        String info = builder.build().encode().toUriString();

        log.info("Telechargement du fichier [{}]", info);

        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(token);
        headers.add(HEADER_ACCEPT, "*/*");

        restTemplateConfig.getRestTemplateTelechargement().execute(info, HttpMethod.GET, request -> request.getHeaders().putAll(headers),
                clientHttpResponse -> {
                    String finalFileName = fileName;
                    // Le nom du fichier fourni par le serveur (Content-Disposition) remplace celui passé en paramètre
                    List<String> header = clientHttpResponse.getHeaders().get("Content-Disposition");
                    if (!CollectionUtils.isEmpty(header)) {
                        // Only the first value with a plain filename= parameter is used; without
                        // one the split yields a single part and fileName is kept.
                        String contentDisposition = header.stream().filter(h -> h.contains("filename=")).findFirst().orElse("");
                        String[] split = contentDisposition.split("filename=");
                        if (split.length > 1) {
                            String child = split[1];
                            child = child.replaceAll("(^\")|(\"$)", "");
                            // For attachment; filename="a.pdf"; filename*=utf-8''b%20c.pdf,
                            // split[1] is "a.pdf"; filename*=utf-8''b%20c.pdf, the quote strip
                            // removes only the leading quote, and this branch decodes b%20c.pdf to
                            // b c.pdf.
                            if (child.contains("filename*=utf-8''")) {
                                String[] strings = child.split("filename\\*=utf-8''");
                                if (strings.length > 1) {
                                    child = URLDecoder.decode(strings[1], StandardCharsets.UTF_8);
                                }
                            }
                            // Directory parts are cut off, and an empty, . or .. result falls back
                            // to fileName, so only a bare name reaches getUniqueFile.
                            child = nomSansChemin(child);
                            if (!child.isEmpty() && !".".equals(child) && !"..".equals(child)) {
                                finalFileName = child;
                            }
                        }
                    }
                    File file = FolderNameUtils.getUniqueFile(folder, finalFileName);
                    log.info("Fichier à créer: [{}]", file.getAbsolutePath());
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        StreamUtils.copy(clientHttpResponse.getBody(), out);
                    }
                    return file;
                });
    }

    /**
     * Keeps what follows the last / or \; with neither, lastIndexOf gives -1 and the whole name is
     * kept, so dir\x.pdf gives x.pdf.
     */
    private static String nomSansChemin(String nom) {
        int index = Math.max(nom.lastIndexOf('/'), nom.lastIndexOf('\\'));
        return nom.substring(index + 1);
    }

    /**
     * Uses the plain template and sends no bearer header, only the refresh token in the body.
     */
    public RefreshTokenResponse refreshMpeToken(String mpeUrl, String refreshToken) {

        UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(mpeUrl + "/api/v2/token/refresh");
        String info = builder.build().encode().toUriString();

        log.info("Rafraichissement du token MPE [{}]", info);

        // A MultiValueMap body with no content type is written by RestTemplate's form converter as
        // application/x-www-form-urlencoded.
        MultiValueMap<String, String> body = new LinkedMultiValueMap<>();
        body.add("refresh_token", refreshToken);

        HttpHeaders headers = new HttpHeaders();
        HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<>(body, headers);

        ResponseEntity<RefreshTokenResponse> response = restTemplateConfig.getRestTemplate().postForEntity(info, request, RefreshTokenResponse.class);
        return response.getBody();
    }
}
