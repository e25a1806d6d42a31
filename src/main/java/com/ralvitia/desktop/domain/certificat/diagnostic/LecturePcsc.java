package com.ralvitia.desktop.domain.certificat.diagnostic;

import java.util.List;

/** Lecture des lecteurs de carte du poste. */
public interface LecturePcsc {
    /**
     * May block; the service bounds this call with a timeout.
     */
    List<LecteurCarte> lireLecteurs();
}
