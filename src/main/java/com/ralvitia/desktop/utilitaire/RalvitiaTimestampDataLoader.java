/*
 * Data loader for RFC 3161 timestamp requests; it only fixes the content type passed to its
 * parent, and all other behaviour is inherited.
 */
package com.ralvitia.desktop.utilitaire;

import com.ralvitia.desktop.config.RestTemplateConfig;

/**
 * Chargeur des requêtes d'horodatage RFC 3161 : les requêtes partent en {@code application/timestamp-query}.
 */
public class RalvitiaTimestampDataLoader extends RalvitiaDataLoader {

    public static final String TIMESTAMP_QUERY_CONTENT_TYPE = "application/timestamp-query";

    private static final long serialVersionUID = 1L;

    public RalvitiaTimestampDataLoader(RestTemplateConfig restTemplateConfig) {
        super(restTemplateConfig, TIMESTAMP_QUERY_CONTENT_TYPE);
    }
}
