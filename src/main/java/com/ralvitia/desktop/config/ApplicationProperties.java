/*
 * Binds the desktop.* properties (name, version, environment) and derives the displayed name: the
 * fixed base name alone when environment is null or "prod" in any case, otherwise the base name
 * followed by a space and the upper-cased environment, e.g. "dev" gives base + " DEV".
 */
package com.ralvitia.desktop.config;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Properties liées à l'application
 */
@Component
@ConfigurationProperties(prefix = "desktop")
@Getter
@Setter
public class ApplicationProperties {
    private String name;
    private String version;
    private String environment;


    public String getAppName() {
        String baseName = "LOCAL TRUST FORCE";
        if (environment != null && !environment.equalsIgnoreCase("prod")) {
            return baseName + " " + environment.toUpperCase();
        }
        return baseName;
    }

}
