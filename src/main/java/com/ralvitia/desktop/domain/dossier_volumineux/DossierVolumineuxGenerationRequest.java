/*
 * Request body for /generate-descripteur. The uuid also becomes the MDC "org" value,
 * repertoireRacine and nomDossier name the folder, and urlEnvol is passed to the service.
 */
package com.ralvitia.desktop.domain.dossier_volumineux;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class DossierVolumineuxGenerationRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    private String uuid;
    private String userIP;
    private String repertoireRacine;
    private String nomDossier;
    private String urlEnvol;
}
