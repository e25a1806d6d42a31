/*
 * Body of a single-file download: platform URL and token, the envelope metadata used to name the
 * target folder, the file to fetch, and the base directory, which must already exist.
 */
package com.ralvitia.desktop.domain.telechargement_masse.dtos;

import com.ralvitia.desktop.ws.dtos.EnveloppePostule;
import com.ralvitia.desktop.ws.dtos.HydraFichierEnveloppe;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class TelechargementEnMasseFichierPDownloadProcess {
    private String mpeUrl;
    private String token;
    private EnveloppePostule enveloppe;
    private HydraFichierEnveloppe fichier;
    private String initialDirectory;
}
