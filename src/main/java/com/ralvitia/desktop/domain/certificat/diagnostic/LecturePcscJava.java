/*
 * Lists the card readers through the default javax.smartcardio TerminalFactory. For each reader it
 * checks whether a card is present. If so, it connects with any protocol, reads the ATR as
 * uppercase hex, and then disconnects without resetting the card. A failure while listing gives an
 * empty list. A failure on one reader only marks that reader as having no card or an unreadable
 * ATR.
 */
package com.ralvitia.desktop.domain.certificat.diagnostic;

import java.util.HexFormat;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Énumère les lecteurs PC/SC par le provider Java (javax.smartcardio), sans bibliothèque tierce.
 */
@Slf4j
@Component
public class LecturePcscJava implements LecturePcsc {

    private static final String PROTOCOLE_QUELCONQUE = "*";

    private static final boolean SANS_REINITIALISER_LA_CARTE = false;

    private static final String ATR_ILLISIBLE = "";

    @Override
    public List<LecteurCarte> lireLecteurs() {
        try {
            return TerminalFactory.getDefault().terminals().list().stream()
                    .map(this::lecteur)
                    .toList();
        } catch (CardException | RuntimeException exception) {
            log.info("[PCSC] Lecteurs de carte non interrogeables : {}", exception.getMessage());
            return List.of();
        }
    }

    private LecteurCarte lecteur(CardTerminal terminal) {
        var cartePresente = cartePresente(terminal);
        // The ATR is read only when a card is present. Otherwise it is left as the empty marker.
        return new LecteurCarte(terminal.getName(), cartePresente, cartePresente ? atr(terminal) : ATR_ILLISIBLE);
    }

    private static boolean cartePresente(CardTerminal terminal) {
        try {
            return terminal.isCardPresent();
        } catch (CardException exception) {
            // An error while checking presence is treated as no card, so one faulty reader does
            // not stop the others from being listed.
            return false;
        }
    }

    private static String atr(CardTerminal terminal) {
        Card carte = null;
        try {
            carte = terminal.connect(PROTOCOLE_QUELCONQUE);
            // For example, ATR bytes 0x3B 0x8F become "3B8F".
            return HexFormat.of().withUpperCase().formatHex(carte.getATR().getBytes());
        } catch (CardException | RuntimeException exception) {
            return ATR_ILLISIBLE;
        } finally {
            // Runs on success and on failure. carte is still null if connect threw, and
            // deconnecter handles that case.
            deconnecter(carte);
        }
    }

    private static void deconnecter(Card carte) {
        if (carte == null) {
            return;
        }
        try {
            // false asks PC/SC to leave the card as it is, without a reset.
            carte.disconnect(SANS_REINITIALISER_LA_CARTE);
        } catch (CardException exception) {
            log.debug("[PCSC] Déconnexion de la carte : {}", exception.getMessage());
        }
    }

}
