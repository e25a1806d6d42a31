/*
 * Wires the DSS library for certificate validation and server-side signing. The certificate
 * verifier takes trust anchors from a CommonTrustedCertificateSource bean and from
 * tslCertificateSource, which the trusted-list validation job fills from the European list of
 * trusted lists. That job has an online loader and a cache-only offline loader, both over a cache
 * directory in the user's home that is kept between launches. CRL and OCSP sources wrap their
 * loaders in ChargeurServeursJoignables and share one ServeursInjoignables bean. The
 * RalvitiaDataLoader instances get proxy settings built from JVM system properties and environment
 * variables, and the server signing token is loaded from a classpath keystore.
 */
package com.ralvitia.desktop.config;

import com.ralvitia.desktop.utilitaire.RalvitiaCrlSource;
import com.ralvitia.desktop.utilitaire.RalvitiaDataLoader;
import com.ralvitia.desktop.utilitaire.RalvitiaTimestampDataLoader;
import com.ralvitia.desktop.utilitaire.ChargeurServeursJoignables;
import com.ralvitia.desktop.utilitaire.ServeursInjoignables;

import eu.europa.esig.dss.alert.LogOnStatusAlert;
import eu.europa.esig.dss.enumerations.EncryptionAlgorithm;
import eu.europa.esig.dss.service.crl.OnlineCRLSource;
import eu.europa.esig.dss.service.http.commons.CommonsDataLoader;
import eu.europa.esig.dss.service.http.commons.FileCacheDataLoader;
import eu.europa.esig.dss.service.http.commons.OCSPDataLoader;
import eu.europa.esig.dss.service.http.proxy.ProxyConfig;
import eu.europa.esig.dss.service.http.proxy.ProxyProperties;
import eu.europa.esig.dss.service.ocsp.OnlineOCSPSource;
import eu.europa.esig.dss.spi.client.http.DSSFileLoader;
import eu.europa.esig.dss.spi.client.http.IgnoreDataLoader;
import eu.europa.esig.dss.spi.client.http.NativeHTTPDataLoader;
import eu.europa.esig.dss.spi.tsl.TrustedListsCertificateSource;
import eu.europa.esig.dss.spi.validation.CertificateVerifier;
import eu.europa.esig.dss.spi.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.spi.validation.RevocationDataVerifier;
import eu.europa.esig.dss.spi.x509.CommonTrustedCertificateSource;
import eu.europa.esig.dss.spi.x509.KeyStoreCertificateSource;
import eu.europa.esig.dss.token.KeyStoreSignatureTokenConnection;
import eu.europa.esig.dss.tsl.alerts.LOTLAlert;
import eu.europa.esig.dss.tsl.alerts.TLAlert;
import eu.europa.esig.dss.tsl.alerts.detections.LOTLLocationChangeDetection;
import eu.europa.esig.dss.tsl.alerts.detections.OJUrlChangeDetection;
import eu.europa.esig.dss.tsl.alerts.detections.TLExpirationDetection;
import eu.europa.esig.dss.tsl.alerts.detections.TLSignatureErrorDetection;
import eu.europa.esig.dss.tsl.alerts.handlers.log.LogLOTLLocationChangeAlertHandler;
import eu.europa.esig.dss.tsl.alerts.handlers.log.LogOJUrlChangeAlertHandler;
import eu.europa.esig.dss.tsl.alerts.handlers.log.LogTLExpirationAlertHandler;
import eu.europa.esig.dss.tsl.alerts.handlers.log.LogTLSignatureErrorAlertHandler;
import eu.europa.esig.dss.tsl.cache.CacheCleaner;
import eu.europa.esig.dss.tsl.function.GrantedTrustService;
import eu.europa.esig.dss.tsl.function.OfficialJournalSchemeInformationURI;
import eu.europa.esig.dss.tsl.job.TLValidationJob;
import eu.europa.esig.dss.tsl.source.LOTLSource;
import eu.europa.esig.dss.tsl.sync.ExpirationAndSignatureCheckStrategy;
import eu.europa.esig.dss.ws.server.signing.common.RemoteSignatureTokenConnection;
import eu.europa.esig.dss.ws.server.signing.common.RemoteSignatureTokenConnectionImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.event.Level;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Configuration DSS : chargeurs HTTP / OCSP / CRL, sources de révocation, vérificateur de
 * certificats, listes de confiance européennes et jeton de signature serveur.
 */
@Configuration
@Slf4j
public class DssConfiguration {

    /**
     * Cache lifetime in milliseconds: 86,400,000 ms is 24 h. Both fileCacheDataLoader and the
     * offline trusted-list loader use it.
     */
    private static final int EXPIRATION_CACHE = 86400000;

