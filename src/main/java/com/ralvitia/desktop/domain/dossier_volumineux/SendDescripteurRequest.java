/*
 * Mutable three-string request holder filled through setters after no-argument construction; it
 * has no generated equals or toString.
 */
package com.ralvitia.desktop.domain.dossier_volumineux;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@NoArgsConstructor
@Setter
public class SendDescripteurRequest {
    private String uuid;
    private String urlEnvol;
    private String userIP;
}
