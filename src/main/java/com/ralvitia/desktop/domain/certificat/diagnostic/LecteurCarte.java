package com.ralvitia.desktop.domain.certificat.diagnostic;

/** Un lecteur de carte vu par le poste via PC/SC. L'ATR n'est renseigné que si une carte est présente et lisible. */
public record LecteurCarte(String nom, boolean cartePresente, String atr) {
}
