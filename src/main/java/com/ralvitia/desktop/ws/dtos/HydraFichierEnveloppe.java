/*
 * Holds one file entry of an envelope as read from Hydra JSON. Every field is a String, so size
 * and flag values such as tailleFichier and isHash stay as text and are not parsed here.
 */
package com.ralvitia.desktop.ws.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class HydraFichierEnveloppe {
    @JsonProperty("@id")
    private String id;
    private String idFichier;
    private String typeFichier;
    private String tailleFichier;
    private String isHash;
    private String idSignature;
    private String instructionFichier;
    private String instructionFichierStatus;
    private String instructionFichierCommentaire;
    private String libelle;
    private String siret;
}
