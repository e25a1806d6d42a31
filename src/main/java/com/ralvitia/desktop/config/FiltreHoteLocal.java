package com.ralvitia.desktop.config;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Locale;
import java.util.Set;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Refuse (403) toute requête dont l'hôte demandé n'est pas l'un des hôtes locaux connus,
 * ce qui écarte aussi les requêtes obtenues par DNS rebinding.
 */
public class FiltreHoteLocal extends OncePerRequestFilter {

    /**
     * Only these two names pass. Any other loopback form, such as "::1", is refused.
     */
    private static final Set<String> HOTES_LOCAUX = Set.of("localhost", "127.0.0.1");

    @Override
    protected void doFilterInternal(HttpServletRequest request,
                                    HttpServletResponse response,
                                    FilterChain chain) throws ServletException, IOException {
        // getServerName() is the requested host without the port. On refusal the chain is not
        // called and the body stays empty.
        if (!estHoteLocal(request.getServerName())) {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        chain.doFilter(request, response);
    }

    static boolean estHoteLocal(String hote) {
        // A null host is refused. The comparison ignores case without depending on the default
        // locale.
        return hote != null && HOTES_LOCAUX.contains(hote.toLowerCase(Locale.ROOT));
    }
}
