/*
 * Exposes POST /token/refresh, which reads a JSON body holding a URL and a refresh token and
 * returns whatever mpeWs.refreshMpeToken yields for those two values, unchanged.
 */
package com.ralvitia.desktop.domain.token;

import com.ralvitia.desktop.domain.token.dtos.RefreshTokenRequest;
import com.ralvitia.desktop.domain.token.dtos.RefreshTokenResponse;
import com.ralvitia.desktop.ws.MpeWs;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@AllArgsConstructor
@RequestMapping("/token")
@RestController
public class TokenController {

    private final MpeWs mpeWs;

    @PostMapping("/refresh")
    public RefreshTokenResponse getRefreshToken(@RequestBody RefreshTokenRequest request) {
        // Neither field is checked here; both are passed on as received, so a body of {} reaches
        // mpeWs with both arguments null.
        return mpeWs.refreshMpeToken(request.getMpeUrl(), request.getRefreshToken());
    }
}
