/*
 * Identifies a certificate the user chose by its alias, id, and by whether it sits on a smart
 * card; that flag decides where its private key is later looked up.
 */
package com.ralvitia.desktop.domain.certificat;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Certificat choisi par l'utilisateur : son alias et son support (carte à puce ou magasin logiciel).
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class CertificateItem {

    private String id;
    private boolean smartCard;
}
