/*
 * Carries one envelope record deserialized by Jackson from a Hydra-style JSON-LD collection.
 * Lombok generates the accessors, the no-argument and all-argument constructors and a builder.
 */
package com.ralvitia.desktop.ws.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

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
public class HydraEnveloppe {
    @JsonProperty("@id")
    private String id;
    private String consultation;
    private String referenceConsultation;
    private String inscrit;
    private String depotId;
    /**
     * Primitive int and boolean fields read as 0 or false when the JSON omits their key.
     */
    private int statut;
    private int statutEnveloppe;
    private int numeroLot;
    private String numeroDepot;
    private String type;
    private Date dateDepot;
    private String horodatage;
    private String lotId;
    private int entrepriseId;
    private String raisonSociale;
    private int etablissementId;
    private String offre;
    private String dateheureOuverture;
    private String organisme;
    private String statutInstruction;
    /**
     * For a boolean named with an "is" prefix, Lombok generates isEnveloppeOuverte() and
     * setEnveloppeOuverte(), so Jackson names this property "enveloppeOuverte".
     */
    private boolean isEnveloppeOuverte;
    private boolean dateDepotInTime;
    private String cryptage;
    private boolean hasAgentInstructeur;
    private int agentIdOuverture;
    private int agentIdOuverture2;
}
