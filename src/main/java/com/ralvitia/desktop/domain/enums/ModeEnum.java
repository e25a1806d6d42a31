/*
 * Two modes, local or distant, as plain enum constants.
 */
package com.ralvitia.desktop.domain.enums;

public enum ModeEnum {

    LOCAL,
    DISTANT
}
