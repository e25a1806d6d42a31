package com.ralvitia.desktop.domain.signature.dtos;

import java.io.Serial;
import java.io.Serializable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Informations liées à l'utilisateur de la signature.
 */
@Builder(toBuilder = true)
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class User implements Serializable {

    /**
     * This is kept fixed so that serialized User instances still deserialize after compatible
     * changes, such as adding a field. Changing this value makes every previously serialized form
     * fail to load. Changing a field's type can still break compatibility even with the same
     * value.
     */
    @Serial
    private static final long serialVersionUID = -3827187096564405102L;

    /**
     * Page sur laquelle apparaîtra la signature dans le pdf.
     */
    private Integer signaturePage;

    /**
     * Identifiant de l'utilisateur
     */
    private Long idUser;

    /**
     * Nom de famille de l'utilisateur
     */
    private String nomUser;

    /**
     * Email de l'utilisateur
     */
    private String mailUser;

    /**
     * Prénom de l'utilisateur
     */
    private String prenomUser;

    /**
     * Numéro du téléphone de l'utilisateur
     */
    private String phoneUser;

    /**
     * Siren de la structure de l'utilisateur
     */
    private String siren;

    /**
     * Indique si l'utilisateur fait parti d'une personne morale
     */
    private Boolean personneMorale;

    /**
     * Dénomination de la structure de l'utilisateur
     */
    private String denomination;

    /**
     * Localisation de l'utilisateur
     */
    private String locationUser;

    /**
     * Plateforme de signature appelant
     */
    private String plateforme;

    /**
     * Nom plateforme de signature appelant
     */
    private String nomPlateforme;

    /**
     * Indique si le pin a été envoyé par sms
     */
    private boolean estSms;

    /**
     * Indique si le pin a été envoyé par email
     */
    private boolean estMail;

}
