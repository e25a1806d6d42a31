/*
 * Presents several key stores, one per provider, as one KeyStore. All standard KeyStore calls go
 * to the private Magasins SPI. It maps a prefixed alias "provider - alias" back to its store and
 * to that store's own alias. Loading tries each store in turn, and any store that fails is removed
 * and its provider name recorded, so later lookups only see working stores. Reads on an alias with
 * no known prefix return null or false, while writes throw KeyStoreException.
 */
package com.ralvitia.desktop.utilitaire;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

/**
 * Magasin de clés réunissant les magasins de plusieurs fournisseurs (un par support PKCS#11).
 * Chaque alias est préfixé du nom de son fournisseur : « fournisseur - alias ». Un magasin qui ne se
 * charge pas est écarté, les autres restent utilisables.
 */
@Slf4j
public class MultiKeyStore extends KeyStore {

    /**
     * Package-private so that callers in the same package can build or split prefixed aliases.
     */
    static final String SEPARATEUR_ALIAS = " - ";

    /**
     * The same SPI instance that is handed to the superclass; it is kept to reach the failure list
     * and the prefix matching.
     */
    private final Magasins magasins;

    /**
     * providerToVendor is only used to name the vendor in the log message when a store is
     * discarded.
     */
    public MultiKeyStore(Map<String, KeyStore> keyStores, Map<String, String> providerToVendor) {
        this(new Magasins(keyStores, providerToVendor));
    }

    private MultiKeyStore(Magasins magasins) {
        // Passing the SPI to the protected KeyStore constructor routes every public KeyStore call
        // to it, with no Provider object. Until load is called, KeyStore itself rejects most calls
        // with KeyStoreException.
        super(magasins, null, "MultiKeyStore");
        this.magasins = magasins;
    }

    /**
     * @return les noms des fournisseurs dont le magasin n'a pas pu être chargé
     */
    public List<String> getKeyStoresEnEchec() {
        // Read-only view of a live list that fills during load, so read it after loading.
        return Collections.unmodifiableList(magasins.enEchec);
    }

    /**
     * @return le nom du fournisseur qui porte cet alias
     */
    public String getProviderName(String alias) {
        // Prefers a loaded provider whose name prefixes the alias; otherwise it takes the text
        // before the first separator, so "Token A - cle1" gives "Token A" even if that store was
        // discarded. An alias with no separator is returned whole.
        return magasins.fournisseur(alias).orElse(alias.split(SEPARATEUR_ALIAS, 2)[0]);
    }

    private static final class Magasins extends KeyStoreSpi {

        /**
         * An insertion-ordered copy: removing a failed store leaves the caller's map untouched,
         * and aliases come out in the order of the map that was passed in.
         */
        private final Map<String, KeyStore> magasins;
        private final Map<String, String> providerToVendor;
        /**
         * Filled by ecarter and never cleared, so calling load a second time appends further
         * names.
         */
        private final List<String> enEchec = new ArrayList<>();

        private Magasins(Map<String, KeyStore> keyStores, Map<String, String> providerToVendor) {
            this.magasins = new LinkedHashMap<>(keyStores);
            this.providerToVendor = providerToVendor;
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // Iterates over a snapshot, because ecarter removes entries from the map during the
            // loop; iterating the live entry set would throw ConcurrentModificationException.
            for (Map.Entry<String, KeyStore> magasin : List.copyOf(magasins.entrySet())) {
                try {
                    // Un magasin PKCS#11 demande son code à la fonction de rappel de son fournisseur.
                    magasin.getValue().load(stream, password);
                } catch (IOException | GeneralSecurityException | RuntimeException e) {
                    // Any failure, unchecked ones included, removes only this store, so load
                    // itself never fails.
                    ecarter(magasin.getKey(), e);
                }
            }
        }

        private void ecarter(String fournisseur, Exception cause) {
            log.warn("Magasin de {} ({}) écarté : {}", fournisseur, providerToVendor.get(fournisseur), cause.getMessage());
            // Once removed, the store's aliases disappear from the listing and its prefix no
            // longer matches any alias.
            magasins.remove(fournisseur);
            enEchec.add(fournisseur);
        }

        /** Le fournisseur dont l'alias porte le préfixe « fournisseur - ». */
        private Optional<String> fournisseur(String alias) {
            // Matches the name plus separator, so provider "A" does not claim "AB - x". If one
            // provider's prefix is contained in another's, such as "A" and "A - B", the first one
            // in map order wins.
            return magasins.keySet().stream()
                    .filter(fournisseur -> alias.startsWith(fournisseur + SEPARATEUR_ALIAS))
                    .findFirst();
        }

