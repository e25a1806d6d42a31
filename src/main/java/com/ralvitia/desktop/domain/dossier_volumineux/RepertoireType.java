/*
 * One directory node of the descriptor. Nested directories form a recursive tree under the root,
 * and either list stays null when the data omits it.
 */
package com.ralvitia.desktop.domain.dossier_volumineux;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Un répertoire du descripteur : son nom, ses fichiers et ses sous-répertoires.
 */
@Getter
@Setter
public class RepertoireType implements Serializable {

    private String nom;
    private List<FichierType> fichiers;
    private List<RepertoireType> repertoires;
}
