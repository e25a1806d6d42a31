/*
 * Three status flags, compared by value through the generated equals and hashCode, each false when
 * not set.
 */
package com.ralvitia.desktop.domain.dualkeys;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
@Builder
public class GenerationResultDTO {
    private boolean generationExecuted = false;
    private boolean generationStatus = false;
    private boolean sendingMpeStatus = false;
}
