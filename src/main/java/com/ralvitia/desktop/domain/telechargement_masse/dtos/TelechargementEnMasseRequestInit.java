/*
 * Body shared by the count, init and page endpoints: platform URL and token, optional page and
 * size, and the envelope ids totalled by /nb-fichiers.
 */
package com.ralvitia.desktop.domain.telechargement_masse.dtos;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class TelechargementEnMasseRequestInit {
    private String mpeUrl;
    private String token;
    private Integer page;
    private Integer size;
    private List<String> enveloppes;
}
