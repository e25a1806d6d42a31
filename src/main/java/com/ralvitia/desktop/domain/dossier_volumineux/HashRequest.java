/*
 * Request body for /digest-dossier, carrying the job uuid, root directory, urlEnvol and user IP.
 */
package com.ralvitia.desktop.domain.dossier_volumineux;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@NoArgsConstructor
@Setter
public class HashRequest {
    private String uuid;
    private String repertoireRacine;
    private String urlEnvol;
    private String userIP;
}
