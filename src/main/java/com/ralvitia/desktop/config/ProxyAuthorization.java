/*
 * Builds a Basic Proxy-Authorization header value, either from the HTTP_PROXY_USER and
 * HTTP_PROXY_PASS environment variables or from given credentials. from returns empty unless both
 * user and password contain non-whitespace text. Otherwise it joins them as user:password,
 * Base64-encodes the UTF-8 bytes and prefixes "Basic ".
 */
package com.ralvitia.desktop.config;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.util.StringUtils;

/**
 * En-tête {@code Proxy-Authorization} à injecter dans les clients de l'application pour s'authentifier auprès d'un proxy d'entreprise
 */
@Slf4j
final class ProxyAuthorization {

    static final String HEADER = "Proxy-Authorization";

    private ProxyAuthorization() {
    }

    static Optional<String> fromEnvironment() {
        return from(System.getenv("HTTP_PROXY_USER"), System.getenv("HTTP_PROXY_PASS"));
    }

    static Optional<String> from(String user, String password) {
        if (!StringUtils.hasText(user) || !StringUtils.hasText(password)) {
            return Optional.empty();
        }
        String credentials = user + ":" + password;
        log.debug("Authentification au proxy d'entreprise appliquée");
        return Optional.of("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    }
}
