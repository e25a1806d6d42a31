package com.ralvitia.desktop.domain.keystore.pkcs11;

import com.ralvitia.desktop.config.Pkcs11LibsProperties;
import com.ralvitia.desktop.domain.certificat.enums.TypeProviderEnum;
import com.ralvitia.desktop.domain.certificat.exceptions.RecuperationCertificatException;
import com.ralvitia.desktop.domain.dialog.DialogEnum;
import com.ralvitia.desktop.domain.dialog.DialogService;
import com.ralvitia.desktop.domain.dialog.dtos.CertificatAffiche;
import com.ralvitia.desktop.domain.dialog.dtos.DialogResponseDTO;
import com.ralvitia.desktop.utilitaire.MultiKeyStore;

import eu.europa.esig.dss.model.DSSException;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.KSPrivateKeyEntry;
import eu.europa.esig.dss.token.Pkcs11SignatureToken;

import jakarta.annotation.PreDestroy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AuthProvider;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.smartcardio.CardException;
import javax.smartcardio.TerminalFactory;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class Pkcs11KeyStoreService {

    public static final String JAVA_IO_TMPDIR = "java.io.tmpdir";
    private static final int MAX_SLOTS = 4;
    private static final String ERROR_CHARGEMENT_STORE = "error.pkcs11.chargement.store";
    private static final String SUN_PKCS11_PREFIX = "SunPKCS11-";

    /**
     * Délai du premier passage de sondage, rapide.
     */
    private static final int DELAI_SONDAGE_RAPIDE_SECONDES = 3;
    /**
     * Délai du second passage de sondage, réservé aux bibliothèques lentes.
     */
    private static final int DELAI_SONDAGE_PATIENT_SECONDES = 20;
    /**
     * Délai de la détection des lecteurs de carte.
     */
    private static final int DELAI_DETECTION_LECTEUR_SECONDES = 2;
    /**
     * Nom des fils démons du sondage, abandonnés quand le délai expire.
     */
    private static final String FIL_SONDAGE_ABANDONNABLE = "pkcs11-sondage";
    /**
     * Suffixe d'emplacement des clés de provider (« -slotN »).
     */
    private static final String SUFFIXE_EMPLACEMENT = "-slot\\d+$";
    /**
     * Numéro de slot en fin de nom de provider (« #3 »).
     */
    private static final Pattern SLOT_DU_PROVIDER = Pattern.compile("#(\\d{1,18})$");
    /**
     * Slot laissé au choix du middleware.
     */
    private static final int SLOT_PAR_DEFAUT_DU_MIDDLEWARE = -1;
    /**
     * Préfixe des codes retour PKCS#11 qui disent « code porteur refusé » (CKR_PIN_INCORRECT,
     * CKR_PIN_LOCKED, CKR_PIN_EXPIRED, ...).
     */
    private static final String RETOUR_PKCS11_CODE_REFUSE = "CKR_PIN_";
    /**
     * Code retour PC/SC signalant qu'aucun lecteur n'est disponible.
     */
    private static final String RETOUR_PCSC_AUCUN_LECTEUR = "SCARD_E_NO_READERS_AVAILABLE";

    /**
     * Codes typed by the holder are kept under the provider key without "SunPKCS11-", for example
     * "lib", "lib-slot1" or "lib#2". The map is shared by every instance and handler, and by the
     * probe threads that a timeout abandons, hence a concurrent map.
     */
    private static final Map<String, char[]> password = new ConcurrentHashMap<>();

    /**
     * Dernière bibliothèque PKCS#11 ayant répondu, proposée en tête du prochain sondage.
     */
    private final AtomicReference<String> derniereBibliothequeAboutie = new AtomicReference<>();

    /**
     * Tokens ouverts par carte, gardés ouverts entre la recherche du certificat et la signature.
     * Ils sont fermés quand leur code est oublié et à l'arrêt de l'application.
     */
    private final Map<String, Pkcs11SignatureToken> tokensOuverts = new ConcurrentHashMap<>();

    private final DialogService dialogService;
    private final Pkcs11LibsProperties pkcs11LibsProperties;
    private final MessageSource messageSource;
    private final Pkcs11TokenInfoService pkcs11TokenInfoService;

    public Pkcs11KeyStoreService(DialogService dialogService,
                                 Pkcs11LibsProperties pkcs11LibsProperties,
                                 MessageSource messageSource,
                                 Pkcs11TokenInfoService pkcs11TokenInfoService) {
        this.pkcs11LibsProperties = pkcs11LibsProperties;
        this.dialogService = dialogService;
        this.messageSource = messageSource;
        this.pkcs11TokenInfoService = pkcs11TokenInfoService;
    }

    /**
     * Exécute un traitement qui peut bloquer et rend la main après {@code delaiSecondes} au plus :
     * un résultat tardif est ignoré.
     */
    private <T> Optional<T> executerAvecDelai(String libelle, Callable<T> traitement, int delaiSecondes) {
        // Each call gets its own executor with a daemon thread. A native call that hangs and
        // ignores shutdownNow is simply abandoned: it neither blocks JVM exit nor the next call.
        ExecutorService executeur = Executors.newSingleThreadExecutor(traitementAsynchrone -> {
            Thread fil = new Thread(traitementAsynchrone, FIL_SONDAGE_ABANDONNABLE);
            fil.setDaemon(true);
            return fil;
        });
        try {
            // A null result, a timeout, a failure and an interruption all come back as empty.
            // Callers cannot tell them apart.
            return Optional.ofNullable(executeur.submit(traitement).get(delaiSecondes, TimeUnit.SECONDS));
        } catch (TimeoutException e) {
            log.warn("[PKCS11] {} n'a pas répondu en {} s, abandon", libelle, delaiSecondes);
            return Optional.empty();
        } catch (ExecutionException e) {
            log.debug("[PKCS11] {} en échec : {}", libelle, e.getCause().getMessage());
            return Optional.empty();
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller.
            Thread.currentThread().interrupt();
            return Optional.empty();
        } finally {
            executeur.shutdownNow();
        }
    }

    /**
     * @return vrai s'il se confirme qu'aucun lecteur n'est connecté ; faux dans tous les autres cas,
     * qu'il y en ait un, que la question reste sans réponse ou que le constat n'ait pas pu aboutir.
     * Un doute laisse donc les bibliothèques se présenter.
     */
    private boolean aucunLecteurDetecte() {
        // An unanswered or failed detection counts as "readers present", so a doubt never skips
        // probing.
        return executerAvecDelai("détection des lecteurs", Pkcs11KeyStoreService::lecteursAbsents,
                DELAI_DETECTION_LECTEUR_SECONDES).orElse(false);
    }

    private static boolean lecteursAbsents() {
        try {
            // Both an empty list and a CardException carrying the no-readers code mean "no
            // reader". Any other CardException counts as "readers present".
            return TerminalFactory.getDefault().terminals().list().isEmpty();
        } catch (CardException e) {
            return estAbsenceDeLecteur(e);
        }
    }

    /**
     * Repère, dans la chaîne de causes d'une erreur SmartcardIO, le code retour
     * {@code SCARD_E_NO_READERS_AVAILABLE}.
     */
    static boolean estAbsenceDeLecteur(Throwable erreur) {
        for (Throwable cause = erreur; cause != null; cause = cause.getCause()) {
            String message = cause.getMessage();
            if (message != null && message.contains(RETOUR_PCSC_AUCUN_LECTEUR)) {
                return true;
            }
            // This stops on a throwable that names itself as its cause, which would otherwise
            // repeat forever.
            if (cause.getCause() == cause) {
                return false;
            }
        }
        return false;
    }

    /**
     * Bibliothèques présentes, compatibles avec la JVM et portées par un support connu ; la dernière
     * ayant abouti passe en tête.
     */
    List<ImmutablePair<String, File>> bibliothequesCandidates(Set<String> identitesPorteuses) {
        List<ImmutablePair<String, File>> bibliotheques = pkcs11LibsProperties.getPkcs11Providers().entrySet().stream()
                .flatMap(e -> e.getValue().stream().map(v -> new ImmutablePair<>(e.getKey(), v)))
                .filter(p -> p.getRight().exists())
                .filter(p -> ArchitectureNative.compatibleAvecCetteJvm(p.getRight()))
                .filter(p -> identitesPorteuses.contains(IdentiteBibliotheque.depuis(p.getRight())))
                .collect(Collectors.toList());
        String derniere = derniereBibliothequeAboutie.get();
        if (derniere != null) {
            // List.sort is stable and false sorts before true. The last successful library moves
            // to the head and the others keep their configured order.
            bibliotheques.sort(Comparator.comparing(p -> !p.getRight().getAbsolutePath().equals(derniere)));
        }
        return bibliotheques;
    }

    private void oublierCodesNonValides(MultiKeyStore keyStore) {
        keyStore.getKeyStoresEnEchec().forEach(nomProvider -> {
            // This turns provider name "SunPKCS11-lib" into the code key "lib".
            String cleCode = nomProvider.replace(SUN_PKCS11_PREFIX, "");
            // Le token ouvert avec ce code est fermé aussi
            fermerToken(cleCode);
            // The message is logged only when a code was actually held.
            if (password.remove(cleCode) != null) {
                log.info("[PKCS11] Code non validé pour {}, il sera redemandé", cleCode);
            }
        });
    }

    /**
     * Sonde les bibliothèques candidates, un passage rapide puis, si rien n'est trouvé, un passage
     * patient sur celles qui n'ont pas répondu, et remplit le magasin avec ce qui a répondu.
     */
    private void sonderBibliotheques(String prefixe,
                                     Set<String> identitesPorteuses,
                                     Function<ImmutablePair<String, File>, List<AuthProvider>> fabriqueProviders,
                                     Map<String, KeyStore> keyStores,
                                     Map<String, String> providerToVendor) {
        List<ImmutablePair<String, File>> bibliotheques = bibliothequesCandidates(identitesPorteuses);
        if (bibliotheques.isEmpty()) {
            log.info("{} Aucune bibliothèque PKCS11 ne présente de support sur ce poste", prefixe);
            return;
        }
        // With no reader connected, no native library is loaded at all.
        if (aucunLecteurDetecte()) {
            log.info("{} Aucun lecteur de carte détecté, sondage ignoré", prefixe);
            return;
        }
        List<ImmutablePair<String, File>> lentes = sonderAvecDelai(prefixe, bibliotheques,
                DELAI_SONDAGE_RAPIDE_SECONDES, fabriqueProviders, keyStores, providerToVendor);
        // The patient pass runs only when the fast pass found nothing. As soon as one library
        // answers, slow ones are not retried.
        if (keyStores.isEmpty() && !lentes.isEmpty()) {
            log.info("{} Aucun certificat au premier passage, nouvelle tentative sur {} bibliothèque(s) lente(s)",
                    prefixe, lentes.size());
            sonderAvecDelai(prefixe, lentes, DELAI_SONDAGE_PATIENT_SECONDES, fabriqueProviders, keyStores,
                    providerToVendor);
        }
        log.info("{} {} bibliothèque(s) sondée(s), {} porteuse(s) de certificats",
                prefixe, bibliotheques.size(), keyStores.size());
    }

    /**
     * Sonde un ensemble de bibliothèques dans un délai donné.
     *
     * @return les bibliothèques qui n'ont pas répondu à temps
     */
    private List<ImmutablePair<String, File>> sonderAvecDelai(String prefixe,
                                                              List<ImmutablePair<String, File>> bibliotheques,
                                                              int delaiSecondes,
                                                              Function<ImmutablePair<String, File>, List<AuthProvider>> fabriqueProviders,
                                                              Map<String, KeyStore> keyStores,
                                                              Map<String, String> providerToVendor) {
        List<ImmutablePair<String, File>> sansReponse = new ArrayList<>();
        for (ImmutablePair<String, File> bibliotheque : bibliotheques) {
            String chemin = bibliotheque.getRight().getAbsolutePath();
            log.debug("{} Sondage de {} ({} s)", prefixe, chemin, delaiSecondes);
            Optional<List<AuthProvider>> providers = executerAvecDelai(chemin,
                    () -> fabriqueProviders.apply(bibliotheque), delaiSecondes);
            // Libraries that failed, not only those that timed out, are returned as unanswered and
            // retried in the patient pass.
            if (providers.isEmpty()) {
                sansReponse.add(bibliotheque);
                continue;
            }
            for (AuthProvider provider : providers.get()) {
                Optional<KeyStore> ks = isProviderValid(provider);
                if (ks.isEmpty()) {
                    log.debug("{} Aucun token derrière {}", prefixe, provider.getName());
                    continue;
                }
                String nomProvider = ks.get().getProvider().getName();
                // For a given provider name, the first keystore found is kept.
                keyStores.putIfAbsent(nomProvider, ks.get());
                providerToVendor.putIfAbsent(nomProvider, bibliotheque.getLeft());
                // This is kept across calls on the instance, so the next probe starts with this
                // library.
                derniereBibliothequeAboutie.set(chemin);
                log.info("{} Certificats trouvés via {} ({})", prefixe, chemin, bibliotheque.getLeft());
            }
        }
        return sansReponse;
    }

    public MultiKeyStore getKeyStore() throws RecuperationCertificatException {
        Map<String, KeyStore> keyStores = new LinkedHashMap<>();
        Map<String, String> providerToVendor = new HashMap<>();
        List<Pkcs11Support> supports = pkcs11TokenInfoService.lireSupports();
        Map<String, String> libelles = libellesParBibliotheque(supports);
        Map<String, CertificatAffiche> certificats = certificatsParBibliotheque(supports);
        sonderBibliotheques("[PKCS11]", identitesPorteuses(supports),
                bibliotheque -> getAuthProviders(bibliotheque.getLeft(), bibliotheque.getRight(),
                        libelles.get(IdentiteBibliotheque.depuis(bibliotheque.getRight())),
                        certificats.get(IdentiteBibliotheque.depuis(bibliotheque.getRight()))),
                keyStores, providerToVendor);

        MultiKeyStore keyStore = new MultiKeyStore(keyStores, providerToVendor);
        try {
            keyStore.load(null, null);
            // Codes of stores that failed are dropped, so the next call asks for them again.
            oublierCodesNonValides(keyStore);
            return keyStore;
        } catch (NoSuchAlgorithmException | CertificateException e) {
            throw new RecuperationCertificatException(messageSource.getMessage(ERROR_CHARGEMENT_STORE, new Object[]{TypeProviderEnum.PKCS11}, LocaleContextHolder.getLocale()), e);
        } catch (IOException e) {
            throw buildIoException(e);
        } catch (RuntimeException e) {
            log.error("Unexpected error loading PKCS11 key store for provider {}", TypeProviderEnum.PKCS11, e);
            throw new RecuperationCertificatException(messageSource.getMessage(ERROR_CHARGEMENT_STORE, new Object[]{TypeProviderEnum.PKCS11}, LocaleContextHolder.getLocale()), e);
        }
    }

    private RecuperationCertificatException buildIoException(IOException e) {
        // A wrong code comes back as an IOException caused by FailedLoginException and gets its
        // own message.
        if (e.getCause() instanceof FailedLoginException) {
            // Le code PIN est mal tapé
            return new RecuperationCertificatException(messageSource.getMessage("error.pkcs11.pin.incorrect", new Object[]{TypeProviderEnum.PKCS11}, LocaleContextHolder.getLocale()), e);
        }
        return new RecuperationCertificatException(messageSource.getMessage(ERROR_CHARGEMENT_STORE, new Object[]{TypeProviderEnum.PKCS11}, LocaleContextHolder.getLocale()), e);
    }

    public DSSPrivateKeyEntry getPrivateKeyEntry(String alias) throws RecuperationCertificatException {
        Optional<SupportCible> supportPorteur = supportDeLAlias(alias);
        if (supportPorteur.isPresent()) {
            return cleDepuisSeulSupportPorteur(supportPorteur.get(), alias);
        }
        // Repli : recherche dans le magasin multi-fournisseurs
        MultiKeyStore keyStore = getKeyStore();
        String providerName = keyStore.getProviderName(alias).replace(SUN_PKCS11_PREFIX, "");
        try {
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String aliasKey = aliases.nextElement();
                if (aliasKey.equals(alias)) {
                    return getDSSPrivateKeyEntry(keyStore, alias, new KeyStore.PasswordProtection(password.get(providerName)));
                }
            }
            return null;
        } catch (Exception e) {
            // Any failure drops the code and token of this provider so that the next call starts
            // afresh.
            password.remove(providerName);
            fermerToken(providerName);
            throw new RecuperationCertificatException(messageSource.getMessage("error.pkcs11.recuperation.alias", new Object[]{TypeProviderEnum.PKCS11}, LocaleContextHolder.getLocale()), e);
        }
    }

    private DSSPrivateKeyEntry getDSSPrivateKeyEntry(KeyStore keyStore, String alias, KeyStore.PasswordProtection passwordProtection) {
        try {
            // Non-key entries and entries that are not private keys yield null rather than an
            // error.
            if (keyStore.isKeyEntry(alias)) {
                KeyStore.Entry entry = keyStore.getEntry(alias, passwordProtection);
                if (entry instanceof KeyStore.PrivateKeyEntry pke) {
                    return new KSPrivateKeyEntry(alias, pke);
                } else {
                    log.warn("Skipped entry (unsupported class : {})", entry.getClass().getSimpleName());
                }
            } else {
                log.debug("No related/supported key found for alias '{}'", alias);
            }
        } catch (GeneralSecurityException e) {
            throw new DSSException("Unable to retrieve key from keystore", e);
        }
        return null;
    }

    private Optional<KeyStore> isProviderValid(AuthProvider provider) {
        try {
            // Getting the keystore fails when no token sits behind the provider, which is reported
            // as empty.
            KeyStore ks = KeyStore.getInstance(TypeProviderEnum.PKCS11.getType(), provider);
            log.info("[PKCS11] KeyStore obtenu pour provider : {}", provider.getName());
            return Optional.of(ks);
        } catch (Exception ex) {
            log.debug("[PKCS11] Aucun token derrière {} : {}", provider.getName(), ex.getMessage());
            return Optional.empty();
        }
    }

    private List<AuthProvider> getAuthProviders(String name, File library, String libelleSupport,
                                                CertificatAffiche certificat) {
        String libName = IdentiteBibliotheque.depuis(library);
        List<AuthProvider> providers = new ArrayList<>();
        // Slots 0 to 3 are tried, with keys "lib", "lib-slot1", "lib-slot2" and "lib-slot3".
        for (int slotIndex = 0; slotIndex < MAX_SLOTS; slotIndex++) {
            String providerKey = libName + (slotIndex == 0 ? "" : "-slot" + slotIndex);
            String sunProviderName = SUN_PKCS11_PREFIX + providerKey;
            AuthProvider provider;
            try {
                // Security.addProvider does nothing when a provider of the same name is already
                // installed, so the previous one must be removed first. Otherwise the new
                // configuration would never take effect.
                removeExistingProvider(sunProviderName, providerKey);
                File file = getPkcs11TempConfigFile(providerKey, library, slotIndex);
                // The installed SunPKCS11 provider serves as a template. configure returns a new
                // provider bound to the file.
                provider = (AuthProvider) Security.getProvider("SunPKCS11");
                try {
                    provider = (AuthProvider) provider.configure(file.getAbsolutePath());
                } finally {
                    Files.deleteIfExists(file.toPath());
                }
                Security.addProvider(provider);
            } catch (ProviderException | IOException e) {
                // A failure on slot 0 makes the library unusable, so its code and token are
                // dropped. A failure on a later slot only stops the loop.
                if (slotIndex == 0) {
                    password.remove(providerKey);
                    fermerToken(providerKey);
                    log.debug("[PKCS11] Bibliothèque inexploitable : {}", e.getMessage());
                }
                // Providers already built for lower slots are still returned.
                return providers;
            }
            CallbackHandler callbackHandler = new PasswordCallbackHandler(providerKey,
                    libelleSupport != null ? libelleSupport : libelleEmplacement(name, slotIndex),
                    certificat, dialogService);
            provider.setCallbackHandler(callbackHandler);
            providers.add(provider);
            log.debug("[PKCS11] Provider créé pour slot {} : {}", slotIndex, provider.getName());
        }
        return providers;
    }

    private static Map<String, String> libellesParBibliotheque(List<Pkcs11Support> supports) {
        return libellesPar(supports, Pkcs11KeyStoreService::cleBibliotheque);
    }

    private static Map<String, String> libellesPar(List<Pkcs11Support> supports,
                                                   Function<Pkcs11Support, String> cle) {
        // When two supports give the same key, the first label wins. Without the merge function,
        // toMap would throw on the duplicate.
        return supports.stream().collect(Collectors.toMap(cle, Pkcs11Support::libelle,
                (premier, suivant) -> premier));
    }

    /**
     * Certificat de signature de chaque support, par clé de bibliothèque, affiché dans la boîte de
     * saisie du code porteur.
     */
    static Map<String, CertificatAffiche> certificatsParBibliotheque(List<Pkcs11Support> supports) {
        return certificatsPar(supports, Pkcs11KeyStoreService::cleBibliotheque);
    }

    private static Map<String, CertificatAffiche> certificatsPar(List<Pkcs11Support> supports,
                                                                 Function<Pkcs11Support, String> cle) {
        Map<String, CertificatAffiche> certificats = new HashMap<>();
        for (Pkcs11Support support : supports) {
            support.tokenInfo().certificatDeSignature()
                    .map(certificat -> CertificatAffiche.depuis(certificat.porteur(),
                            certificat.autoriteEmettrice(), certificat.expiration()))
                    .ifPresent(affiche -> certificats.putIfAbsent(cle.apply(support), affiche));
        }
        return certificats;
    }

    /**
     * Clé du support : nom de son provider sans le préfixe SunPKCS11.
     */
    private static String cleSupport(Pkcs11Support support) {
        return support.nomProvider().replace(SUN_PKCS11_PREFIX, "");
    }

    /**
     * Clé de la bibliothèque apportant le support, indépendante de l'emplacement branché.
     */
    private static String cleBibliotheque(Pkcs11Support support) {
        // This turns "lib#3" into "lib", so every slot of one library shares a key.
        return SLOT_DU_PROVIDER.matcher(cleSupport(support)).replaceAll("");
    }

    /**
     * Identités des bibliothèques déjà portées par au moins un support connu : seules elles méritent
     * d'être sondées.
     */
    static Set<String> identitesPorteuses(List<Pkcs11Support> supports) {
        return supports.stream()
                .map(Pkcs11KeyStoreService::cleBibliotheque)
                .collect(Collectors.toSet());
    }

    /**
     * Libellé de l'emplacement : le nom du fournisseur, suivi de « (emplacement N) » au-delà du premier.
     */
    private String libelleEmplacement(String vendorName, int slotIndex) {
        // Slots are shown starting at 1: slot index 2 gives "Vendor (emplacement 3)".
        return slotIndex == 0 ? vendorName : vendorName + " (emplacement " + (slotIndex + 1) + ")";
    }

    private void removeExistingProvider(String sunProviderName, String providerKey) {
        AuthProvider existing = (AuthProvider) Security.getProvider(sunProviderName);
        if (existing == null) {
            return;
        }
        log.info("[PKCS11] Suppression de l'ancien provider : {}", sunProviderName);
        try {
            // The session is logged out before removal. A failed logout drops the code so that it
            // is asked for again.
            existing.logout();
        } catch (LoginException e) {
            log.warn("[PKCS11] Logout échoué pour {} : {}", sunProviderName, e.getMessage());
            password.remove(providerKey);
        }
        Security.removeProvider(sunProviderName);
    }

    private File getPkcs11TempConfigFile(String providerKey, File library, int slotIndex) throws IOException {
        String tmpdir = System.getProperty(JAVA_IO_TMPDIR);
        // Backslashes become forward slashes so a Windows path inside the quoted value reads as
        // written.
        String pkcs11ConfigSettings = "name=" + providerKey + "\n"
                + "library=\"" + library.getAbsolutePath().replace("\\", "/") + "\"\n"
                + "slotListIndex=" + slotIndex + "\n"
                + "attributes=compatibility";
        // A new file of this user alone for each configuration, which no other account can have
        // created or rewritten beforehand; it is deleted once the provider has read it.
        File file = Files.createTempFile(Path.of(tmpdir), "pkcs11-" + providerKey, ".cfg").toFile();
        Files.write(Path.of(file.getPath()), pkcs11ConfigSettings.getBytes());
        return file;
    }

    /**
     * Récupère la clé privée PKCS#11 à partir de l'alias, depuis le support qui le porte ou, à défaut,
     * depuis les bibliothèques dont le code est en mémoire.
     *
     * @param alias alias PKCS#11.
     * @return la clé privée, ou {@code null} si elle n'est pas retrouvée.
     */
    public synchronized DSSPrivateKeyEntry getSignaturePKCS11Params(String alias) throws RecuperationCertificatException {
        // A null alias returns null without prompting.
        if (alias == null) {
            return null;
        }
        Optional<SupportCible> supportPorteur = supportDeLAlias(alias);
        if (supportPorteur.isPresent()) {
            return cleDepuisSeulSupportPorteur(supportPorteur.get(), alias);
        }
        // Repli : le magasin repeuple les bibliothèques avec code en mémoire
        if (bibliothequesAvecCode().isEmpty()) {
            getKeyStore();
        }
        // Each library with a code is searched as a whole, leaving the slot to the middleware.
        for (File bibliotheque : bibliothequesAvecCode()) {
            DSSPrivateKeyEntry cle = cleDepuisTokenOuvert(SupportCible.bibliothequeEntiere(bibliotheque), alias);
            if (cle != null) {
                return cle;
            }
        }
        return null;
    }

    /**
     * Clé privée PKCS#11 lue uniquement sur le support qui porte l'alias : seul le code de ce support
     * est demandé.
     */
    public synchronized Optional<PrivateKey> cleDuSeulSupportPorteur(String alias) throws RecuperationCertificatException {
        Optional<SupportCible> supportPorteur = supportDeLAlias(alias);
        if (supportPorteur.isEmpty()) {
            log.info("[PKCS11] Aucun support connu ne porte {}", alias);
            return Optional.empty();
        }
        try {
            // Only a KSPrivateKeyEntry yields a key. A refused code still propagates as
            // RecuperationCertificatException, while runtime failures become empty.
            return Optional.ofNullable(cleDepuisSeulSupportPorteur(supportPorteur.get(), alias))
                    .filter(KSPrivateKeyEntry.class::isInstance)
                    .map(KSPrivateKeyEntry.class::cast)
                    .map(KSPrivateKeyEntry::getPrivateKey);
        } catch (RuntimeException supportInaccessible) {
            log.warn("[PKCS11] Support de {} inaccessible : {}", alias, supportInaccessible.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Certificat public de la clé portée par l'alias, lu sur les supports de sa bibliothèque, sans code
     * porteur.
     */
    public Optional<X509Certificate> certificatPublic(String alias) {
        return supportDeLAlias(alias).flatMap(cible ->
                pkcs11TokenInfoService.lireSupports(cible.bibliotheque()).stream()
                        .map(support -> support.certificatsParAlias().get(alias))
                        .filter(Objects::nonNull)
                        .findFirst());
    }

    /**
     * Supports actuellement branchés.
     */
    public List<Pkcs11Support> supportsBranches() {
        return pkcs11TokenInfoService.lireSupports();
    }

    /**
     * Seul le code du support qui porte la clé est demandé : tant qu'il n'est pas saisi, aucune clé
     * n'est lue.
     */
    private DSSPrivateKeyEntry cleDepuisSeulSupportPorteur(SupportCible cible, String alias) throws RecuperationCertificatException {
        String cleCode = cible.cle();
        // The code is asked for only when absent.
        if (password.get(cleCode) == null) {
            demanderCodePorteur(cible);
        }
        // This is checked again because a denied or dismissed dialog leaves the code absent.
        if (password.get(cleCode) == null) {
            log.info("[PKCS11] Code porteur non saisi pour {}, signature abandonnée", cleCode);
            return null;
        }
        return cleDepuisTokenOuvert(cible, alias);
    }

    /**
     * @return le support désigné par l'alias, limité à son propre emplacement quand l'alias le dit
     */
    private Optional<SupportCible> supportDeLAlias(String alias) {
        if (alias == null) {
            return Optional.empty();
        }
        // The provider is the part before the first " - " of the alias. For example,
        // "SunPKCS11-lib#2 - x" gives "lib#2", a target limited to slot 2 whose code key is
        // "lib#2".
        String nomProvider = alias.split(" - ", 2)[0].replace(SUN_PKCS11_PREFIX, "");
        // The pattern caps the slot number at 18 digits, which always fit in a long, so the
        // parseLong below cannot overflow. The int bound then keeps the parseInt from throwing.
        // For example, "#4294967296" falls through to the whole-library branch.
        Matcher slot = SLOT_DU_PROVIDER.matcher(nomProvider);
        // Un numéro hors des int n'est pas pris pour un slot : l'alias désigne alors la bibliothèque entière
        if (slot.find() && Long.parseLong(slot.group(1)) <= Integer.MAX_VALUE) {
            int identifiantSlot = Integer.parseInt(slot.group(1));
            return bibliothequeNommee(nomProvider.substring(0, slot.start()))
                    .map(bibliotheque -> new SupportCible(bibliotheque, nomProvider, identifiantSlot));
        }
        // In the whole-library case, both a "#N" too large for an int and a "-slotN" suffix are
        // stripped. For example, "lib-slot1" resolves to library "lib".
        return bibliothequeNommee(SLOT_DU_PROVIDER.matcher(nomProvider).replaceAll("").replaceAll(SUFFIXE_EMPLACEMENT, ""))
                .map(SupportCible::bibliothequeEntiere);
    }

    private Optional<File> bibliothequeNommee(String nomRecherche) {
        return pkcs11LibsProperties.getPkcs11Providers().values().stream()
                .flatMap(Collection::stream)
                .filter(File::exists)
                .filter(ArchitectureNative::compatibleAvecCetteJvm)
                .filter(bibliotheque -> IdentiteBibliotheque.depuis(bibliotheque).equals(nomRecherche))
                .findFirst();
    }

    /**
     * Demande au porteur le code du support, avec le libellé et le certificat lus sur les supports de
     * sa bibliothèque.
     */
    private void demanderCodePorteur(SupportCible cible) {
        List<Pkcs11Support> supports = pkcs11TokenInfoService.lireSupports(cible.bibliotheque());
        // A slot target matches supports by their full key ("lib#2"). A whole-library target
        // matches them by library key ("lib").
        Function<Pkcs11Support, String> cleDesSupports = cible.designeUnSlot()
                ? Pkcs11KeyStoreService::cleSupport
                : Pkcs11KeyStoreService::cleBibliotheque;
        String libelle = libellesPar(supports, cleDesSupports).get(cible.cle());
        new PasswordCallbackHandler(cible.cle(), libelle != null ? libelle : cible.cle(),
                certificatsPar(supports, cleDesSupports).get(cible.cle()), dialogService)
                .memoriserCodeSiAbsent();
    }

    private List<File> bibliothequesAvecCode() {
        return pkcs11LibsProperties.getPkcs11Providers().values().stream()
                .flatMap(Collection::stream)
                .filter(File::exists)
                .filter(ArchitectureNative::compatibleAvecCetteJvm)
                .filter(bibliotheque -> password.get(IdentiteBibliotheque.depuis(bibliotheque)) != null)
                .toList();
    }

    /**
     * Cherche la clé dans le token ouvert. En cas d'échec, le token est rouvert une fois et la recherche
     * rejouée. Un code refusé n'est jamais rejoué : il est oublié.
     */
    private DSSPrivateKeyEntry cleDepuisTokenOuvert(SupportCible cible, String alias) throws RecuperationCertificatException {
        String nom = cible.cle();
        try {
            return resolveKeyFromToken(tokenOuvert(cible), password.get(nom), alias);
        } catch (RuntimeException premierEchec) {
            // The token is closed before the retry so that computeIfAbsent reopens it with the
            // current code.
            fermerToken(nom);
            // A refused code is never replayed, because each wrong attempt counts against the
            // card.
            if (estRefusDuCode(premierEchec)) {
                throw codeRefuse(nom, premierEchec);
            }
            log.info("[PKCS11] Token {} à rouvrir : {}", nom, premierEchec.getMessage());
        }
        try {
            return resolveKeyFromToken(tokenOuvert(cible), password.get(nom), alias);
        } catch (RuntimeException secondEchec) {
            fermerToken(nom);
            if (estRefusDuCode(secondEchec)) {
                throw codeRefuse(nom, secondEchec);
            }
            // The second failure is rethrown as is, with the token already closed.
            throw secondEchec;
        }
    }

    private RecuperationCertificatException codeRefuse(String nom, RuntimeException refus) {
        // Forgetting the code makes the next attempt prompt the holder again.
        password.remove(nom);
        log.warn("[PKCS11] Code PIN refusé par le token {}, il est oublié", nom);
        return new RecuperationCertificatException(messageSource.getMessage("error.pkcs11.code.refuse",
                null, LocaleContextHolder.getLocale()), refus);
    }

    /**
     * Reconnaît un code refusé : une {@link LoginException} ou un code retour {@code CKR_PIN_} dans la
     * chaîne de causes.
     */
    static boolean estRefusDuCode(Throwable erreur) {
        for (Throwable cause = erreur; cause != null; cause = cause.getCause()) {
            if (cause instanceof LoginException) {
                return true;
            }
            String message = cause.getMessage();
            if (message != null && message.contains(RETOUR_PKCS11_CODE_REFUSE)) {
                return true;
            }
            // This stops on a throwable that names itself as its cause, which would otherwise
            // repeat forever.
            if (cause.getCause() == cause) {
                return false;
            }
        }
        return false;
    }

    /**
     * Token de la carte, ouvert une seule fois et gardé jusqu'à sa fermeture.
     */
    private Pkcs11SignatureToken tokenOuvert(SupportCible cible) {
        String nom = cible.cle();
        // A token is opened once per code key, for example "lib" or "lib#2". The code in memory at
        // opening is the one it keeps.
        return tokensOuverts.computeIfAbsent(nom, cle -> {
            log.info("[PKCS11] Ouverture du token {}", nom);
            return new Pkcs11SignatureToken(cible.bibliotheque().getAbsolutePath(),
                    new KeyStore.PasswordProtection(password.get(nom)), cible.slot(), "attributes=compatibility");
        });
    }

    /**
     * Ferme le token ouvert pour cette clé de code, s'il y en a un.
     */
    private void fermerToken(String cleCode) {
        // Les tokens sont rangés sans suffixe d'emplacement
        Pkcs11SignatureToken token = tokensOuverts.remove(cleCode.replaceAll(SUFFIXE_EMPLACEMENT, ""));
        if (token == null) {
            return;
        }
        try {
            // A failed close is only logged, so forgetting a code and shutting down both go on.
            token.close();
        } catch (RuntimeException e) {
            log.debug("[PKCS11] Fermeture du token {} : {}", cleCode, e.getMessage());
        }
    }

    @PreDestroy
    public synchronized void fermerTokens() {
        // The keys are copied first because fermerToken removes entries from the map being walked.
        Set.copyOf(tokensOuverts.keySet()).forEach(this::fermerToken);
    }

    /**
     * Résout la clé parmi les clés privées d'un token PKCS#11 : d'abord celle qui porte le certificat
     * inventorié pour l'alias, sinon celle dont l'alias correspond.
     */
    DSSPrivateKeyEntry resolveKeyFromToken(Pkcs11SignatureToken token, char[] tokenPassword, String alias) {
        // Keys without an alias are ignored, since they could not be fetched by name.
        List<KSPrivateKeyEntry> cles = token.getKeys().stream()
                .filter(KSPrivateKeyEntry.class::isInstance)
                .map(KSPrivateKeyEntry.class::cast)
                .filter(cle -> cle.getAlias() != null)
                .toList();
        // A certificate match comes first. Matching by alias is only the fallback.
        Optional<String> aliasDeLaCle = aliasDeLaClePortantLeCertificat(cles, alias)
                .or(() -> cles.stream()
                        .map(KSPrivateKeyEntry::getAlias)
                        .filter(aliasToken -> designeLaCle(alias, aliasToken))
                        .findFirst());
        if (aliasDeLaCle.isEmpty()) {
            log.info("[PKCS11] Aucune clé du token ne correspond à {} : {} clé(s) présente(s) {}",
                    alias, cles.size(), cles.stream().map(KSPrivateKeyEntry::getAlias).toList());
            return null;
        }
        return token.getKey(aliasDeLaCle.get(), new KeyStore.PasswordProtection(tokenPassword));
    }

    private Optional<String> aliasDeLaClePortantLeCertificat(List<KSPrivateKeyEntry> cles, String alias) {
        // With no keys, the inventory is not read.
        if (cles.isEmpty()) {
            return Optional.empty();
        }
        return certificatPresente(alias).flatMap(certificat -> cles.stream()
                .filter(cle -> cle.getCertificate() != null)
                .filter(cle -> certificat.equals(cle.getCertificate().getCertificate()))
                .map(KSPrivateKeyEntry::getAlias)
                .findFirst());
    }

    /**
     * Certificat public retrouvé sur les supports de l'inventaire mémorisé : le joindre aux clés du
     * token les désigne sans les nommer.
     */
    private Optional<X509Certificate> certificatPresente(String alias) {
        return pkcs11TokenInfoService.inventaireMemorise().stream()
                .flatMap(inventaire -> inventaire.supports().stream())
                .map(support -> support.certificatsParAlias().get(alias))
                .filter(Objects::nonNull)
                .findFirst();
    }

    private static boolean designeLaCle(String alias, String aliasToken) {
        // Alias "SunPKCS11-lib - key1" matches token alias "key1", as does an exact "key1".
        return alias.equals(aliasToken) || alias.endsWith(" - " + aliasToken);
    }

    /**
     * Cible d'une recherche ou d'une saisie de code : la bibliothèque, sa clé de code porteur, et le slot
     * quand l'alias désigne un seul emplacement. {@link #SLOT_PAR_DEFAUT_DU_MIDDLEWARE} laisse le
     * middleware choisir.
     */
    record SupportCible(File bibliotheque, String cle, int slot) {

        static SupportCible bibliothequeEntiere(File bibliotheque) {
            return new SupportCible(bibliotheque, IdentiteBibliotheque.depuis(bibliotheque),
                    SLOT_PAR_DEFAUT_DU_MIDDLEWARE);
        }

        boolean designeUnSlot() {
            // Slot -1 means the whole library, with the slot left to the middleware.
            return slot != SLOT_PAR_DEFAUT_DU_MIDDLEWARE;
        }
    }

    public static class PasswordCallbackHandler implements CallbackHandler {

        private final String name;

        private final String vendorName;

        private final CertificatAffiche certificat;

        private final DialogService dialogService;

        public PasswordCallbackHandler(String name, String vendorName, DialogService dialogService) {
            this(name, vendorName, null, dialogService);
        }

        public PasswordCallbackHandler(String name, String vendorName, CertificatAffiche certificat,
                                       DialogService dialogService) {
            this.name = name;
            this.vendorName = vendorName;
            this.certificat = certificat;
            this.dialogService = dialogService;
        }

        @Override
        public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
            // Only the first callback is examined. A non-password callback is rejected.
            if (callbacks[0] instanceof PasswordCallback pc) {
                memoriserCodeSiAbsent();

                pc.setPassword(password.get(name));
            } else {
                throw new UnsupportedCallbackException(callbacks[0]);
            }
        }

        /**
         * Demande le code du porteur s'il n'est pas en mémoire ; un refus ou une fermeture de la boîte
         * laisse le code absent.
         */
        void memoriserCodeSiAbsent() {
            if (password.get(name) != null) {
                return;
            }
            DialogResponseDTO dialogResponse = dialogService.executeDialogRequest(DialogEnum.PKCSS11_PASSWORD, vendorName, certificat);
            // A denial or dismissal stores nothing, so the next request prompts again.
            if (dialogResponse.isDenied() || dialogResponse.isDismissed()) {
                return;
            }
            // The code is stored under this handler's key in the map shared by all handlers.
            password.put(name, dialogResponse.getValue().toCharArray());
        }
    }
}
