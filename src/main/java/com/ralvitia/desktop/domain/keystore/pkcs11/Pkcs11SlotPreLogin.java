package com.ralvitia.desktop.domain.keystore.pkcs11;

import java.util.List;

import lombok.Builder;

/**
 * Contenu public d'un lecteur, lu avant toute authentification.
 * <p>
 * Aucune information ici n'est confidentielle au sens de la carte : libellé, numéro de série et
 * certificats sont tous publics.
 *
 * @param identifiantSlot       identifiant PKCS#11 du lecteur
 * @param descriptionSlot       nom du lecteur, tel que le système le présente
 * @param label                 libellé du token — c'est lui que l'utilisateur voit
 * @param fabricant             fabricant déclaré du token
 * @param modele                modèle déclaré du token
 * @param numeroSerie           numéro de série lisible
 * @param drapeaux              drapeaux bruts du token
 * @param longueurMinimaleCode  longueur minimale du PIN — `0` si le token ne la déclare pas
 * @param longueurMaximaleCode  longueur maximale du PIN — `0` si le token ne la déclare pas
 * @param certificats           certificats présents sur le token, encore bruts
 *
 * @see Pkcs11TokenInfo
 * @see Pkcs11CertificatPublic
 */
@Builder
public record Pkcs11SlotPreLogin(long identifiantSlot, String descriptionSlot,
                                 String label, String fabricant, String modele, String numeroSerie,
                                 long drapeaux, long longueurMinimaleCode, long longueurMaximaleCode,
                                 List<Pkcs11ObjetCertificat> certificats) {

    /**
     * Fige la liste des certificats ; une liste absente devient une liste vide.
     */
    public Pkcs11SlotPreLogin {
        // A null list becomes List.of(), so readers can stream certificats without a null check.
        // List.copyOf stores an unmodifiable copy, so later changes to the caller's list are not
        // seen. A null element in that list throws NullPointerException here, when the record is
        // built.
        certificats = certificats == null ? List.of() : List.copyOf(certificats);
    }
}
