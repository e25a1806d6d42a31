package com.ralvitia.desktop.domain.tele_pli_par_pli.dtos.reponse_annonce;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * FIELD access makes JAXB bind the field directly rather than the accessors; the empty type name
 * makes this an anonymous type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "ReponseAnnonce")
public class ReponseAnnonce extends ReponseAnnonceType {
    /**
     * Bound as a child element named statutPhase by default; null when the element is absent.
     */
    private String statutPhase;

    /**
     * Renvoie le statutPhase de la ReponseAnnonce
     *
     * @return le statutPhase
     */
    public String getStatutPhase() {
        return statutPhase;
    }

    /**
     * Définie une nouvelle valeur pour la propriété
     * statutPhase de la ReponseAnnonce.
     *
     */
    public void setStatutPhase(String value) {
        this.statutPhase = value;
    }
}
