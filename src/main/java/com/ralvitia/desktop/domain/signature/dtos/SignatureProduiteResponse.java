/*
 * Holds a produced signature's path, its level, and the states of its timestamp and
 * validation-data trust services.
 */
package com.ralvitia.desktop.domain.signature.dtos;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class SignatureProduiteResponse {

    private String chemin;
    private NiveauSignature niveau;
    private EtatServiceDeConfiance horodatage;
    private EtatServiceDeConfiance donneesDeValidation;

    /**
     * Sets only chemin, so niveau and both service states stay null.
     */
    public static SignatureProduiteResponse sansNiveau(String chemin) {
        return SignatureProduiteResponse.builder()
                .chemin(chemin)
                .build();
    }
}
