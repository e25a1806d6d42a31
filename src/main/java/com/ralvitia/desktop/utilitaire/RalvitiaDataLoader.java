/*
 * A DSS CommonsDataLoader, also usable as a Spring bean, whose requests are bounded by a 3 s
 * connect delay and a 5 s read delay. Its POSTs can carry a bearer token, and it falls back to
 * Spring's RestTemplate when the Apache client call fails. The fallback is skipped on a read
 * timeout, so a silent server is not waited on twice. Every constructor ends in appliquerDelais,
 * so all instances get the same bounds.
 */
package com.ralvitia.desktop.utilitaire;

import com.ralvitia.desktop.config.RestTemplateConfig;

import eu.europa.esig.dss.service.http.commons.CommonsDataLoader;
import eu.europa.esig.dss.spi.exception.DSSExternalResourceException;
import eu.europa.esig.dss.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.BufferedHttpEntity;
import org.apache.hc.core5.http.io.entity.InputStreamEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Service;

@Service
public class RalvitiaDataLoader extends CommonsDataLoader {

    public static final String AUTHORIZATION = "Authorization";

    /**
     * Délai maximal de connexion, en millisecondes.
     */
    public static final int DELAI_CONNEXION_MS = 3_000;

    /**
     * Délai maximal de lecture de la réponse, en millisecondes, une fois la connexion établie.
     */
    public static final int DELAI_LECTURE_MS = 5_000;

    private static final String CONTENT_TYPE = "Content-Type";

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(RalvitiaDataLoader.class);

    /**
     * Set through addBearer and read on every POST; null means no Authorization header is sent. It
     * is never reset, so it applies to every later POST of this instance.
     */
    private String bearer;
    private RestTemplateConfig restTemplateConfig;

    // Sans configuration fournie, le repli sur RestTemplate passe par une configuration propre au chargeur.
    public RalvitiaDataLoader(String contentType) {
        this(new RestTemplateConfig(), contentType);
    }

    public RalvitiaDataLoader() {
        this(new RestTemplateConfig());
    }

    // Le bean Spring reprend la configuration partagée plutôt que d'en bâtir une au démarrage.
    @Autowired
    public RalvitiaDataLoader(RestTemplateConfig restTemplateConfig) {
        this.restTemplateConfig = restTemplateConfig;
        appliquerDelais(this);
    }

    public RalvitiaDataLoader(RestTemplateConfig restTemplateConfig, String timestampQueryContentType) {
        this.restTemplateConfig = restTemplateConfig;
        // contentType is the field inherited from CommonsDataLoader; post reads it for both the
        // entity and the header.
        this.contentType = timestampQueryContentType;
        appliquerDelais(this);
    }

    /**
     * Applique les délais de connexion et de lecture aux requêtes émises par {@code chargeur}.
     *
     * @param chargeur le chargeur DSS à borner
     */
    public static void appliquerDelais(CommonsDataLoader chargeur) {
        chargeur.setTimeoutConnection(DELAI_CONNEXION_MS);
        // The connection-request timeout bounds the wait for a pooled connection, so it gets the
        // connect delay; the response and socket timeouts both get the read delay.
        chargeur.setTimeoutConnectionRequest(DELAI_CONNEXION_MS);
        chargeur.setTimeoutResponse(DELAI_LECTURE_MS);
        chargeur.setTimeoutSocket(DELAI_LECTURE_MS);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] post(final String url, final byte[] content) {
        logger.info("Fetching data via POST from url {}", url);
        // Set before getHttpClient is called below, so the setting is already in place when the
        // client is obtained.
        setUseSystemProperties(true);

        HttpPost httpRequest = null;
        CloseableHttpResponse httpResponse = null;
        CloseableHttpClient client = null;

        try {
            final URI uri = URI.create(Utils.trim(url));
            httpRequest = new HttpPost(uri);
            final ByteArrayInputStream bis = new ByteArrayInputStream(content);
            final HttpEntity httpEntity = new InputStreamEntity(bis, content.length, toContentType(contentType));
            // Buffering turns the stream-backed entity into a repeatable one, so the body can be
            // sent again if the request is retried.
            final HttpEntity requestEntity = new BufferedHttpEntity(httpEntity);
            httpRequest.setEntity(requestEntity);

            if (contentType != null) {
                httpRequest.setHeader(CONTENT_TYPE, contentType);
            }

            if (bearer != null) {
                httpRequest.setHeader(AUTHORIZATION, "Bearer " + bearer);
            }

            client = getHttpClient(url);
            return executeHttpRequest(client, httpRequest, false, true).getResponseBody();
        } catch (IOException e) {
            logger.error(String.format("Unable to process POST call for url [%s]. Reason : [%s]", url, e.getMessage()));

            // A read timeout ends the call here instead of retrying through RestTemplate, which
            // would wait on the same silent server again. A failed connection or any other I/O
            // error still takes the fallback.
            if (ServeursInjoignables.estUneReponseNonRecue(e)) {
                throw new DSSExternalResourceException(String.format("Aucune réponse de %s dans le délai imparti", url), e);
            }

            HttpHeaders headers = new HttpHeaders();
            if (contentType != null) {
                headers.add(CONTENT_TYPE, contentType);
            }
            if (bearer != null) {
                headers.add(AUTHORIZATION, "Bearer " + bearer);
            }
            final org.springframework.http.HttpEntity<byte[]> httpEntity = new org.springframework.http.HttpEntity<>(content, headers);
            // The fallback rebuilds the same headers and posts the raw bytes with this loader's
            // own connect and socket timeouts, so it is bounded like the first attempt.
            return restTemplateConfig.getRestTemplate(getTimeoutConnection(), getTimeoutSocket()).postForObject(url, httpEntity, byte[].class);
        } finally {
            // Runs whether the call returned, threw or used the fallback.
            closeQuietly(httpRequest, client);
        }
    }

    public void addBearer(String bearer) {
        this.bearer = bearer;
    }

    private void close(CloseableHttpClient httpClient) {
        if (httpClient != null) {
            try {
                httpClient.close();
            } catch (Exception ex) {
                logger.warn("Could not close client", ex);
            }
        }
    }

    private static ContentType toContentType(String contentTypeString) {
        // Null or blank input gives null, so the entity is created without a content type.
        return Utils.isStringNotBlank(contentTypeString) ? ContentType.create(contentTypeString) : null;
    }

    @Override
    public byte[] httpGet(final String url) {
        logger.info("Fetching data via GET from url {}", url);

        try {
            return super.httpGet(url);
        } catch (RuntimeException e) {
            logger.error("Erreur lors de la récupération de URL {} : {}", url, e.getMessage());
            // A GET read timeout is rethrown as is. Any other runtime failure, including a failed
            // connection, gets one more attempt through RestTemplate with the same timeouts.
            if (ServeursInjoignables.estUneReponseNonRecue(e)) {
                throw e;
            }
            return restTemplateConfig.getRestTemplate(getTimeoutConnection(), getTimeoutSocket()).getForObject(url, byte[].class);
        }
    }

}