    // Listes de confiance : nombre de téléchargements parallèles et délai de lecture.
    private static final int PARALLELISME_LISTES_DE_CONFIANCE = 2;
    /**
     * 15,000 ms, used for both the response and the socket timeout of the trusted-list HTTP loader
     * only.
     */
    private static final int DELAI_LECTURE_LISTES_DE_CONFIANCE_MS = 15000;

    /**
     * Tailles minimales acceptées pour les clés des données de révocation (CRL/OCSP).
     */
    private static final Map<EncryptionAlgorithm, Integer> TAILLES_DE_CLE_ACCEPTEES_POUR_LA_REVOCATION = Map.of(
            EncryptionAlgorithm.RSA, 2048,
            EncryptionAlgorithm.DSA, 2048,
            EncryptionAlgorithm.ECDSA, 256,
            EncryptionAlgorithm.PLAIN_ECDSA, 256
    );

    /**
     * Resolved when the context starts; there is no default value, so a missing property makes
     * startup fail.
     */
    @Value("${current.lotl.url}")
    private String lotlUrl;
    /**
     * Official Journal URI that the LOTL signing-certificate announcement must point to (see
     * europeanLOTL).
     */
    @Value("${current.oj.url}")
    private String ojUrl;
    /**
     * Type, classpath resource name and password of the keystore whose certificates check the LOTL
     * signature.
     */
    @Value("${oj.content.keystore.type}")
    private String ojKeystoreType;
    @Value("${oj.content.keystore.filename}")
    private String ojKeystoreFilename;
    @Value("${oj.content.keystore.password}")
    private String ojKeystorePassword;

    /**
     * Keystore settings for the server signing token built by remoteToken.
     */
    @Value("${dss.server.signing.keystore.type}")
    private String serverSigningKeystoreType;
    @Value("${dss.server.signing.keystore.filename}")
    private String serverSigningKeystoreFilename;
    @Value("${dss.server.signing.keystore.password}")
    private String serverSigningKeystorePassword;

    /**
     * Plain field, not a bean: the same instance goes to the validation job, which fills it, and
     * to the certificate verifier, which reads it. Both must hold this one object.
     */
    TrustedListsCertificateSource tslCertificateSource = new TrustedListsCertificateSource();

    @Bean
    public CommonsDataLoader dataLoader(RestTemplateConfig restTemplateConfig) {
        final RalvitiaDataLoader dataLoader = new RalvitiaDataLoader(restTemplateConfig);
        // getProxyConfig returns null when neither http.proxyHost nor https.proxyHost is set.
        dataLoader.setProxyConfig(getProxyConfig());
        return dataLoader;
    }

    @Bean
    public RalvitiaTimestampDataLoader timestampDataLoader(RestTemplateConfig restTemplateConfig) {
        return new RalvitiaTimestampDataLoader(restTemplateConfig);
    }

    @Bean
    public OCSPDataLoader ocspDataLoader() {
        final OCSPDataLoader ocspDataLoader = new OCSPDataLoader();
        // The OCSP loader gets its delays from RalvitiaDataLoader.appliquerDelais, so it stays
        // aligned with the other HTTP loaders.
        RalvitiaDataLoader.appliquerDelais(ocspDataLoader);
        return ocspDataLoader;
    }

    @Bean
    public ServeursInjoignables serveursInjoignables() {
        return new ServeursInjoignables();
    }

    @Bean
    public FileCacheDataLoader fileCacheDataLoader(RestTemplateConfig restTemplateConfig) {
        final FileCacheDataLoader fileCacheDataLoader = new FileCacheDataLoader();
        // The call goes through the configuration proxy, so this wraps the dataLoader bean rather
        // than a second loader.
        fileCacheDataLoader.setDataLoader(dataLoader(restTemplateConfig));
        fileCacheDataLoader.setCacheExpirationTime(EXPIRATION_CACHE);
        // The cache lives under the JVM temp directory, apart from the trusted-list cache in the
        // user's home. Entries older than 24 h are fetched again.
        final File rootFolder = new File(System.getProperty("java.io.tmpdir"));
        final File fileCache = new File(rootFolder, "keystore-cache");
        fileCacheDataLoader.setFileCacheDirectory(fileCache);
        return fileCacheDataLoader;
    }

