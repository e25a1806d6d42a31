/*
 * Serializable descriptor of a large folder: a header with summary data, and the root directory
 * whose tree holds the files.
 */
package com.ralvitia.desktop.domain.dossier_volumineux;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Descripteur d'un dossier volumineux échangé avec le serveur Envol.
 */
@Getter
@Setter
public class DescripteurDossierVolumineux implements Serializable {

    private Entete entete;
    private RepertoireType repertoireRacine;
}
