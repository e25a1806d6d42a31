/*
 * Mutable holder, through Lombok accessors, for a keystore path and its password.
 */
package com.ralvitia.desktop.config.propertiesDTO;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class LinuxKeyStoreProps {

    private String path;
    private String password;

}
