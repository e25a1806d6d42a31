/*
 * Extends the tus client so that each prepared connection carries the application's user agent
 * and, for HTTPS, an SSL socket factory from RestTemplateConfig.
 */
package com.ralvitia.desktop.domain.dossier_volumineux;

import com.ralvitia.desktop.config.RestTemplateConfig;
import com.ralvitia.desktop.config.RestTemplateHeaderModifierInterceptor;

import io.tus.java.client.TusClient;

import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Service;

@Service
public class RalvitiaTusClient extends TusClient {

    private final RestTemplateConfig restTemplateConfig;

    public RalvitiaTusClient(RestTemplateConfig restTemplateConfig) {
        this.restTemplateConfig = restTemplateConfig;
    }

    @Override
    @SneakyThrows
    public void prepareConnection(@NotNull HttpURLConnection connection) {
        // The parent prepares the connection first, so the User-Agent set afterwards overrides any
        // value it set.
        super.prepareConnection(connection);
        // This is a static shared value; when it is null, the connection keeps whatever agent it
        // already had.
        if (RestTemplateHeaderModifierInterceptor.userAgent != null) {
            connection.setRequestProperty("User-Agent", RestTemplateHeaderModifierInterceptor.userAgent);
        }
        if (connection instanceof HttpsURLConnection secureConnection) {
            // createSSLContext is called for every HTTPS connection. SneakyThrows lets its checked
            // exceptions propagate without being declared.
            secureConnection.setSSLSocketFactory(restTemplateConfig.createSSLContext().getSocketFactory());
        }

    }
}