    @Bean
    public OnlineCRLSource onlineCRLSource() {
        OnlineCRLSource onlineCRLSource = new OnlineCRLSource();
        // CRL downloads use a JDK-based loader with short delays of 3 s to connect and 5 s to
        // read. getProxyConfig is not applied to it.
        final NativeHTTPDataLoader crlDataLoader = new NativeHTTPDataLoader();
        crlDataLoader.setConnectTimeout(3000);
        crlDataLoader.setReadTimeout(5000);
        // The wrapper receives the shared serveursInjoignables bean, the same one the OCSP source
        // gets.
        onlineCRLSource.setDataLoader(new ChargeurServeursJoignables(crlDataLoader, serveursInjoignables()));
        return onlineCRLSource;
    }

    @Bean
    public RalvitiaCrlSource offlineCRLSource() {
        return new RalvitiaCrlSource();
    }

    @Bean
    public OnlineOCSPSource ocspSource() {
        final OnlineOCSPSource onlineOCSPSource = new OnlineOCSPSource();
        // ocspDataLoader() resolves to the bean that already carries RalvitiaDataLoader's delays.
        onlineOCSPSource.setDataLoader(new ChargeurServeursJoignables(ocspDataLoader(), serveursInjoignables()));
        return onlineOCSPSource;
    }

    @Bean
    public CommonTrustedCertificateSource trustedListSource() {
        return new CommonTrustedCertificateSource();
    }

    @Bean
    public CertificateVerifier certificateVerifier() {
        CommonCertificateVerifier certificateVerifier = new CommonCertificateVerifier();
        // Anchors come from both sources. Until tslValidationJob has synchronised,
        // tslCertificateSource is empty and only the common source adds certificates.
        certificateVerifier.setTrustedCertSources(trustedListSource(), tslCertificateSource);
        certificateVerifier.setCrlSource(onlineCRLSource());
        certificateVerifier.setOcspSource(ocspSource());
        certificateVerifier.setRevocationDataVerifier(verificateurDonneesDeRevocation());
        // certificat expiré : simple avertissement dans les journaux
        certificateVerifier.setAlertOnExpiredCertificate(new LogOnStatusAlert(Level.WARN));
        return certificateVerifier;
    }

    private RevocationDataVerifier verificateurDonneesDeRevocation() {
        // Starts from the DSS defaults and replaces only the key-size table. For example, an OCSP
        // response signed with a 1024-bit RSA key is below the 2048 minimum, while a 256-bit ECDSA
        // key meets its 256 minimum.
        final RevocationDataVerifier verificateur = RevocationDataVerifier.createDefaultRevocationDataVerifier();
        verificateur.setAcceptableEncryptionAlgorithmKeyLength(TAILLES_DE_CLE_ACCEPTEES_POUR_LA_REVOCATION);
        return verificateur;
    }

    @Bean
    public TLValidationJob tslValidationJob(RestTemplateConfig restTemplateConfig) {
        final TLValidationJob job = new TLValidationJob();
        // The offline and online loaders point at the same repertoireCacheListesDeConfiance
        // directory, so the offline loader reads the files the online loader wrote.
        job.setOfflineDataLoader(offlineLoader());
        job.setOnlineDataLoader(onlineLoader(restTemplateConfig));
        job.setTrustedListCertificateSource(tslCertificateSource);
        // A list whose signature does not validate, or which has expired, is not synchronised:
        // its certificates never become trust anchors.
        job.setSynchronizationStrategy(new ExpirationAndSignatureCheckStrategy());
        // Resolves to the executor bean, so the threads the job uses are shut down with the
        // context.
        job.setExecutorService(executeurListesDeConfiance());
        job.setCacheCleaner(cacheCleaner());
        // Built once and reused so the LOTL alerts watch the same LOTLSource the job processes. As
        // a @Bean call, it returns the singleton.
        final LOTLSource europeanLOTL = europeanLOTL();
        job.setListOfTrustedListSources(europeanLOTL);
        // Both trusted-list alerts only log through their handlers. Keeping a bad list out of the
        // trust source is left to the synchronisation strategy.
        job.setTLAlerts(List.of(tlSigningAlert(), tlExpirationAlert()));
        // These alerts log when the Official Journal URL or the LOTL location announced in the
        // list differ from the values configured on europeanLOTL.
        job.setLOTLAlerts(List.of(ojUrlAlert(europeanLOTL), lotlLocationAlert(europeanLOTL)));
        return job;
    }

    /**
     * Exécuteur dédié à la validation des listes de confiance, arrêté à l'extinction du contexte.
     */
    @Bean(destroyMethod = "shutdown")
    public ExecutorService executeurListesDeConfiance() {
        // A fixed pool of PARALLELISME_LISTES_DE_CONFIANCE threads. The shutdown destroy method
        // lets already submitted tasks finish but accepts no new ones once the context closes.
        return Executors.newFixedThreadPool(PARALLELISME_LISTES_DE_CONFIANCE);
    }

