/*
 * A ProxySelector that delegates to the JVM default selector captured when the object is built. It
 * changes results only for URIs with the "socket" scheme. For those, when the default list holds a
 * SOCKS proxy and the same host under "http" yields an HTTP proxy at the same address, it returns
 * a copy of the list without the SOCKS entry. Any other case, and any exception, returns the
 * default list unchanged. Connection failures are forwarded to the default selector.
 */
package com.ralvitia.desktop.config;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Contournement pour les connexions « socket » : écarte le proxy SOCKS lorsqu'il a la même
 * adresse que le proxy HTTP.
 */
@Slf4j
public class SocksFixerProxySelector extends ProxySelector {

    ProxySelector base = ProxySelector.getDefault();

    public SocksFixerProxySelector() {
        log.debug("Création Proxy Fixer");
    }

    @Override
    public List<Proxy> select(URI uri) {
        final List<Proxy> baseList = base.select(uri);
        try {
            // A URI without a scheme makes getScheme() return null. The resulting
            // NullPointerException is caught below, and the unfiltered list is returned.
            if (!uri.getScheme().equals("socket")) {
                return baseList;
            }
            log.info("socket Schema");
            final Proxy socksProxy = findByType(baseList, Proxy.Type.SOCKS);
            if (socksProxy == null) {
                // Pas de proxy SOCKS
                return baseList;
            }
            // On retire le proxy SOCKS s'il pointe vers la même adresse que le proxy HTTP
            final URI httpTestUri = new URI("http", uri.getHost(), uri.getPath(), uri.getFragment());
            final Proxy httpProxy = findByType(base.select(httpTestUri), Proxy.Type.HTTP);
            if (httpProxy != null) {
                if (socksProxy.address().equals(httpProxy.address())) {
                    final List<Proxy> filteredList = new ArrayList<>(baseList);
                    // remove(Object) drops only the first entry equal to the SOCKS proxy.
                    filteredList.remove(socksProxy);
                    return filteredList;
                }
            }
            return baseList;
        } catch (Exception e) {
            log.error(e.getMessage());
            return baseList;
        }
    }

    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        base.connectFailed(uri, sa, ioe);
    }

    private Proxy findByType(List<Proxy> proxies, Proxy.Type type) {
        for (Proxy p : proxies) {
            if (p.type() == type) {
                return p;
            }
        }
        return null;
    }
}