        private KeyStore magasin(String alias) {
            return fournisseur(alias).map(magasins::get).orElse(null);
        }

        private String aliasInterne(String alias) {
            // Strips "provider - ": "Token A - cle1" gives "cle1". It throws
            // NoSuchElementException when no prefix matches, so it is only called once a store has
            // been found.
            return alias.substring(fournisseur(alias).orElseThrow().length() + SEPARATEUR_ALIAS.length());
        }

        @Override
        public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
            KeyStore magasin = magasin(alias);
            try {
                // An unknown alias gives null. A KeyStoreException from the inner store is wrapped
                // as unchecked, because this SPI method does not declare it.
                return magasin == null ? null : magasin.getKey(aliasInterne(alias), password);
            } catch (KeyStoreException e) {
                throw new ProviderException(e);
            }
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return lire(alias, (magasin, interne) -> magasin.getCertificateChain(interne));
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return lire(alias, (magasin, interne) -> magasin.getCertificate(interne));
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return lire(alias, (magasin, interne) -> magasin.getCreationDate(interne));
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            // lire gives null for an unknown alias, and Boolean.TRUE.equals turns that null into
            // false.
            return Boolean.TRUE.equals(lire(alias, (magasin, interne) -> magasin.isKeyEntry(interne)));
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return Boolean.TRUE.equals(lire(alias, (magasin, interne) -> magasin.isCertificateEntry(interne)));
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return Boolean.TRUE.equals(lire(alias, (magasin, interne) -> magasin.containsAlias(interne)));
        }

        @Override
        public Enumeration<String> engineAliases() {
            // Each inner alias is prefixed with its provider name, with providers taken in map
            // order.
            List<String> aliases = new ArrayList<>();
            magasins.forEach((fournisseur, magasin) -> {
                try {
                    Collections.list(magasin.aliases()).forEach(alias -> aliases.add(fournisseur + SEPARATEUR_ALIAS + alias));
                } catch (KeyStoreException e) {
                    // engineAliases declares no checked exception, so the failure is wrapped as
                    // unchecked.
                    throw new ProviderException(e);
                }
            });
            return Collections.enumeration(aliases);
        }

        @Override
        public int engineSize() {
            // The count is built by listing every alias, so each call goes through every store.
            return Collections.list(engineAliases()).size();
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            // Returns the first store in map order that knows the certificate, with its prefix
            // added, or null when no store knows it.
            for (Map.Entry<String, KeyStore> magasin : magasins.entrySet()) {
                try {
                    String alias = magasin.getValue().getCertificateAlias(cert);
                    if (alias != null) {
                        return magasin.getKey() + SEPARATEUR_ALIAS + alias;
                    }
                } catch (KeyStoreException e) {
                    throw new ProviderException(e);
                }
            }
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            // Writes go to the matching store under its own alias; an unknown prefix throws
            // KeyStoreException rather than creating an entry anywhere.
            KeyStore magasin = magasinExistant(alias);
            magasin.setKeyEntry(aliasInterne(alias), key, password, chain);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            KeyStore magasin = magasinExistant(alias);
            magasin.setKeyEntry(aliasInterne(alias), key, chain);
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            KeyStore magasin = magasinExistant(alias);
            magasin.setCertificateEntry(aliasInterne(alias), cert);
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            // Deletion follows the same rule: only an alias with a known prefix reaches a store.
            KeyStore magasin = magasinExistant(alias);
            magasin.deleteEntry(aliasInterne(alias));
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            // Chaque support garde lui-même ses objets : il n'y a rien à écrire ailleurs.
            throw new UnsupportedOperationException("Un magasin de supports PKCS#11 ne s'enregistre pas dans un flux");
        }

        private KeyStore magasinExistant(String alias) throws KeyStoreException {
            KeyStore magasin = magasin(alias);
            if (magasin == null) {
                throw new KeyStoreException("Aucun fournisseur ne porte l'alias " + alias);
            }
            return magasin;
        }

        /**
         * Shared read path: find the store, strip the prefix, then apply the read. An unknown
         * alias gives null, and a failure of the inner store is wrapped as ProviderException.
         */
        private <T> T lire(String alias, Lecture<T> lecture) {
            KeyStore magasin = magasin(alias);
            try {
                return magasin == null ? null : lecture.lire(magasin, aliasInterne(alias));
            } catch (KeyStoreException e) {
                throw new ProviderException(e);
            }
        }
    }

    /**
     * A read on an inner store that may throw the checked KeyStoreException, so the lambdas passed
     * to lire can call KeyStore methods directly.
     */
    @FunctionalInterface
    private interface Lecture<T> {
        T lire(KeyStore magasin, String aliasInterne) throws KeyStoreException;
    }
}
