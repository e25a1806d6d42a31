/*
 * Mutable Lombok holder for one upload server URL, with no builder, so callers use constructors or
 * setters.
 */
package com.ralvitia.desktop.domain.tele_pli_par_pli.dtos;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class TelechargementPliParPliRequestInit {

    private  String urlServeurUpload;
}
