/*
 * Mutable Lombok holder that combines the directory field of the finish request and the URL field
 * of the init request with one FichierBloc.
 */
package com.ralvitia.desktop.domain.tele_pli_par_pli.dtos;

import com.ralvitia.desktop.domain.tele_pli_par_pli.dtos.reponse_annonce.FichierBloc;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class TelechargementPliParPliRequestProcess {
    private  String initialDirectory;
    private String urlServeurUpload;
    private FichierBloc fichierBloc;
}
