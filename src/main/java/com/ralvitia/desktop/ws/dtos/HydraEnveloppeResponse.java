/*
 * Wraps one Hydra collection response, mapping its prefixed JSON keys to a count and a list of
 * envelopes.
 */
package com.ralvitia.desktop.ws.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class HydraEnveloppeResponse {

    /**
     * Boxed, so it stays null rather than zero when the key is absent.
     */
    @JsonProperty("hydra:totalItems")
    private Integer totalItems;

    @JsonProperty("hydra:member")
    private List<HydraEnveloppe> list;
}
