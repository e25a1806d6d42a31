/*
 * Server reply with a status code, where "OK" means success, and a message; both fields are plain
 * strings.
 */
package com.ralvitia.desktop.domain.dualkeys;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Réponse du serveur Envol : un code ("OK" quand tout va bien) et un message.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class MessageDTO {

    private String code;
    private String message;
}
