/*
 * Mutable request pairing a boolean flag with a URL string, exposed through Lombok accessors and
 * constructors.
 */
package com.ralvitia.desktop.domain.signature.dtos;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class SignAcceptPolitiqueRequest {
    private boolean checked;
    private String urlPubliqueServeurCrypto;
}
