/*
 * Mutable response record of a name, a Date, a page number and a Position, with Lombok builder,
 * accessors and constructors.
 */
package com.ralvitia.desktop.domain.signature.dtos;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class SignatureExistanteResponse {
    private String nom;
    private Date date;
    private Integer page;
    private Position position;
}
