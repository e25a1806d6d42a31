/*
 * Progress counters, current against total, for envelopes and for files, plus status and type
 * strings. They can be built with the Lombok builder or set field by field.
 */
package com.ralvitia.desktop.domain.dechiffrement.dtos;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OffreProgressResponse {
    private int totalEnveloppe;
    private int progressEnveloppe;
    private int totalFichier;
    private int progressFichier;
    private String status;
    private String type;
}
