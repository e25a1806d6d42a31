/*
 * Mutable holder of four request strings, filled through setters after no-argument construction;
 * equality is by identity.
 */
package com.ralvitia.desktop.domain.dossier_volumineux;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@NoArgsConstructor
@Setter
public class TusUploadRequest {
    private String uuid;
    private String urlEnvol;
    private String repertoireRacine;
    private String userIP;
}