    @Bean
    public LOTLSource europeanLOTL() {
        final LOTLSource lotlSource = new LOTLSource();
        lotlSource.setUrl(lotlUrl);
        // The LOTL's own signature is checked against the certificates of the Official Journal
        // keystore.
        lotlSource.setCertificateSource(ojContentKeyStore());
        // When the LOTL signing certificates change, only an announcement pointing at ojUrl is
        // taken into account.
        lotlSource.setSigningCertificatesAnnouncementPredicate(new OfficialJournalSchemeInformationURI(ojUrl));
        // Only trust services with a granted status are taken from the lists.
        lotlSource.setTrustServicePredicate(new GrantedTrustService());
        // prise en charge des LOTL pivots
        lotlSource.setPivotSupport(true);
        return lotlSource;
    }

    private KeyStoreCertificateSource ojContentKeyStore() {
        final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        // try-with-resources closes the stream once the source is built. An IOException, including
        // one raised on close, becomes an IllegalStateException that stops context startup.
        try (InputStream is = classLoader.getResourceAsStream(ojKeystoreFilename)) {
            return new KeyStoreCertificateSource(is, ojKeystoreType, ojKeystorePassword.toCharArray());
        } catch (IOException e) {
            throw new IllegalStateException("Keystore du Journal Officiel illisible", e);
        }
    }

    private CacheCleaner cacheCleaner() {
        final CacheCleaner cacheCleaner = new CacheCleaner();
        // Both the in-memory and the file-system caches are cleaned. The file side goes through a
        // new offline loader that uses the same directory.
        cacheCleaner.setCleanMemory(true);
        cacheCleaner.setCleanFileSystem(true);
        cacheCleaner.setDSSFileLoader(offlineLoader());
        return cacheCleaner;
    }

    /**
     * Chargeur hors ligne : lit uniquement le cache fichier des listes, sans accès réseau
     * ({@code IgnoreDataLoader}).
     */
    private FileCacheDataLoader offlineLoader() {
        // Each call returns a new loader, so the job and the cache cleaner hold separate instances
        // that share one directory.
        final FileCacheDataLoader chargeur = new FileCacheDataLoader();
        // expiration du cache fichier : 24 h
        chargeur.setCacheExpirationTime(EXPIRATION_CACHE);
        chargeur.setDataLoader(new IgnoreDataLoader());
        // repertoireCacheListesDeConfiance is a @Bean, so every call resolves to the same File.
        chargeur.setFileCacheDirectory(repertoireCacheListesDeConfiance());
        return chargeur;
    }

    private DSSFileLoader onlineLoader(RestTemplateConfig restTemplateConfig) {
        final FileCacheDataLoader chargeur = new FileCacheDataLoader();
        // An expiration of 0 makes every cached file count as expired, so this loader always
        // downloads again and rewrites the cached copy.
        chargeur.setCacheExpirationTime(0);
        chargeur.setDataLoader(chargeurListesDeConfiance(restTemplateConfig));
        chargeur.setFileCacheDirectory(repertoireCacheListesDeConfiance());
        return chargeur;
    }

    /**
     * Chargeur HTTP des listes de confiance, avec ses propres délais de réponse et de socket.
     */
    private CommonsDataLoader chargeurListesDeConfiance(RestTemplateConfig restTemplateConfig) {
        final RalvitiaDataLoader chargeur = new RalvitiaDataLoader(restTemplateConfig);
        chargeur.setProxyConfig(getProxyConfig());
        // Trusted lists use 15 s for both the response and the socket timeout instead of the
        // loader's own values.
        chargeur.setTimeoutResponse(DELAI_LECTURE_LISTES_DE_CONFIANCE_MS);
        chargeur.setTimeoutSocket(DELAI_LECTURE_LISTES_DE_CONFIANCE_MS);
        return chargeur;
    }

    /** Cache des listes de confiance, persistant d'un lancement à l'autre. */
    @Bean
    public File repertoireCacheListesDeConfiance() {
        final File repertoire = new File(System.getProperty("user.home"), ".local-trust-force/listes-de-confiance");
        // mkdirs returns true only when it creates the directory, so the path is logged on the
        // first launch. If the directory already exists, or creation fails, nothing is logged and
        // the File is still returned.
        if (repertoire.mkdirs()) {
            log.info("Cache des listes de confiance : {}", repertoire.getAbsolutePath());
        }
        return repertoire;
    }

    private TLAlert tlSigningAlert() {
        return new TLAlert(new TLSignatureErrorDetection(), new LogTLSignatureErrorAlertHandler());
    }

