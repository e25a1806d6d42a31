/*
 * Describes each dialog box the desktop window can show, and turns it into a configuration object
 * whose title is filled with the support name. Only PIN entry exists: a password input with a
 * cancel button and no backdrop.
 */
package com.ralvitia.desktop.domain.dialog;

import com.ralvitia.desktop.domain.dialog.dtos.DialogConfigDTO;

import java.text.MessageFormat;

/**
 * Boîtes de dialogue affichées par la fenêtre du poste ; {0} du titre reçoit le nom du support.
 */
public enum DialogEnum {
    /**
     * For support "Token A" the title becomes "Code PIN de Token A". MessageFormat treats single
     * quotes specially, so a title containing an apostrophe would have to double it.
     */
    PKCSS11_PASSWORD("Code PIN de {0}", "password", "Code PIN du support", true, false);

    private final String titre;
    private final String input;
    private final String inputLabel;
    private final boolean cancelButton;
    private final boolean backdrop;

    DialogEnum(String titre, String input, String inputLabel, boolean cancelButton, boolean backdrop) {
        this.titre = titre;
        this.input = input;
        this.inputLabel = inputLabel;
        this.cancelButton = cancelButton;
        this.backdrop = backdrop;
    }

    /**
     * MessageFormat renders a null support as the text "null" in the title.
     */
    public DialogConfigDTO config(String support) {
        return DialogConfigDTO.builder()
                .title(MessageFormat.format(titre, support))
                .input(input)
                .inputLabel(inputLabel)
                .cancelButton(cancelButton)
                .backdrop(backdrop)
                .build();
    }
}
