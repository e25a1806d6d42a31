/*
 * Boots the local Spring application after replacing the JVM-wide default proxy selector, and
 * turns on async and scheduled execution. The order in main matters: the selector is installed
 * before the context starts, so every outbound HTTP client the context then builds resolves its
 * routes through it. A servlet filter is also registered on every incoming request path.
 */
package com.ralvitia.desktop;

import com.ralvitia.desktop.config.FiltreHoteLocal;
import com.ralvitia.desktop.config.SocksFixerProxySelector;

import java.net.ProxySelector;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Serveur local appelé par la plateforme : signature, téléchargement en masse et dossiers volumineux.
 */
@SpringBootApplication
@EnableAsync
@EnableScheduling
public class DesktopApplication {

    public static void main(String[] args) {
        // Installé avant le contexte : tous les clients HTTP créés ensuite passent par lui.
        ProxySelector.setDefault(new SocksFixerProxySelector());
        SpringApplication.run(DesktopApplication.class, args);
    }

    @Bean
    public FilterRegistrationBean<FiltreHoteLocal> filtreHoteLocal() {
        FilterRegistrationBean<FiltreHoteLocal> enregistrement = new FilterRegistrationBean<>(new FiltreHoteLocal());
        enregistrement.addUrlPatterns("/*");
        return enregistrement;
    }
}
