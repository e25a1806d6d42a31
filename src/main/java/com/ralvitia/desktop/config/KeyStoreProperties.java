/*
 * Binds the keystore.linux configuration subtree into a LinuxKeyStoreProps object. The field stays
 * null when that subtree is absent.
 */
package com.ralvitia.desktop.config;

import com.ralvitia.desktop.config.propertiesDTO.LinuxKeyStoreProps;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Propriétés liées au support des keystores
 */
@Getter
@Setter
@Configuration
@ConfigurationProperties(prefix = "keystore")
public class KeyStoreProperties {

    private LinuxKeyStoreProps linux;


}
