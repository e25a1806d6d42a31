package com.ralvitia.desktop.domain.certificat.diagnostic;

import java.util.List;

/**
 * Résultat du diagnostic des supports : le verdict rendu, les lecteurs et l'ATR des cartes présentes vus par PC/SC, les
 * bibliothèques PKCS#11 et les architectures en cause selon le verdict, et l'architecture de la machine virtuelle.
 */
public record DiagnosticSupports(
        VerdictSupports verdict,
        List<String> lecteurs,
        List<String> atr,
        List<String> bibliotheques,
        List<String> architecturesBibliotheques,
        String architectureMachineVirtuelle
) {
}
