/*
 * Serializable bean linking a file entry to its urlEnvol, the job uuid and a resume file path.
 * Lombok supplies the accessors and both constructors.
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
public class DossierVolumineuxDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private String urlEnvol;
    private FichierType fichier;
    private String uuid;
    private String resumeFilePath;
}
