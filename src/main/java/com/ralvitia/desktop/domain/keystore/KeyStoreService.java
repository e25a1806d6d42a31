/*
 * Finds the private key entry for a certificate alias. Smart-card aliases are handed to the
 * PKCS#11 service; all others are read from the PKCS#12 file whose path and password come from
 * configuration. A missing setting or an unreadable file is reported as a checked exception with a
 * localized message.
 */
package com.ralvitia.desktop.domain.keystore;

import com.ralvitia.desktop.config.KeyStoreProperties;
import com.ralvitia.desktop.config.propertiesDTO.LinuxKeyStoreProps;
import com.ralvitia.desktop.domain.certificat.exceptions.RecuperationCertificatException;
import com.ralvitia.desktop.domain.keystore.pkcs11.Pkcs11KeyStoreService;

import eu.europa.esig.dss.model.DSSException;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.Pkcs12SignatureToken;

import java.io.IOException;
import java.security.KeyStore;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

/**
 * Retrouve la clé privée du certificat choisi : sur la carte à puce, ou dans le magasin PKCS#12 du poste.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class KeyStoreService {

    private final Pkcs11KeyStoreService pkcs11KeyStoreService;
    private final KeyStoreProperties keyStoreProperties;
    private final MessageSource messageSource;

    /**
     * @return la clé de l'alias, ou null si le magasin ne la porte pas
     */
    public DSSPrivateKeyEntry resolvePrivateKeyEntry(String alias, boolean smartCard) throws RecuperationCertificatException {
        if (smartCard) {
            // The PKCS#11 service does its own lookup and its own error handling.
            return pkcs11KeyStoreService.getSignaturePKCS11Params(alias);
        }
        LinuxKeyStoreProps magasin = keyStoreProperties.getLinux();
        // Path and password are both required; if either one, or the whole block, is missing, no
        // file is opened and the same localized read error is raised.
        if (magasin == null || magasin.getPath() == null || magasin.getPassword() == null) {
            throw new RecuperationCertificatException(messageSource.getMessage(
                    "error.keystore.lecture", null, LocaleContextHolder.getLocale()));
        }
        // The token is opened on each call and closed when the block ends, so no handle on the
        // file is kept between two signatures.
        try (Pkcs12SignatureToken token = new Pkcs12SignatureToken(magasin.getPath(),
                new KeyStore.PasswordProtection(magasin.getPassword().toCharArray()))) {
            return token.getKey(alias);
        } catch (IOException | DSSException e) {
            // The path and the stack trace are logged; the password is not.
            log.error("Magasin de certificats illisible : {}", magasin.getPath(), e);
            // The original exception is kept as the cause, while the caller only sees the
            // localized message.
            throw new RecuperationCertificatException(messageSource.getMessage(
                    "error.keystore.lecture", null, LocaleContextHolder.getLocale()), e);
        }
    }
}
