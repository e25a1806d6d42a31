/*
 * Holds configuration bound under the pkcs11 prefix: for each support family name, the list of
 * library files that can serve that family. The default is an empty insertion-ordered map, so with
 * nothing configured there is no family to try.
 */
package com.ralvitia.desktop.config;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Bibliothèques PKCS#11 connues, par famille de supports (« pkcs11.pkcs11-providers.&lt;famille&gt; »).
 */
@Getter
@Setter
@Configuration
@ConfigurationProperties(prefix = "pkcs11")
public class Pkcs11LibsProperties {

    private Map<String, List<File>> pkcs11Providers = new LinkedHashMap<>();
}
