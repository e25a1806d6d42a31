/*
 * Page of an envelope's files sent back to the caller: the platform's list and total count, plus
 * the page and size that were requested.
 */
package com.ralvitia.desktop.domain.telechargement_masse.dtos;

import com.ralvitia.desktop.ws.dtos.HydraFichierEnveloppe;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class PageFichier {
    private Integer totalItems;
    private List<HydraFichierEnveloppe> list;
    private Integer page;
    private Integer size;
}
