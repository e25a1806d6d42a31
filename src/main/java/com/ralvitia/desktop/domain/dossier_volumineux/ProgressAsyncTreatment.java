/*
 * Mutable progress record that can be created by the Lombok builder, by an all-arguments
 * constructor, or empty and then filled by setters.
 */
package com.ralvitia.desktop.domain.dossier_volumineux;

import java.util.Queue;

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
public class ProgressAsyncTreatment {
    private Queue<LogEvent> errors;
    private Long size;
    /**
     * Boxed types, so unset flags and counters read as null rather than false or zero.
     */
    private Boolean fini;
    private Boolean error;
    private Long count;
}
