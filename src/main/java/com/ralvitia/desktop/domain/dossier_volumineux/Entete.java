/*
 * Header of a large-folder descriptor: folder name, creation and modification dates, file count
 * and total size. Dates are written as strings in UTC with milliseconds and a literal Z.
 */
package com.ralvitia.desktop.domain.dossier_volumineux;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * En-tête du descripteur d'un dossier volumineux : nom, dates, nombre de fichiers et taille totale.
 */
@Getter
@Setter
public class Entete implements Serializable {

    private String nomDossier;
    /**
     * The UTC time zone is fixed here so that the literal Z suffix matches the formatted time,
     * whatever the local zone is.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", timezone = "UTC")
    private Date dateCreation;
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", timezone = "UTC")
    private Date dateModification;
    /**
     * Boxed types, so a count or size missing from the data stays null instead of becoming zero.
     */
    private Long nombre;
    private Long taille;
}
