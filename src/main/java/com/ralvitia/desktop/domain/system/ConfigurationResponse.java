/*
 * Mutable Lombok holder pairing a text label with a validity flag.
 */
package com.ralvitia.desktop.domain.system;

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
public class ConfigurationResponse {
    private String label;
    /**
     * Lombok strips the "is" prefix here, so the accessors are isValid() and setValid().
     */
    private boolean isValid;
}
