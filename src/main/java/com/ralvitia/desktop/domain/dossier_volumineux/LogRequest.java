/*
 * Mutable holder of four strings, filled one by one through Lombok setters after no-argument
 * construction.
 */
package com.ralvitia.desktop.domain.dossier_volumineux;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class LogRequest {
    private String uuid;
    private String urlEnvol;
    private String text;
    private String userIP;
}
