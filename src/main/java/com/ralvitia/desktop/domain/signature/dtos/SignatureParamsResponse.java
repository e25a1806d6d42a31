/*
 * Mutable response holding a boolean flag and two strings, with Lombok builder, accessors,
 * constructors and a toString that lists every field.
 */
package com.ralvitia.desktop.domain.signature.dtos;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class SignatureParamsResponse {

    private boolean activeHorodatageSignature;
    private String shaSignature;
    private String shaHorodatage;
}
