package com.ralvitia.desktop.domain.signature;

import com.ralvitia.desktop.domain.signature.dtos.EtatServiceDeConfiance;
import com.ralvitia.desktop.domain.signature.dtos.NiveauSignature;

import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.model.DSSDocument;

import java.util.List;

/**
 * Le résultat d'une signature, accompagné des niveaux demandés.
 * <p>
 * Le niveau obtenu seul ne distingue pas une demande non honorée d'un horodatage qui n'a jamais été demandé.
 * L'horodatage est donc exposé par son état explicite {@link EtatServiceDeConfiance}.
 */
public record SignatureProduite(DSSDocument document,
                                List<SignatureLevel> niveauxVises,
                                SignatureLevel niveauObtenu,
                                boolean demandeHorodatageInconnue) {

    private static final String SUFFIXE_LONG_TERME = "_LT";
    private static final String SUFFIXE_ARCHIVAGE_LONG_TERME = "_LTA";
    private static final String SUFFIXE_HORODATEE = "_T";

    /**
     * The flag defaults to false, so a simple target reports the timestamp as not requested.
     */
    public SignatureProduite(DSSDocument document, List<SignatureLevel> niveauxVises, SignatureLevel niveauObtenu) {
        this(document, niveauxVises, niveauObtenu, false);
    }

    /** Le niveau effectivement obtenu. */
    public NiveauSignature niveau() {
        return niveauDe(niveauObtenu);
    }

    /**
     * État de l'horodatage, déduit du premier niveau visé et du niveau obtenu.
     */
    public EtatServiceDeConfiance horodatage() {
        // Only the first targeted level counts here. An empty list throws
        // IndexOutOfBoundsException.
        if (niveauDe(niveauxVises.get(0)) == NiveauSignature.SIMPLE) {
            // With a simple target, a timestamp counts as failed only if it was flagged as
            // requested with an unknown result.
            return demandeHorodatageInconnue ? EtatServiceDeConfiance.NON_OBTENU : EtatServiceDeConfiance.NON_DEMANDE;
        }
        // Any level above SIMPLE carries a timestamp, so LONG_TERME also counts as obtained.
        return niveau() == NiveauSignature.SIMPLE ? EtatServiceDeConfiance.NON_OBTENU : EtatServiceDeConfiance.OBTENU;
    }

    /** État des données de validation long terme. */
    public EtatServiceDeConfiance donneesDeValidation() {
        // Only a target ending in _LT or _LTA asks for validation data.
        if (niveauDe(niveauxVises.get(0)) != NiveauSignature.LONG_TERME) {
            return EtatServiceDeConfiance.NON_DEMANDE;
        }
        return niveau() == NiveauSignature.LONG_TERME ? EtatServiceDeConfiance.OBTENU : EtatServiceDeConfiance.NON_OBTENU;
    }

    /**
     * Keeps the levels and the unknown-timestamp flag; only the document changes.
     */
    public SignatureProduite avecDocument(DSSDocument autreDocument) {
        return new SignatureProduite(autreDocument, niveauxVises, niveauObtenu, demandeHorodatageInconnue);
    }

    /**
     * Marque un horodatage demandé dont le résultat est inconnu : pour un niveau visé simple, l'horodatage
     * est alors rapporté comme non obtenu plutôt que non demandé.
     */
    public SignatureProduite avecDemandeHorodatageInconnue() {
        return new SignatureProduite(document, niveauxVises, niveauObtenu, true);
    }

    /**
     * Classified by suffix of the enum name. For example, PAdES_BASELINE_LTA gives LONG_TERME,
     * PAdES_BASELINE_T gives HORODATEE and PAdES_BASELINE_B gives SIMPLE. A null level throws
     * NullPointerException.
     */
    private static NiveauSignature niveauDe(SignatureLevel niveau) {
        String nom = niveau.name();
        if (nom.endsWith(SUFFIXE_LONG_TERME) || nom.endsWith(SUFFIXE_ARCHIVAGE_LONG_TERME)) {
            return NiveauSignature.LONG_TERME;
        }
        if (nom.endsWith(SUFFIXE_HORODATEE)) {
            return NiveauSignature.HORODATEE;
        }
        return NiveauSignature.SIMPLE;
    }
}
