/*
 * One element of the array getEnveloppe reads; the no-argument constructor and setters let the
 * JSON converter fill it.
 */
package com.ralvitia.desktop.ws.dtos;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class EnveloppePostule {

    private String type;
    private String raisonSociale;
    private String numeroDepot;
    private Integer numeroLot;
}
