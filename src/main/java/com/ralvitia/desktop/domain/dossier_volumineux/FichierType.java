/*
 * Describes one file of a large folder for JSON: name, path, checksum, uuid, and upload start and
 * end dates written as UTC strings ending in a literal Z. The JsonIgnore flags and size are kept
 * only as local state and never serialized.
 */
package com.ralvitia.desktop.domain.dossier_volumineux;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * NON_EMPTY omits null fields and empty strings from the JSON output.
 */
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
@Getter
@Setter
public class FichierType implements Serializable {

    /**
     * Le nom du fichier
     */

    protected String nom;
    /**
     * Date de début d'envoi du fichier
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", timezone = "UTC")
    protected Date dateUploadDebut;
    /**
     * Date de fin d'envoi du fichier
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", timezone = "UTC")
    protected Date dateUploadFin;
    /**
     * Hash du fichier
     */
    protected String checksum;

    protected String uuid;

    /**
     * Defaults to the platform separator, so a file whose path is never set serializes with just
     * that separator.
     */
    protected String chemin = File.separator;

    /**
     * Each of these boolean flags starts false and is excluded from JSON.
     */
    @JsonIgnore
    protected boolean synchroniser = false;

    @JsonIgnore
    protected boolean present = false;

    @JsonIgnore
    protected boolean erreur = false;

    @JsonIgnore
    protected boolean envoyer = false;

    @JsonIgnore
    protected boolean verifier = false;

    /**
     * Boxed, but it starts at 0 so it is never null unless set to null; it is hidden from JSON.
     */
    @JsonIgnore
    protected Long taille = 0L;
}
