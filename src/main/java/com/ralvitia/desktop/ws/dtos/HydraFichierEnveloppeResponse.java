/*
 * Holds one page of a Hydra collection response; Jackson maps the prefixed hydra keys onto plain
 * fields, and Lombok supplies the accessors, the builder and both constructors.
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
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class HydraFichierEnveloppeResponse {

    @JsonProperty("hydra:totalItems")
    private Integer totalItems;

    @JsonProperty("hydra:member")
    private List<HydraFichierEnveloppe> list;

    /**
     * With no JsonProperty, page and size bind to unprefixed JSON keys of the same names.
     */
    private Integer page;

    private Integer size;
}
