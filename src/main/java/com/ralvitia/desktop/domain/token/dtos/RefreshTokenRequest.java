/*
 * Request body of the token refresh endpoint; Lombok supplies the no-argument constructor and
 * setters used when binding JSON.
 */
package com.ralvitia.desktop.domain.token.dtos;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class RefreshTokenRequest {

    private String mpeUrl;
    private String refreshToken;
}
