/*
 * Reads the PC/SC card readers on a separate daemon thread with a time limit. It keeps only the
 * readers that hold a card and whose name is not a virtual smart card. It then compares them with
 * the latest PKCS#11 inventory to pick a verdict, and builds a DiagnosticSupports that lists the
 * library file names and architectures behind that verdict. A summary is logged. A reading that
 * fails, times out or returns null counts as no readers, which always gives AUCUNE_ANOMALIE.
 */
package com.ralvitia.desktop.domain.certificat.diagnostic;

import com.ralvitia.desktop.domain.keystore.pkcs11.Pkcs11Inventaire;
import com.ralvitia.desktop.domain.keystore.pkcs11.Pkcs11TokenInfoService;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Recoupe les lecteurs PC/SC et l'ATR des cartes présentes avec le dernier inventaire PKCS#11. Les lecteurs virtuels
 * (« virtual smart card ») ne comptent pas comme des supports.
 */
@Slf4j
@Service
public class DiagnosticSupportsService {

    /**
     * Default time limit for the PC/SC reading, applied by the Spring-injected constructor.
     */
    private static final int DELAI_LECTURE_PCSC_SECONDES = 3;

    private static final String FIL_LECTURE_PCSC = "pcsc-diagnostic";

    /**
     * Case-insensitive and used with find(), so the phrase matches anywhere in the reader name.
     */
    private static final Pattern LECTEUR_VIRTUEL = Pattern.compile("(?i)virtual smart card");

    private final LecturePcsc lecturePcsc;

    private final Pkcs11TokenInfoService pkcs11TokenInfoService;

    private final int delaiLecturePcscSecondes;

    @Autowired
    public DiagnosticSupportsService(LecturePcsc lecturePcsc, Pkcs11TokenInfoService pkcs11TokenInfoService) {
        this(lecturePcsc, pkcs11TokenInfoService, DELAI_LECTURE_PCSC_SECONDES);
    }

    /**
     * Package-private constructor that lets a different time limit, in seconds, be supplied.
     */
    DiagnosticSupportsService(
            LecturePcsc lecturePcsc,
            Pkcs11TokenInfoService pkcs11TokenInfoService,
            int delaiLecturePcscSecondes
    ) {
        this.lecturePcsc = lecturePcsc;
        this.pkcs11TokenInfoService = pkcs11TokenInfoService;
        this.delaiLecturePcscSecondes = delaiLecturePcscSecondes;
    }

    public DiagnosticSupports diagnostiquer() {
        // Readers are filtered before anything else, so lecteurs and atr hold only real readers
        // with a card, in the same order.
        var cartes = lireLecteurs().stream()
                .filter(LecteurCarte::cartePresente)
                .filter(lecteur -> !LECTEUR_VIRTUEL.matcher(lecteur.nom()).find())
                .toList();

        var inventaire = pkcs11TokenInfoService.dernierInventaire();
        var verdict = verdict(cartes, inventaire);
        var diagnostic = new DiagnosticSupports(
                verdict,
                cartes.stream().map(LecteurCarte::nom).toList(),
                cartes.stream().map(LecteurCarte::atr).toList(),
                bibliothequesEnCause(verdict, inventaire),
                architecturesEnCause(verdict, inventaire),
                inventaire.architectureMachineVirtuelle().name()
        );

        log.info("[DIAGNOSTIC] {} : PC/SC {} carte(s) {} ATR {}, PKCS#11 {} support(s), chargees {}, autre architecture {}",
                verdict, cartes.size(), diagnostic.lecteurs(), diagnostic.atr(), inventaire.supports().size(),
                inventaire.bibliothequesChargees(), inventaire.bibliothequesAutreArchitecture());

        return diagnostic;
    }

    /**
     * The checks run in a fixed order, and the first match wins. For example, with one card, no
     * PKCS#11 support, one loaded library and one library of another architecture, the result is
     * PILOTE_AUTRE_ARCHITECTURE, because the architecture check runs before the loaded-library
     * check. With no card, or with at least one support, no further check is made.
     */
    static VerdictSupports verdict(List<LecteurCarte> cartes, Pkcs11Inventaire inventaire) {
        if (cartes.isEmpty() || !inventaire.supports().isEmpty()) {
            return VerdictSupports.AUCUNE_ANOMALIE;
        }
        if (!inventaire.bibliothequesAutreArchitecture().isEmpty()) {
            return VerdictSupports.PILOTE_AUTRE_ARCHITECTURE;
        }
        if (inventaire.bibliothequesChargees().isEmpty()) {
            return VerdictSupports.PILOTE_ABSENT;
        }
        return VerdictSupports.PILOTE_NE_RECONNAIT_PAS_LA_CARTE;
    }

    /**
     * Only file names are kept, and duplicates are removed. Two paths ending in the same file name
     * therefore give one entry. PILOTE_ABSENT and AUCUNE_ANOMALIE give an empty list.
     */
    private static List<String> bibliothequesEnCause(VerdictSupports verdict, Pkcs11Inventaire inventaire) {
        var bibliotheques = switch (verdict) {
            case AUCUNE_ANOMALIE, PILOTE_ABSENT -> List.<File>of();
            case PILOTE_AUTRE_ARCHITECTURE -> inventaire.bibliothequesAutreArchitecture();
            case PILOTE_NE_RECONNAIT_PAS_LA_CARTE -> inventaire.bibliothequesChargees();
        };
        return bibliotheques.stream().map(File::getName).distinct().toList();
    }

    private static List<String> architecturesEnCause(VerdictSupports verdict, Pkcs11Inventaire inventaire) {
        if (verdict != VerdictSupports.PILOTE_AUTRE_ARCHITECTURE) {
            return List.of();
        }
        // The discarded architectures are reported only for PILOTE_AUTRE_ARCHITECTURE. Every other
        // verdict gives an empty list.
        return inventaire.architecturesEcartees().stream().map(Enum::name).toList();
    }

    private List<LecteurCarte> lireLecteurs() {
        // The worker is a daemon thread, so a PC/SC call that never returns does not keep the JVM
        // from exiting.
        var executeur = Executors.newSingleThreadExecutor(traitement -> {
            var fil = new Thread(traitement, FIL_LECTURE_PCSC);
            fil.setDaemon(true);
            return fil;
        });
        try {
            // get with a time limit throws TimeoutException once the delay passes. The general
            // Exception branch catches it, so a slow reading gives an empty list.
            return Optional.ofNullable(executeur.submit(lecturePcsc::lireLecteurs)
                            .get(delaiLecturePcscSecondes, TimeUnit.SECONDS))
                    .orElseGet(List::of);
        } catch (InterruptedException exception) {
            // Restores the interrupt flag that get() cleared, so the caller can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return List.of();
        } catch (Exception exception) {
            log.info("[PCSC] Lecture des lecteurs abandonnée : {}", exception.getMessage());
            return List.of();
        } finally {
            // shutdownNow interrupts a worker that is still running, and it releases the executor
            // created for this one call.
            executeur.shutdownNow();
        }
    }

}