    private TLAlert tlExpirationAlert() {
        return new TLAlert(new TLExpirationDetection(), new LogTLExpirationAlertHandler());
    }

    private LOTLAlert ojUrlAlert(LOTLSource lotlSource) {
        // Both LOTL detections receive the LOTLSource the job uses, and the announced values are
        // compared against it.
        return new LOTLAlert(new OJUrlChangeDetection(lotlSource), new LogOJUrlChangeAlertHandler());
    }

    private LOTLAlert lotlLocationAlert(LOTLSource lotlSource) {
        return new LOTLAlert(new LOTLLocationChangeDetection(lotlSource), new LogLOTLLocationChangeAlertHandler());
    }

    @Bean
    public KeyStoreSignatureTokenConnection remoteToken() {
        final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        // The configured password both opens the store and is passed as the entry protection.
        try (InputStream is = classLoader.getResourceAsStream(serverSigningKeystoreFilename)) {
            return new KeyStoreSignatureTokenConnection(is, serverSigningKeystoreType, new KeyStore.PasswordProtection(serverSigningKeystorePassword.toCharArray()));
        } catch (IOException e) {
            // The IOException is logged, then rethrown unchecked, so the bean cannot be created
            // and the context fails to start.
            log.error("Error while loading keystore file", e);
            throw new RuntimeException("Error while loading keystore file", e);
        }
    }

    @Bean
    public RemoteSignatureTokenConnection serverToken() {
        final RemoteSignatureTokenConnectionImpl remoteSignatureTokenConnectionImpl = new RemoteSignatureTokenConnectionImpl();
        // remoteToken() returns the singleton through the configuration proxy, so this wrapper and
        // the remoteToken bean share one keystore connection.
        remoteSignatureTokenConnectionImpl.setToken(remoteToken());
        return remoteSignatureTokenConnectionImpl;
    }

    /**
     * Configure le proxy pour le DataLoader si les propriétés système de proxy sont définies
     * (identifiants lus dans les variables d'environnement).
     */
    private ProxyConfig getProxyConfig() {
        final ProxyConfig proxyConfig = new ProxyConfig();

        // Proxy HTTP (port par défaut : 80)
        final String httpProxyHost = System.getProperty("http.proxyHost");
        if (httpProxyHost != null) {
            ProxyProperties httpProxyProperties = new ProxyProperties();
            httpProxyProperties.setHost(httpProxyHost);
            // The port defaults to 80 when the property is absent. A non-numeric value makes
            // Integer.parseInt throw NumberFormatException while the loader bean is being built.
            String httpProxyPort = System.getProperty("http.proxyPort", "80");
            httpProxyProperties.setPort(Integer.parseInt(httpProxyPort));

            // The user and the password are each optional: a user without a password, or a
            // password without a user, is set as found.
            final String httpProxyUser = System.getenv("HTTP_PROXY_USER");
            if (httpProxyUser != null) {
                httpProxyProperties.setUser(httpProxyUser);
            }
            final String httpProxyPass = System.getenv("HTTP_PROXY_PASS");
            if (httpProxyPass != null) {
                httpProxyProperties.setPassword(httpProxyPass.toCharArray());
            }

            proxyConfig.setHttpProperties(httpProxyProperties);
        }

        // Proxy HTTPS (port par défaut : 80)
        final String httpsProxyHost = System.getProperty("https.proxyHost");
        if (httpsProxyHost != null) {
            ProxyProperties httpsProxyProperties = new ProxyProperties();
            httpsProxyProperties.setHost(httpsProxyHost);
            String httpsProxyPort = System.getProperty("https.proxyPort", "80");
            httpsProxyProperties.setPort(Integer.parseInt(httpsProxyPort));

            // The HTTPS block reads the same HTTP_PROXY_USER and HTTP_PROXY_PASS variables as the
            // HTTP block.
            final String httpsProxyUser = System.getenv("HTTP_PROXY_USER");
            if (httpsProxyUser != null) {
                httpsProxyProperties.setUser(httpsProxyUser);
            }
            final String httpsProxyPass = System.getenv("HTTP_PROXY_PASS");
            if (httpsProxyPass != null) {
                httpsProxyProperties.setPassword(httpsProxyPass.toCharArray());
            }

            proxyConfig.setHttpsProperties(httpsProxyProperties);
        }

        // Example: with only https.proxyHost set, the result has HTTPS properties on port 80 and
        // null HTTP properties. With neither property set, null is returned.
        if (proxyConfig.getHttpProperties() == null && proxyConfig.getHttpsProperties() == null) {
            return null;
        } else {
            return proxyConfig;
        }
    }

}
