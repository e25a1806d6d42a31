/*
 * Signs local files for a desktop client as PAdES, XAdES or CAdES, and relays related calls to a
 * remote crypto server. signer gets cached server parameters and a timestamp source, then
 * signerAuFormat dispatches by format. Each signer computes one signature value, and
 * premierNiveauAbouti tries levels LT, T and B in that order. Scanned signatures use a throwaway
 * self-signed key in an in-memory PKCS12 store and stamp a visible image, while the on-the-fly
 * flow calls initRequest, sendCode and signDocument in turn. Every path goes through
 * validateAndResolvePath, failed output files are deleted, and usage logs leave on one background
 * thread.
 */
package com.ralvitia.desktop.domain.signature;

import com.ralvitia.desktop.config.ApplicationProperties;
import com.ralvitia.desktop.config.RestTemplateConfig;
import com.ralvitia.desktop.domain.signature.dtos.DocumentSignableResponse;
import com.ralvitia.desktop.domain.signature.dtos.DocumentToSign;
import com.ralvitia.desktop.domain.signature.dtos.FileRequest;
import com.ralvitia.desktop.domain.signature.dtos.FonctionnaliteEnum;
import com.ralvitia.desktop.domain.signature.dtos.MotifNonSignable;
import com.ralvitia.desktop.domain.signature.dtos.PadesSignatureRequest;
import com.ralvitia.desktop.domain.signature.dtos.Position;
import com.ralvitia.desktop.domain.signature.dtos.SignAcceptPolitiqueRequest;
import com.ralvitia.desktop.domain.signature.dtos.SignRequest;
import com.ralvitia.desktop.domain.signature.dtos.SignatureExistanteResponse;
import com.ralvitia.desktop.domain.signature.dtos.SignatureParamsResponse;
import com.ralvitia.desktop.domain.signature.dtos.TypeSignatureEnum;
import com.ralvitia.desktop.domain.signature.dtos.User;
import com.ralvitia.desktop.domain.telechargement_masse.dtos.TelechargementEnMasseLogRequest;
import com.ralvitia.desktop.utilitaire.RalvitiaTimestampDataLoader;
import com.ralvitia.desktop.utilitaire.CertificateUtils;
import com.ralvitia.desktop.utilitaire.ChargeurServeursJoignables;
import com.ralvitia.desktop.utilitaire.ServeursInjoignables;
import com.ralvitia.desktop.utilitaire.Util;

import eu.europa.esig.dss.cades.CAdESSignatureParameters;
import eu.europa.esig.dss.cades.signature.CAdESService;
import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.pades.PAdESSignatureParameters;
import eu.europa.esig.dss.pades.SignatureFieldParameters;
import eu.europa.esig.dss.pades.SignatureImageParameters;
import eu.europa.esig.dss.pades.SignatureImageTextParameters;
import eu.europa.esig.dss.pades.exception.ProtectedDocumentException;
import eu.europa.esig.dss.pades.signature.PAdESService;
import eu.europa.esig.dss.pdf.IPdfObjFactory;
import eu.europa.esig.dss.pdf.PdfMemoryUsageSetting;
import eu.europa.esig.dss.pdf.PdfPermissionsChecker;
import eu.europa.esig.dss.pdf.PdfSignatureFieldPositionChecker;
import eu.europa.esig.dss.pdf.pdfbox.PdfBoxDocumentReader;
import eu.europa.esig.dss.pdf.pdfbox.PdfBoxNativeObjectFactory;
import eu.europa.esig.dss.service.tsp.OnlineTSPSource;
import eu.europa.esig.dss.signature.resources.TempFileResourcesHandlerBuilder;
import eu.europa.esig.dss.spi.validation.CertificateVerifier;
import eu.europa.esig.dss.token.AbstractKeyStoreTokenConnection;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.KeyStoreSignatureTokenConnection;
import eu.europa.esig.dss.token.Pkcs12SignatureToken;
import eu.europa.esig.dss.xades.XAdESSignatureParameters;
import eu.europa.esig.dss.xades.signature.XAdESService;

import jakarta.annotation.PreDestroy;
import jakarta.xml.bind.DatatypeConverter;

import java.awt.Color;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.bc.BcX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import static com.ralvitia.desktop.domain.certificat.enums.TypeProviderEnum.BC;
import static eu.europa.esig.dss.enumerations.SignatureLevel.CAdES_BASELINE_B;
import static eu.europa.esig.dss.enumerations.SignatureLevel.CAdES_BASELINE_LT;
import static eu.europa.esig.dss.enumerations.SignatureLevel.CAdES_BASELINE_T;
import static eu.europa.esig.dss.enumerations.SignatureLevel.PAdES_BASELINE_B;
import static eu.europa.esig.dss.enumerations.SignatureLevel.PAdES_BASELINE_LT;
import static eu.europa.esig.dss.enumerations.SignatureLevel.PAdES_BASELINE_T;
import static eu.europa.esig.dss.enumerations.SignatureLevel.XAdES_BASELINE_B;
import static eu.europa.esig.dss.enumerations.SignatureLevel.XAdES_BASELINE_LT;
import static eu.europa.esig.dss.enumerations.SignatureLevel.XAdES_BASELINE_T;
import static java.lang.Boolean.TRUE;

/**
 * One Spring bean serves every request, so only two pieces of state are shared between calls: the
 * per-server parameter cache and the log executor. Everything else lives in locals. Constructor
 * injection fills the final fields. keystorePass is not final, so it is filled by field injection
 * after construction and is only read inside methods.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class SignatureService {

  /**
   * Used in two ways. saveBase64 splits a data URL on it, with the header before and the payload
   * after. buildSubject escapes it inside values and joins the RDNs with it. Changing it therefore
   * changes both data URL parsing and subject syntax.
   */
  private static final String SEPARATOR = ",";
  /**
   * Prefix handed to File.createTempFile, which adds a unique random part and the extension,
   * giving names such as signature<digits>.png in the private temporary directory.
   */
  private static final String SIGNATURE_TYPE = "signature";
  // Répertoire temporaire de l'application, sous le répertoire de l'utilisateur
  private static final String PRIVATE_TEMP_DIRECTORY = ".local-trust-force/tmp";
  /**
   * One placeholder for the message; callers also pass the exception last, which SLF4J prints as a
   * stack trace rather than filling a placeholder.
   */
  private static final String LOG_ERREUR_SIGNATURE = "Erreur signature : {}";
  /**
   * Shared by the indexed name builders. The three extension regexes below spell out the same ' -
   * Signature ' text, so both must change together. If they drift apart,
   * getProchaineIndexFichierSignature stops recognising earlier files and restarts numbering at 1.
   */
  private static final String SIGNATURE_SUFFIX = " - Signature ";
  // Durée pendant laquelle les paramètres de signature d'un serveur crypto sont
  // mis en cache, pour ne pas interroger le serveur à chaque signature
  private static final Duration VALIDITE_PARAMETRES_SIGNATURE = Duration.ofMinutes(5);
  // Délai laissé au journal de signature pour se vider à l'arrêt du client
  private static final int DELAI_VIDAGE_JOURNAL_SECONDES = 10;
  // Au-delà de ce décalage entre l'horloge du poste et la date du cachet, on retombe
  // sur la date du poste.
  private static final long ANCIENNETE_MAXIMALE_DU_CACHET_MS = 30 * 60 * 1000L;
  // Marge laissée avant la date de début de validité du certificat jetable
  private static final long MARGE_DEBUT_VALIDITE_MS = 1000L;
  /**
   * Compared case-insensitively in estPdf and used as the temp file extension for PDF data URLs.
   * getPrefixeNomFichier and construireCheminFichierSignaturePDF use their own lowercase literal.
   */
  private static final String EXTENSION_PDF = ".pdf";
  // Le document est lu sur disque, jamais entièrement chargé en mémoire.
  private static final PdfMemoryUsageSetting LECTURE_PDF_SUR_DISQUE = PdfMemoryUsageSetting.fileOnly();

  /**
   * Used both to store the generated PKCS12 bytes and, in signScannedDocument, to reopen them.
   * Both uses read this one field, so the store opens with the password it was written with.
   */
  @Value("${key_store.linux.password}")
  private String keystorePass;

  /**
   * Compared byte by byte, in US-ASCII, against the start of a file in commenceParEnTetePdf before
   * that file is sent for on-the-fly signature.
   */
  private static final String EN_TETE_PDF = "%PDF-";

  /**
   * The same verifier instance is handed to every PAdES, CAdES and XAdES service built in this
   * class.
   */
  private final CertificateVerifier certificateVerifier; //Specific DSS Bean
  private final RestTemplateConfig restTemplateConfig;
  /**
   * Token connection that signerAuFormat and signScannedDocument pass as the signing token. It
   * also computes the scanned flow's value, where the key entry comes from a locally generated
   * PKCS12 store.
   */
  private final KeyStoreSignatureTokenConnection remoteToken;
  /**
   * Wrapped by ChargeurServeursJoignables in getTspSource, so timestamp requests go through the
   * unreachable-server record.
   */
  private final RalvitiaTimestampDataLoader timestampDataLoader;
  /**
   * Shared record of recently failed servers. parametresDuServeur checks it before fetching
   * parameters and reports failures to it. getTspSource wraps the timestamp data loader with it,
   * so both paths consult the same record.
   */
  private final ServeursInjoignables serveursInjoignables;
  /**
   * Supplies the application name and version written into PAdES signatures, followed by a fixed
   * suffix.
   */
  private final ApplicationProperties applicationProperties;
  /**
   * Resolves every error key into a message for the locale held by LocaleContextHolder at the
   * moment of the failure.
   */
  private final MessageSource messageSource;
  private final AutoritesCertificationRalvitiaService autoritesCertificationRalvitiaService;
  /**
   * Consulted twice for each server-bound signature. signer calls demanderPaysDe for the signing
   * certificate, and niveauLtAtteignable later requires estPretPour before aiming at LT.
   */
  private final ListesDeConfianceJob listesDeConfianceJob;

  // Cache des paramètres de signature, par serveur de signature
  private final Map<String, ParametresMemorises> parametresParServeur = new ConcurrentHashMap<>();

  /**
   * Immutable cache entry pairing the fetched parameters with the instant they were obtained. A
   * new fetch replaces the entry instead of updating it.
   */
  private record ParametresMemorises(SignatureParamsResponse parametres, Instant obtention) {
    boolean estValide() {
      // Valid while strictly less than five minutes old: parameters obtained at instant t are
      // reused until just before t plus five minutes. After that, the next call fetches them
      // again.
      return obtention.plus(VALIDITE_PARAMETRES_SIGNATURE).isAfter(Instant.now());
    }
  }

  // Exécuteur d'envoi du journal de signature en arrière-plan, arrêté à l'arrêt du client.
  private final ExecutorService executeurJournal = Executors.newSingleThreadExecutor(envoi -> {
    // A single named worker thread, so queued logs are posted one at a time in submission order. A
    // slow log server delays later logs but never the caller of envoiLogEnArrierePlan.
    Thread fil = new Thread(envoi, "journal-signature");
    // Un journal en attente ne doit jamais retenir l'arrêt du client : au-delà du délai de vidage, le client quitte
    fil.setDaemon(true);
    return fil;
  });

  /**
   * With no crypto server URL, the document is signed with default parameters and no timestamp
   * source, so only at level B. With a URL, authorities, trust lists, a timestamp source and the
   * server parameters are prepared first.
   */
  protected SignatureProduite signer(DSSPrivateKeyEntry privateKeyEntry, SignRequest signRequest) throws SignatureException {
    OnlineTSPSource tspSource = null;
    Optional<SignatureParamsResponse> parametresDistants = Optional.empty();
    String urlPubliqueServeurCrypto = signRequest.getTspUrl();
    if (urlPubliqueServeurCrypto != null) {
      // Certification authorities published under this server URL are loaded before the timestamp
      // source and the parameters are set up.
      autoritesCertificationRalvitiaService.chargerDepuis(urlPubliqueServeurCrypto);
      // Trust list work is requested only when every certificate in the chain names a CRL or OCSP
      // source. niveauLtAtteignable checks the same condition first before allowing an LT attempt.
      if (isLtPossible(List.of(privateKeyEntry.getCertificateChain()))) {
        listesDeConfianceJob.demanderPaysDe(privateKeyEntry.getCertificate());
      }
      FonctionnaliteEnum fonctionnalite = getFonctionnaliteFromTypeSignature(signRequest.getTypeSignature());
      // Built even when the server parameters later turn timestamping off. In that case
      // signerAuFormat drops the source before any signer sees it.
      tspSource = getTspSource(signRequest, fonctionnalite);
      // Gives fresh cached parameters, otherwise a new fetch, or empty when the server is marked
      // unreachable or answers nothing.
      parametresDistants = parametresDuServeur(urlPubliqueServeurCrypto);
    }

    // The defaults turn timestamping off. A missing parameter set therefore also forces level B,
    // because every format drops the timestamp source when activeHorodatageSignature is false.
    SignatureProduite produite = signerAuFormat(
      privateKeyEntry,
      signRequest,
      parametresDistants.orElseGet(this::getDefaultSignatureParams),
      tspSource);

    // Serveur crypto renseigné mais paramètres de signature indisponibles : la demande
    // d'horodatage de la plateforme est inconnue.
    boolean demandeHorodatageInconnue = urlPubliqueServeurCrypto != null && parametresDistants.isEmpty();
    // The marker is added only when a URL was given but the parameters were missing. A signature
    // made without any URL is returned unchanged.
    return demandeHorodatageInconnue ? produite.avecDemandeHorodatageInconnue() : produite;
  }

  private SignatureProduite signerAuFormat(
    DSSPrivateKeyEntry privateKeyEntry,
    SignRequest signRequest,
    SignatureParamsResponse params,
    OnlineTSPSource tspSource) throws SignatureException {
    FileRequest fileToSign = signRequest.getFilesToSign();
    // Resolves the real path and rejects anything that is not an existing regular file before any
    // byte is read.
    File file = validateAndResolvePath(fileToSign.getPath()).toFile();
    // The 'actif' label follows the rule applied below: a timestamp is used only when the server
    // parameters allow it and a source exists.
    log.info("Signature {} au format {} — fichier {} ({} octets), horodatage {}",
      signRequest.getTypeSignature(),
      fileToSign.getFormat(),
      file.getName(),
      file.length(),
      params.isActiveHorodatageSignature() && tspSource != null ? "actif" : "inactif");
    // FileDocument keeps a reference to the file and reads it on demand, so the source file must
    // stay in place until the chosen signer returns.
    DSSDocument documentToSign = new FileDocument(file);
    // Dispatches on the exact, case-sensitive format name. A null format throws
    // NullPointerException from the String switch before reaching default.
    return switch (fileToSign.getFormat()) {
      // PAdES receives a null date, so on this path signerPades never takes its text stamp branch.
      // It gets an image stamp when page, position, canvas and image are all present, and no
      // visible field otherwise.
      case "PAdES" -> signerPades(
        documentToSign,
        PadesSignatureRequest.builder()
          .certVerifier(certificateVerifier)
          .privateKeyEntry(privateKeyEntry)
          .shaSignature(DigestAlgorithm.forName(params.getShaSignature()))
          .shaHorodatage(DigestAlgorithm.forName(params.getShaHorodatage()))
          // Pas d'horodatage si le serveur de signature a coupé le paramètre d'horodater la signature:
          // le tspSource ne sera pas utilisé par la suite
          .tspSource(params.isActiveHorodatageSignature() ? tspSource : null)
          .date(null)
          .signingToken(remoteToken)
          .documentParams(signRequest)
          .appName(applicationProperties.getAppName())
          .appVersion(applicationProperties.getVersion())
          .build());
      case "XAdES" -> {
        // XAdES is produced detached, so the returned document holds only the signature XML, not
        // the signed file.
        SignatureProduite p = this.signerXades(
          certificateVerifier,
          privateKeyEntry,
          documentToSign,
          DigestAlgorithm.forName(params.getShaSignature()),
          DigestAlgorithm.forName(params.getShaHorodatage()),
          params.isActiveHorodatageSignature() ? tspSource : null,
          remoteToken);
        try {
          // The produced signature is read fully into memory and rewrapped as an InMemoryDocument.
          // The level information of p is kept and only its document is replaced. Any failure in
          // this copy becomes a localised SignatureException.
          String signatureXML = new String(IOUtils.toByteArray(p.document().openStream()),
            StandardCharsets.UTF_8);
          yield p.avecDocument(new InMemoryDocument(signatureXML.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
          log.error("Failed to convert XAdES signed document stream to string", e);
          throw new SignatureException(messageSource.getMessage(
            "error.signature.document", null, LocaleContextHolder.getLocale()), e);
        }
      }
      // CAdES is also detached, so the result is the CMS signature alone.
      // construireCheminFichierSignatureCades gives it a .p7s name.
      case "CAdES" -> this.signerCades(
        certificateVerifier,
        privateKeyEntry,
        documentToSign,
        DigestAlgorithm.forName(params.getShaSignature()),
        DigestAlgorithm.forName(params.getShaHorodatage()),
        params.isActiveHorodatageSignature() ? tspSource : null,
        remoteToken);
      // An unknown format name fails with a localised message; it never falls back to another
      // format.
      default ->
        throw new SignatureException(messageSource.getMessage(
          "error.signature.format.non.supporte", null, LocaleContextHolder.getLocale()));
    };
  }

  /*
   * @param signRequest
   * @param fonctionnalite
   * @return OnlineTSPSource
   */
  public OnlineTSPSource getTspSource(SignRequest signRequest, FonctionnaliteEnum fonctionnalite) {
    // A new source for each signature. Its data loader is wrapped so that timestamp requests share
    // the unreachable-server record with parametresDuServeur.
    OnlineTSPSource onlineTSPSource = new OnlineTSPSource();
    onlineTSPSource.setDataLoader(
      new ChargeurServeursJoignables(timestampDataLoader, serveursInjoignables));
    // The base URL is concatenated as is, so it must already end with a path separator. Base B/
    // and platform P give B/tokenRFC3161?plateforme=P.
    String tspUrl = signRequest.getTspUrl() + "tokenRFC3161" + "?plateforme=" + signRequest.getPlateforme();
    // Without a functionality, the query carries only the platform. signer always passes a value,
    // since getFonctionnaliteFromTypeSignature never returns null.
    if (fonctionnalite != null) {
      tspUrl += "&fonctionnalite=" + fonctionnalite.getCode();
    }
    onlineTSPSource.setTspServer(tspUrl);
    return onlineTSPSource;
  }

  /*
   * Callback to Signature params Request
   *
   * @param signRequest
   * @return SignatureParamsResponse
   */
  public SignatureParamsResponse getSignatureParams(SignRequest signRequest) {
    // Same fallback as signer: the server's parameters when they can be obtained, otherwise the
    // defaults with timestamping off.
    return parametresDuServeur(signRequest.getTspUrl()).orElseGet(this::getDefaultSignatureParams);
  }

  private Optional<SignatureParamsResponse> parametresDuServeur(String urlPubliqueServeurCrypto) {
    log.info("Récupération des parametres de signatures à partir de {}", urlPubliqueServeurCrypto);
    // A null URL means there is no crypto server. It is answered with empty, so callers apply the
    // defaults.
    if (urlPubliqueServeurCrypto == null) {
      return Optional.empty();
    }
    // The cache is keyed by the public base URL, not the full parameter URL. An expired entry is
    // not removed, only overwritten by the next successful fetch.
    ParametresMemorises memorises = parametresParServeur.get(urlPubliqueServeurCrypto);
    if (memorises != null && memorises.estValide()) {
      return Optional.of(memorises.parametres());
    }
    // Unlike the timestamp URL, this path adds its own leading slash to the base URL.
    String url = urlPubliqueServeurCrypto + "/local-server/signature";
    // A server recently reported as failed is not contacted at all, so a down server does not cost
    // a connection timeout on every signature.
    if (serveursInjoignables.estALEcart(url)) {
      log.warn("Serveur crypto injoignable récemment, paramètres de signature non demandés : {}", url);
      return Optional.empty();
    }
    SignatureParamsResponse paramsResponse = null;
    try {
      // The two timeout values are handed to getRestTemplate. They are shorter than those of the
      // regular template used for logs.
      paramsResponse = restTemplateConfig.getRestTemplate(1000, 2000)
        .getForObject(url, SignatureParamsResponse.class);
    } catch (Exception e) {
      // Every failure, HTTP errors included, is recorded against the full URL and swallowed. The
      // caller then falls back to defaults instead of failing.
      serveursInjoignables.signalerEchec(url, e);
      log.error("Failed to retrieve signature parameters from URL: {}", url, e);
    }
    // A null body is treated like a failure for the caller, but it is neither recorded as a
    // failure nor cached, so the next call asks again.
    if (paramsResponse == null) {
      return Optional.empty();
    }
    log.info("process avec les parametres de signature ---> {}", paramsResponse);
    // Only successful fetches are cached. If two threads miss the cache at the same time, both
    // fetch and the later put wins.
    parametresParServeur.put(urlPubliqueServeurCrypto, new ParametresMemorises(paramsResponse, Instant.now()));
    return Optional.of(paramsResponse);
  }


  /*
   * Default Signature params
   *
   * @return SignatureParamsResponse
   */
  public SignatureParamsResponse getDefaultSignatureParams() {
    log.info("process avec les parametres par défault de signature");
    // Defaults: SHA256 for both the signature and the timestamp digest, with timestamping off.
    // DigestAlgorithm.forName resolves these names in signerAuFormat.
    return SignatureParamsResponse.builder()
      .activeHorodatageSignature(false)
      .shaHorodatage("SHA256")
      .shaSignature("SHA256")
      .build();
  }

  /*
   * Envoi des logs en arrière plan
   */
  public void envoiLogEnArrierePlan(
    X509Certificate x509,
    String typeSignature,
    FileRequest fileToSign,
    int tempsRequete,
    String plateforme,
    String logURL,
    FonctionnaliteEnum fonctionnalite) {
    // Returns at once. The task captures the arguments, including the FileRequest, and reads them
    // later on the log thread. Once viderJournal has shut the executor down, submit throws
    // RejectedExecutionException.
    executeurJournal.submit(() -> {
      envoiLog(x509, typeSignature, fileToSign, tempsRequete, plateforme, logURL, fonctionnalite);
    });
  }

  /*
   * Vidage du journal à l'arrêt : les logs en attente ont au plus le délai de vidage pour partir
   */
  @PreDestroy
  public void viderJournal() throws InterruptedException {
    // shutdown lets queued logs run but accepts no new ones. awaitTermination then waits up to ten
    // seconds and its result is ignored, so logs still pending after that end with the daemon
    // thread at exit.
    executeurJournal.shutdown();
    executeurJournal.awaitTermination(DELAI_VIDAGE_JOURNAL_SECONDES, TimeUnit.SECONDS);
  }

  /*
   * Envoi des logs
   */
  public void envoiLog(
    X509Certificate x509,
    String typeSignature,
    FileRequest fileToSign,
    int tempsRequete,
    String plateforme,
    String logURL,
    FonctionnaliteEnum fonctionnalite) {

    // A missing URL is logged and skipped rather than thrown, so the signing flow never receives a
    // failure from logging.
    if (logURL == null) {
      log.info("communication impossible avec le serveur. URL n'est pas presente");
      return;
    }

    try {
      MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
      // The certificate is sent as MIME Base64, which wraps the text in lines of 76 characters
      // separated by CRLF.
      params.add("certificat", Base64.getMimeEncoder().encodeToString(x509.getEncoded()));
      params.add("typeSignature", typeSignature);
      params.add("nomFichier", fileToSign.getName());
      params.add("plateforme", plateforme);
      params.add("tempsRequete", Integer.toString(tempsRequete));
      if (fonctionnalite != null) {
        params.add("fonctionnalite", fonctionnalite.getCode());
      }

      // Sent with no explicit headers. RestTemplate's form converter encodes a MultiValueMap of
      // strings as application/x-www-form-urlencoded.
      HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<>(params, null);

      restTemplateConfig.getRestTemplate().postForObject(logURL, request, String.class);
    } catch (Exception e) {
      // Any failure, whether connection or HTTP error, ends here and is only logged.
      log.error("Failed to send signature log to URL: {}", logURL, e);
    }

  }

  /*
   * Log mass download event
   *
   * @param telechargementEnMasseLogRequest the mass download log request
   * @param logURL the log service URL
   */
  public void envoiLogTelechargement(TelechargementEnMasseLogRequest telechargementEnMasseLogRequest, String logURL) {
    try {
      MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
      // Numbers and the boolean are sent as their decimal or true/false text. Like envoiLog, every
      // value travels as a form field.
      params.add("plateforme", telechargementEnMasseLogRequest.getPlateforme());
      params.add("onglet", telechargementEnMasseLogRequest.getOnglet());
      params.add("dateDebut", telechargementEnMasseLogRequest.getDateDebut());
      params.add("dateFin", telechargementEnMasseLogRequest.getDateFin());
      params.add("tempsTotal", Integer.toString(telechargementEnMasseLogRequest.getTempsTotal()));
      params.add("nombreTotalFichiers", Integer.toString(telechargementEnMasseLogRequest.getNombreTotalFichiers()));
      params.add("nombreSucces", Integer.toString(telechargementEnMasseLogRequest.getNombreSucces()));
      params.add("nombreEchecs", Integer.toString(telechargementEnMasseLogRequest.getNombreEchecs()));
      params.add("statutGlobal", telechargementEnMasseLogRequest.getStatutGlobal());
      params.add("estRelance", Boolean.toString(telechargementEnMasseLogRequest.isEstRelance()));
      params.add("nombreRelances", Integer.toString(telechargementEnMasseLogRequest.getNombreRelances()));
      params.add("fichiers", telechargementEnMasseLogRequest.getFichiers());
      params.add("fonctionnalite", telechargementEnMasseLogRequest.getFonctionnalite());

      HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<>(params, null);
      restTemplateConfig.getRestTemplate().postForObject(logURL, request, String.class);
    } catch (Exception e) {
      // Any failure while building or posting the log is logged and swallowed; nothing reaches the
      // caller.
      log.error("Failed to send mass download log to URL: {}", logURL, e);
    }
  }

  /*
   * Construction Chemin Fichier Signature
   *
   * @param format
   * @param path
   * @return String
   */
  public String construireCheminFichierSignature(final String format, final String path) {
    // The index is found first by scanning the target directory for earlier signatures of the same
    // base name. Source rapport.docx with existing 'rapport.docx - <stamp> - Signature 1.xml' and
    // '... Signature 3.xml' gives next XAdES index 4: the highest plus one, not the first gap.
    int indexFichier = switch (format) {
      case "XAdES" -> getProchaineIndexFichierSignatureXML(path);
      case "CAdES" -> getProchaineIndexFichierSignature(path, SIGNATURE_CADES_FILE_EXTENSION_REGEX);
      // Le PDF signé reprend le nom du fichier sans son extension
      default -> getProchaineIndexFichierSignature(getPrefixeNomFichier(path), SIGNATURE_PDF_FILE_EXTENSION_REGEX);
    };
    Date dateSignature = new Date();
    // Formatted as yyyyMMddHHmmss, fourteen digits. The [0-9]+ group of the extension regexes
    // accepts it, and getPrefixeNomFichier recognises its ' - 20' start when a signed PDF is
    // signed again.
    String formatDateNomFichier = Util.formaterDate(dateSignature, "yyyyMMddHHmmss");
    // For PDF the extension is dropped: contrat.pdf becomes 'contrat - <stamp> - Signature n.pdf'.
    // Signing that file again strips back to contrat, which keeps one numbering series. XAdES and
    // CAdES append to the full source name.
    return switch (format) {
      case "XAdES" -> construireCheminFichierSignatureXML(path, formatDateNomFichier, indexFichier);
      case "CAdES" -> construireCheminFichierSignatureCades(path, formatDateNomFichier, indexFichier);
      default -> construireCheminFichierSignaturePDF(path, formatDateNomFichier, indexFichier);
    };
  }

  public String signScannedDocument(SignRequest signRequest) throws SignatureException {
    FileRequest fileToSign = signRequest.getFilesToSign();
    // The output path is computed before any signing, so every failure branch below can delete a
    // partly written file at that exact path.
    Path cheminValide = validateAndResolvePath(fileToSign.getPath());
    final String signingFile = construireCheminFichierSignature(fileToSign.getFormat(), cheminValide.toString());
    User user = signRequest.getUser();
    // These user fields are set before the key store is built, because buildSubject reads the
    // platform name into an OU of the generated certificate subject.
    user.setNomPlateforme("LOCAL TRUST FORCE");
    user.setPlateforme("LOCAL_TRUST_FORCE");
    // start first holds the start time. After the save it holds the elapsed milliseconds, which
    // are cast to int for the log.
    long start = System.currentTimeMillis();
    // The key pair and certificate are generated for this call and exist only in this PKCS12 byte
    // array. Both resources are closed when the block ends, whether it succeeds or fails.
    try (
      ByteArrayOutputStream ksStream = getByteArrayOutputStream(signRequest);
      AbstractKeyStoreTokenConnection token = new Pkcs12SignatureToken(
        ksStream.toByteArray(),
        new KeyStore.PasswordProtection(keystorePass.toCharArray())
      )
    ) {
      // The alias matches the one getByteArrayOutputStream writes; any other name would find no
      // key.
      DSSPrivateKeyEntry privateKeyEntry = token.getKey("alias");
      File file = cheminValide.toFile();
      DSSDocument documentToSign = new FileDocument(file);

      DSSDocument signatureScannee = getSignatureScannee(
        certificateVerifier, documentToSign, signRequest, privateKeyEntry, remoteToken,
        applicationProperties.getAppName(), applicationProperties.getVersion());

      // save writes the signed PDF to the output path. verifierSignatureProduite then rejects a
      // missing or zero-byte result and deletes it.
      signatureScannee.save(signingFile);
      verifierSignatureProduite(signingFile);

      start = System.currentTimeMillis() - start;
      final String urlPubliqueServeurCrypto = signRequest.getTspUrl();
      // The log is sent on this thread, and only when a crypto server URL exists. envoiLogScannee
      // swallows its own failures, so the returned path is not affected.
      if (urlPubliqueServeurCrypto != null) {
        envoiLogScannee(privateKeyEntry, fileToSign, (int) start, signRequest, urlPubliqueServeurCrypto);
      }
    } catch (SignatureException e) {
      // Partial output is deleted on every failure path before the exception continues.
      // SignatureException passes as is, checked crypto and IO errors are wrapped in a localised
      // SignatureException, and runtime errors, including those wrapped by getSignatureScannee,
      // pass unchanged.
      supprimerFichierIncomplet(signingFile);
      throw e;
    } catch (IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException | OperatorCreationException e) {
      log.error("Failed to sign scanned document: {}", fileToSign.getPath(), e);
      supprimerFichierIncomplet(signingFile);
      throw new SignatureException(messageSource.getMessage(
        "error.signature.document", null, LocaleContextHolder.getLocale()), e);
    } catch (RuntimeException e) {
      supprimerFichierIncomplet(signingFile);
      throw e;
    }
    return signingFile;
  }

  /*
    Nom du signataire tel qu'il figure dans le CN du certificat utilisé pour signer,
    ou le sujet entier à défaut de CN.
   */
  private static String nomSignataire(final CertificateToken certificat) {
    // Takes the value after the last 'cn=' up to the next comma, or to the end when CN is the last
    // component: canonical 'cn=a b,o=x' yields 'a b'. A subject without 'cn=' is returned whole.
    // Used here only in log messages.
    String sujet = certificat.getSubject().getCanonical();
    int debutCn = sujet.lastIndexOf("cn=");
    if (debutCn < 0) {
      return sujet;
    }
    int finCn = sujet.indexOf(',', debutCn);
    return finCn < 0 ? sujet.substring(debutCn + 3) : sujet.substring(debutCn + 3, finCn);
  }

  /*
    Une signature ne peut pas être considérée obtenue tant que le fichier produit est vide
   */
  public void verifierSignatureProduite(final String chemin) throws SignatureException {
    File fichierSigne = new File(chemin);
    // A missing path or a directory counts as size -1. All three cases (absent, not a file, empty)
    // therefore take the same failure branch.
    long taille = fichierSigne.isFile() ? fichierSigne.length() : -1L;
    if (taille > 0) {
      log.info("Signature écrite : {} ({} octets)", fichierSigne.getName(), taille);
    } else {
      log.error("Signature vide ou absente : {}", chemin);
      // The bad file is deleted before throwing. getProchaineIndexFichierSignature counts files
      // whatever their size, so an empty 'Signature n' file would otherwise still raise the next
      // index.
      supprimerFichierIncomplet(chemin);
      throw new SignatureException(messageSource.getMessage(
        "error.signature.resultat.vide", null, LocaleContextHolder.getLocale()));
    }
  }

  /*
   * Supprime le fichier de signature partiel abandonné, sans échec bruyant
   */
  public void supprimerFichierIncomplet(final String chemin) {
    try {
      // deleteIfExists does nothing for a missing file, so this can be called on paths that were
      // never written. An IO failure is only logged, so the caller's original exception stays the
      // one that propagates.
      Files.deleteIfExists(new File(chemin).toPath());
    } catch (IOException e) {
      log.warn("Impossible de supprimer le fichier de signature incomplet {}", chemin, e);
    }
  }

  private void envoiLogScannee(
    DSSPrivateKeyEntry privateKeyEntry,
    FileRequest fileToSign,
    int duration,
    SignRequest signRequest, String urlPubliqueServeurCrypto) {
    try {
      // The format string is sent as typeSignature, and the functionality is always
      // SIGNATURE_SCANNEE. envoiLog runs on the current thread here, not on the log executor.
      envoiLog(privateKeyEntry.getCertificate().getCertificate(), fileToSign.getFormat(), fileToSign,
        duration, signRequest.getPlateforme(), urlPubliqueServeurCrypto + "/logSignatureScanne", FonctionnaliteEnum.SIGNATURE_SCANNEE);
    } catch (Exception e) {
      // Guards against runtime failures outside envoiLog's own handler, such as a key entry
      // without a certificate, so the scanned signature still returns its path.
      log.error("Failed to send scanned signature log to {}", urlPubliqueServeurCrypto + "/logSignatureScanne", e);
    }
  }

  /*
   * Initialization request
   *
   * @param signRequest
   * @return Integer
   */
  public Integer initRequest(SignRequest signRequest) throws SignatureException {
    FileRequest filesToSign = signRequest.getFilesToSign();
    // Reading and the header check happen before the try. A refused path or a non-PDF therefore
    // surfaces as the invalid-request SignatureException, not as the send error below. The whole
    // file is held in memory.
    byte[] fileContent = lireContenuPdf(filesToSign.getPath());
    try {
      final String name = filesToSign.getName();
      // The file part carries the text of a data URL, prefix plus Base64, not the raw PDF bytes,
      // so it is about four thirds the size of the file.
      String base64Encoded = "data:application/pdf;base64," + Base64.getEncoder()
        .encodeToString(fileContent);
      // Overriding getFilename gives the part a filename, which makes the multipart writer send it
      // as a file part named after the source file.
      ByteArrayResource fileAsResource = new ByteArrayResource(base64Encoded.getBytes(StandardCharsets.UTF_8)) {
        @Override
        public String getFilename() {
          return name;
        }
      };
      MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
      body.add("fileToSign", fileAsResource);
      HttpHeaders jsonHeaders = new HttpHeaders();
      jsonHeaders.setContentType(MediaType.APPLICATION_JSON);
      User user = signRequest.getUser();
      user.setNomPlateforme("LOCAL TRUST FORCE");
      user.setPlateforme("LOCAL_TRUST_FORCE");
      // Spaces are stripped from the SIREN before sending, so '123 456 789' becomes '123456789'. A
      // null SIREN is left null.
      if (user.getSiren() != null) {
        user.setSiren(user.getSiren().replace(" ", ""));
      }
      // The user travels as a JSON part next to the file part, in one multipart/form-data body.
      HttpEntity<User> jsonPart = new HttpEntity<>(user, jsonHeaders);
      body.add("params", jsonPart);
      HttpHeaders headers = new HttpHeaders();
      headers.setContentType(MediaType.MULTIPART_FORM_DATA);
      HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(body, headers);
      String url = signRequest.getUrlPubliqueServeurCrypto() + "/signature/signature-document?fileName=" + name;
      ResponseEntity<Integer> response = restTemplateConfig
        .getRestTemplate()
        .exchange(url, HttpMethod.POST, requestEntity, Integer.class);
      // The body is the request id that sendCode and signDocument later use. A missing body is
      // returned as null.
      return response.getBody();
    } catch (Exception e) {
      // Every failure, from building the body to the HTTP exchange, is wrapped into one localised
      // send error.
      throw new SignatureException(messageSource.getMessage(
        "error.signature.volee.envoi", null, LocaleContextHolder.getLocale()), e);
    }
  }

  /*
   * Send authentication code
   *
   * @param signRequestId
   * @param signRequest
   * @return
   */
  public Integer sendCode(Integer signRequestId, SignRequest signRequest) throws SignatureException {
    // Parameter checks come first and give different messages: one for a missing request, another
    // for a missing id from initialisation.
    if (signRequest == null) {
      log.error("SignRequestId or SignRequest is null");
      throw new SignatureException(messageSource.getMessage(
        "error.signature.parametres.manquants", null, LocaleContextHolder.getLocale()));
    }
    if (signRequestId == null) {
      throw new SignatureException(messageSource.getMessage(
        "error.signature.initialisation", null, LocaleContextHolder.getLocale()));
    }
    // The request id from initRequest is placed in the path.
    String url = signRequest.getUrlPubliqueServeurCrypto() + "/signature/signature-code/" + signRequestId;
    DocumentToSign documentToSign = new DocumentToSign();
    documentToSign.setSignaturePage(signRequest.getPage());
    Position canevasPosition = signRequest.getCanevasPosition();
    Position position = signRequest.getPosition();
    // Sizes and offsets are sent as fractions of the on-screen canvas. Canvas 600x800 with a box
    // at x 60, y 400, size 150x80 gives widthPerc 0.25, heightPerc 0.1, horizontal start 0.1 and
    // vertical start 0.5. The divisions are float, so a zero canvas dimension gives Infinity or
    // NaN rather than an exception.
    documentToSign.setWidthPerc(position.getW() / canevasPosition.getW());
    documentToSign.setHeightPerc(position.getH() / canevasPosition.getH());
    // The rectangle size is also sent in raw canvas units, next to the fractions.
    documentToSign.setWidthtRectangle(position.getW());
    documentToSign.setHeightRectangle(position.getH());
    documentToSign.setStartHorizonatalPerc(position.getX() / canevasPosition.getW());
    documentToSign.setStartVerticalPerc(position.getY() / canevasPosition.getH());
    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(MediaType.APPLICATION_JSON);
    headers.setAccept(List.of(MediaType.APPLICATION_JSON));
    HttpEntity<DocumentToSign> requestEntity = new HttpEntity<>(documentToSign, headers);
    // HTTP errors are not caught here. They reach the caller as RestTemplate exceptions, not as
    // SignatureException.
    ResponseEntity<Integer> response = restTemplateConfig
      .getRestTemplate()
      .exchange(url, HttpMethod.POST, requestEntity, Integer.class);
    return response.getBody();
  }

  /*
   * Sign document client side
   *
   * @param signRequest
   * @return
   */
  public String signDocument(SignRequest signRequest) throws SignatureException {
    // The request, the id and the code must all be present; the same message covers each missing
    // value.
    if (signRequest == null || signRequest.getSignRequestId() == null || signRequest.getCode() == null) {
      log.error("SignRequestId or SignRequest is null");
      throw new SignatureException(messageSource.getMessage(
        "error.signature.parametres.manquants", null, LocaleContextHolder.getLocale()));
    }
    Position position = signRequest.getPosition();
    // The aspect ratio of the drawn box, height over width: a 150 by 75 box gives 75 / 150 = 0.5.
    float globalPerc = position.getH() / position.getW();
    final String url = signRequest.getUrlPubliqueServeurCrypto() + "/signature/sign-with-code?code="
      + signRequest.getCode() + "&id=+" + signRequest.getSignRequestId() + "&globalPerc=" + globalPerc;
    MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
    // The signature image goes as a form field holding whatever string the request carries.
    body.add("signature", signRequest.getImageSignature());
    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(MediaType.MULTIPART_FORM_DATA);
    headers.setAccept(List.of(MediaType.APPLICATION_JSON));
    HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(body, headers);
    // The answer body is taken as the signed document's bytes. This template gets a longer second
    // timeout than the parameter fetch.
    ResponseEntity<byte[]> response = restTemplateConfig
      .getRestTemplate(1000, 5000)
      .exchange(url, HttpMethod.POST, requestEntity, byte[].class);
    byte[] bytes = response.getBody();
    // An empty or missing answer is refused before any output path is chosen, so no file is
    // created for it.
    if(bytes == null || bytes.length == 0) {
      throw new SignatureException(messageSource.getMessage(
        "error.signature.reponse.vide", null, LocaleContextHolder.getLocale()));
    }
    FileRequest fileToSign = signRequest.getFilesToSign();
    // The source path is validated here only to name the output next to it; the signed bytes come
    // from the server.
    Path cheminValide = validateAndResolvePath(fileToSign.getPath());
    String signingFile = construireCheminFichierSignature(
      fileToSign.getFormat(),
      cheminValide.toString());

    // The server's bytes are written exactly as received, and a write failure is reported with its
    // own localised message.
    try (OutputStream output = new FileOutputStream(signingFile)) {
      output.write(bytes);
      output.flush();
    } catch (IOException e) {
      log.error("Failed to write signed document to file: {}", signingFile, e);
      throw new SignatureException(messageSource.getMessage(
        "error.signature.fichier.ecriture", null, LocaleContextHolder.getLocale()), e);
    }
    // Contrôle fait juste après l'écriture : un fichier vide ou absent n'est pas une signature
    verifierSignatureProduite(signingFile);
    return signingFile;
  }

  public Boolean acceptPolitique(Long id, SignAcceptPolitiqueRequest signRequest) throws SignatureException {
    // The policy id travels in the path, and the whole request object is the body.
    final String url = signRequest.getUrlPubliqueServeurCrypto() + "/signature/politique-signature/" + id;
    Boolean ok = restTemplateConfig.getRestTemplate().postForObject(url, signRequest, Boolean.class);
    // Null and false are both refusals, since TRUE.equals treats null as not accepted. The method
    // therefore returns only true or throws.
    if (!TRUE.equals(ok)) {
      log.error("Erreur lors de l'acceptation de la politique de signature pour l'id {}", id);
      throw new SignatureException(messageSource.getMessage(
        "error.signature.politique", null, LocaleContextHolder.getLocale()));
    }
    return true;
  }


  FonctionnaliteEnum getFonctionnaliteFromTypeSignature(TypeSignatureEnum typeSignature) {
    // A request without a signature type is handled as an electronic signature.
    if (typeSignature == null) {
      return FonctionnaliteEnum.SIGNATURE_ELECTRONIQUE;
    }
    // The switch has no default. Adding a constant to TypeSignatureEnum therefore stops
    // compilation until the new constant is mapped here.
    return switch (typeSignature) {
      case SCANNEE -> FonctionnaliteEnum.SIGNATURE_SCANNEE;
      case VOLEE -> FonctionnaliteEnum.SIGNATURE_A_LA_VOLEE;
      case ELECTRONIQUE -> FonctionnaliteEnum.SIGNATURE_ELECTRONIQUE;
    };
  }

  /*
    Signature scannée (PAdES)
   */
  public DSSDocument getSignatureScannee(
    CertificateVerifier certVerifier, DSSDocument documentToSign,
    final SignRequest documentParams,
    DSSPrivateKeyEntry privateKeyEntry,
    KeyStoreSignatureTokenConnection token, String appName, String appVersion) {

    // Scanned signatures are always PAdES baseline B with SHA256 and no timestamp source, whatever
    // the server parameters say.
    PAdESSignatureParameters signatureParameters = new PAdESSignatureParameters();
    // The signing date may be the request's stamp date. debutValiditeCertificatJetable starts the
    // generated certificate one second before that stamp, so the validity check in dateDeSignature
    // passes for stamps up to thirty minutes old.
    signatureParameters.bLevel().setSigningDate(dateDeSignature(documentParams, privateKeyEntry.getCertificate()));


    SignatureImageResult result = null;
    try {

      // Reads the target PDF to place the image and writes the image to a temp file, which the
      // finally block deletes.
      result = getSignatureImageResult(documentParams);
      signatureParameters.setImageParameters(result.imageParameters);

      PAdESService service = new PAdESService(certVerifier);
      // A new factory for each signature. It works on disk and reacts to overlapping signature
      // fields.
      service.setPdfObjFactory(creerPdfObjFactory());
      signatureParameters.setSignatureLevel(SignatureLevel.PAdES_BASELINE_B);
      signatureParameters.setDigestAlgorithm(DigestAlgorithm.SHA256);
      signatureParameters.setSigningCertificate(privateKeyEntry.getCertificate());
      signatureParameters.setCertificateChain(privateKeyEntry.getCertificateChain());
      // The application name, version and a fixed suffix are recorded in the signature.
      signatureParameters.setAppName(appName + " " + appVersion + " (www.ralvitia.com)");
      // Data to sign, signature value and final document are all produced from this same
      // parameters object, in that order, so the value matches the document it is embedded in.
      ToBeSigned dataToSign = service.getDataToSign(documentToSign, signatureParameters);
      // The value is computed through the token passed in, using the locally generated key entry.
      SignatureValue signatureValue = token.sign(dataToSign, signatureParameters.getDigestAlgorithm(), privateKeyEntry);
      DSSDocument dssDocument = service.signDocument(documentToSign, signatureParameters, signatureValue);
      log.info("Signature Scannée Fini");
      return dssDocument;

    } catch (ChevauchementSignatureException chevauchement) {
      // An overlap keeps its own type, while every other exception is wrapped in an
      // IllegalStateException carrying the cause.
      throw chevauchement;
    } catch (Exception e) {
      log.error(LOG_ERREUR_SIGNATURE, e.getMessage(), e);
      throw new IllegalStateException(e);
    } finally {
      // L'image n'est plus lue une fois la signature faite ou abandonnée
      if (result != null) {
        // Deleted on success and on failure alike. result stays null only when
        // getSignatureImageResult threw.
        result.img.delete();
      }
    }
  }

  // Début de validité du certificat jetable : la date du cachet si elle n'est pas dans le
  // futur, sinon l'instant présent, moins une marge.
  static long debutValiditeCertificatJetable(final SignRequest documentParams) {
    // A stamp 5 minutes old gives start = stamp minus 1000 ms. A stamp in the future is capped at
    // now, giving now minus 1000 ms. No request or no stamp also gives now minus 1000 ms.
    long maintenant = System.currentTimeMillis();
    long debut = documentParams != null && documentParams.getDateCachet() != null
      ? Math.min(maintenant, documentParams.getDateCachet())
      : maintenant;
    return debut - MARGE_DEBUT_VALIDITE_MS;
  }

  static Date dateDeSignature(final SignRequest documentParams, final CertificateToken certificat) {
    // Falls back to the local clock unless the stamp is in the past by at most thirty minutes and
    // inside the certificate's validity.
    Date maintenant = new Date();
    if (documentParams == null || documentParams.getDateCachet() == null) {
      return maintenant;
    }
    Date dateDuCachet = new Date(documentParams.getDateCachet());
    long ecart = maintenant.getTime() - dateDuCachet.getTime();
    // A stamp 10 minutes old gives ecart 600000, within the 1800000 limit, so it is kept. A stamp
    // 31 minutes old, or 1 ms in the future, falls back to now.
    if (ecart < 0 || ecart > ANCIENNETE_MAXIMALE_DU_CACHET_MS) {
      log.warn("Date du cachet écartée : {} ms d'écart avec l'heure du poste", ecart);
      return maintenant;
    }
    // La date du cachet est aussi écartée si elle sort de la période de validité du
    // certificat de signature.
    if (certificat != null && !certificat.isValidOn(dateDuCachet)) {
      log.warn("Date du cachet écartée : hors de la période de validité du certificat");
      return maintenant;
    }
    return dateDuCachet;
  }

  static int pageCible(SignRequest documentParams, int nombrePages) {
    // signerDernierePage true wins over any page number, so a 12-page document gives 12. Otherwise
    // the requested page is returned.
    return TRUE.equals(documentParams.getSignerDernierePage())
      ? nombrePages
      : documentParams.getPage();
  }

  private SignatureImageResult getSignatureImageResult(final SignRequest documentParams) throws SignatureException {
    // Fallbacks when the PDF cannot be read: origin 10, 10 and no width or height, which leaves
    // the field size unset.
    SignatureImageParameters imageParameters = new SignatureImageParameters();
    float x = 10;
    float y = 10;
    Float height = null;
    Float width = null;

    String imageBase64 = documentParams.getImageSignature();
    // The image is written before the PDF is opened, so the image file exists even when the page
    // lookup fails. The caller deletes it.
    File img = saveBase64(imageBase64);
    // Sans numéro de page (signature sur la dernière page), la page retenue est celle de pageCible.
    int pageSignature = documentParams.getPage() != null ? documentParams.getPage() : 1;

    // The PDF is opened with a temp-file stream cache, so a large document is not loaded into
    // memory.
    try (PDDocument inputPdfReader = chargerDepuisLeDisque(
      validateAndResolvePath(documentParams.getFilesToSign().getPath()).toFile())) {
      int nombrePages = inputPdfReader.getNumberOfPages();
      pageSignature = pageCible(documentParams, nombrePages);
      // The page number is clamped to the last page for reading its media box, and converted from
      // one-based to zero-based.
      PDRectangle formatPage = inputPdfReader.getPage(Math.min(pageSignature, nombrePages) - 1).getMediaBox();
      // Canvas coordinates are scaled to the real size of that page; convertHtmlToPdfCoords shows
      // the arithmetic.
      Position position = convertHtmlToPdfCoords(documentParams.getPosition(), documentParams.getCanevasPosition(), formatPage.getWidth(), formatPage.getHeight());
      x = position.getX();
      y = position.getY();
      width = position.getW();
      height = position.getH();
    } catch (Exception e) {
      log.error("Erreur lors de la récupération des dimensions du fichier", e);
    }
    // pageSignature is the preset value, or the pageCible result when the document could be read.
    imageParameters.getFieldParameters().setPage(pageSignature);
    imageParameters.getFieldParameters().setOriginX(x);
    imageParameters.getFieldParameters().setOriginY(y);
    // Width and height are rounded to whole units, so 148.75 becomes 149. When unknown, they are
    // left unset.
    if (width != null) {
      imageParameters.getFieldParameters().setWidth(Math.round(width));
    }
    if (height != null) {
      imageParameters.getFieldParameters().setHeight(Math.round(height));
    }
    log.info("Position de la signature : page {}, x {}, y {}, largeur {}, hauteur {}", pageSignature, x, y, width, height);

    DSSDocument signatureImg = new FileDocument(img);
    imageParameters.setImage(signatureImg);
    // The File is returned with the parameters so the caller can delete it after signing.
    return new SignatureImageResult(imageParameters, img);
  }


  public DSSDocument getSignaturePades(
    DSSDocument documentToSign, PadesSignatureRequest req) {
    // Keeps only the document and drops the level information carried by the result.
    return signerPades(documentToSign, req).document();
  }

  public SignatureProduite signerPades(
    DSSDocument documentToSign, PadesSignatureRequest req) {
    PAdESSignatureParameters signatureParameters = new PAdESSignatureParameters();
    // The signing date follows dateDeSignature with the real signing certificate, so the stamp
    // date is used only when fresh and within that certificate's validity.
    signatureParameters.bLevel().setSigningDate(dateDeSignature(req.getDocumentParams(), req.getPrivateKeyEntry().getCertificate()));
    signatureParameters.setDigestAlgorithm(req.getShaSignature());
    signatureParameters.setSigningCertificate(req.getPrivateKeyEntry().getCertificate());
    signatureParameters.setCertificateChain(req.getPrivateKeyEntry().getCertificateChain());
    // The application name and version are recorded in the signature, followed by a fixed suffix.
    signatureParameters.setAppName(req.getAppName() + " " + req.getAppVersion() + " (www.ralvitia.com)");
    File img = null;
    try {
      // Three outcomes. A date with incomplete placement data gives a text stamp on page 1.
      // Complete placement data gives the image stamp, whatever the date. Anything else gives a
      // signature with no visible field.
      if (req.getDate() != null &&
        (req.getDocumentParams() == null ||
          req.getDocumentParams().getPage() == null ||
          req.getDocumentParams().getPosition() == null ||
          req.getDocumentParams().getCanevasPosition() == null ||
          req.getDocumentParams().getImageSignature() == null ||
          req.getDocumentParams().getImageSignature().isEmpty())
      ) {
        // The text stamp is built from the certificate CN and the given date.
        SignatureImageParameters imageParameters = getSignatureImageParameters(
          req.getPrivateKeyEntry(),
          documentToSign, req.getDate());
        signatureParameters.setImageParameters(imageParameters);
      } else if (req.getDocumentParams() != null &&
        req.getDocumentParams().getPage() != null &&
        req.getDocumentParams().getPosition() != null &&
        req.getDocumentParams().getCanevasPosition() != null &&
        req.getDocumentParams().getImageSignature() != null &&
        !req.getDocumentParams().getImageSignature().isEmpty()) {
        // The image temp file is kept in img so the finally block below can delete it.
        SignatureImageResult result = getSignatureImageResult(req.getDocumentParams());
        signatureParameters.setImageParameters(result.imageParameters);
        img = result.img;
      }

    } catch (Exception e) {
      // Placement failures abort before any signing, wrapped as IllegalStateException.
      throw new IllegalStateException(e);
    }
    try {
      // With a timestamp source and LT reachable, the list is LT, T, B. With a source only, it is
      // T, B. Without a source, it is B alone.
      List<SignatureLevel> niveaux = niveauxParPreference(
        req.getTspSource() != null,
        niveauLtAtteignable(List.of(req.getPrivateKeyEntry().getCertificateChain()),
          req.getPrivateKeyEntry().getCertificate()),
        PAdES_BASELINE_LT, PAdES_BASELINE_T, PAdES_BASELINE_B);
      // The preferred level is set before the data to sign is computed.
      signatureParameters.setSignatureLevel(niveaux.get(0));
      // The timestamp digest is set only when a source exists; without one the signature stays at
      // B.
      if (req.getTspSource() != null) {
        signatureParameters.getSignatureTimestampParameters().setDigestAlgorithm(req.getShaHorodatage());
      }
      log.info("Signature PAdES visée au niveau {} — signataire {}, empreinte {}",
        niveaux.get(0), nomSignataire(req.getPrivateKeyEntry().getCertificate()), req.getShaSignature());

      // This service has no timestamp source; it only produces the bytes to sign.
      PAdESService serviceSansHorodatage = new PAdESService(req.getCertVerifier());
      serviceSansHorodatage.setPdfObjFactory(creerPdfObjFactory());
      ToBeSigned dataToSign = serviceSansHorodatage.getDataToSign(documentToSign, signatureParameters);
      // One signature value, computed once through the request's token, serves every level
      // attempt.
      SignatureValue signatureValue = req.getSigningToken().sign(
        dataToSign, signatureParameters.getDigestAlgorithm(), req.getPrivateKeyEntry());
      // La valeur de signature, calculée une seule fois, sert à chaque niveau tenté, du plus
      // élevé jusqu'au niveau B ; l'horodatage n'est branché qu'au-dessus du niveau B.
      return signerAuPremierNiveauAbouti(niveaux, niveau -> {
        // The shared parameters object is switched to the level under attempt before each
        // signDocument call.
        signatureParameters.setSignatureLevel(niveau);
        PAdESService service = new PAdESService(req.getCertVerifier());
        service.setPdfObjFactory(creerPdfObjFactory());
        // B gets no timestamp source, so the last fallback never contacts the timestamp server.
        if (niveau != PAdES_BASELINE_B) {
          service.setTspSource(req.getTspSource());
        }
        return service.signDocument(documentToSign, signatureParameters, signatureValue);
      });
    } finally {
      // L'image n'est plus lue une fois la signature faite ou abandonnée
      if (img != null) {
        // Deleted whether a level succeeded or all of them failed.
        img.delete();
      }
    }
  }

  @NotNull
  private SignatureImageParameters getSignatureImageParameters(DSSPrivateKeyEntry privateKeyEntry, DSSDocument documentToSign, Date date) {
    SignatureImageParameters imageParameters = new SignatureImageParameters();
    SignatureImageTextParameters textParameters = new SignatureImageTextParameters();

    // Fallback origin 10, 10 when the document cannot be read.
    float x = 10;
    float y = 10;
    // The document is read from disk through DSS's PDFBox reader, which is closed before the field
    // is configured.
    try (PdfBoxDocumentReader lecteur = new PdfBoxDocumentReader(documentToSign, null, LECTURE_PDF_SUR_DISQUE)) {
      PDDocument inputPdfReader = lecteur.getPDDocument();
      // Offsets come from the first page's size: a 595 by 842 page gives x 395 and y 742.
      x = inputPdfReader.getPage(0).getMediaBox().getWidth() - 200;
      y = inputPdfReader.getPage(0).getMediaBox().getHeight() - 100;
    } catch (Exception e) {
      log.error("Erreur lors de la récupération des dimensions du fichier");
    }
    // The text stamp is always placed on page 1.
    imageParameters.getFieldParameters().setPage(1);
    imageParameters.getFieldParameters().setOriginX(x);
    imageParameters.getFieldParameters().setOriginY(y);

    // The CN is read from the canonical subject as in nomSignataire: after the last 'cn=', up to a
    // comma or the end.
    String extractCN = privateKeyEntry.getCertificate().getSubject().getCanonical();
    int indexCN = extractCN.lastIndexOf("cn=");
    int finCN = extractCN.indexOf(",", indexCN);
    // Le CN peut être le dernier élément du sujet
    extractCN = finCN < 0 ? extractCN.substring(indexCN + 3) : extractCN.substring(indexCN + 3, finCN);
    // A new formatter on each call. The zone is the JVM default, printed by zzz as a short name.
    DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
    // Three lines of text: a fixed heading, the CN, then the formatted date.
    textParameters.setText("Signé électroniquement par: " + "\n" + extractCN + "\nDate: " + dateFormat.format(date));
    textParameters.getFont().setSize(10);
    textParameters.setTextColor(Color.BLACK);
    textParameters.setBackgroundColor(Color.decode("#F1F1F1"));
    textParameters.setPadding(20);
    imageParameters.setTextParameters(textParameters);
    return imageParameters;
  }

  public DSSDocument getSignatureCades(
    CertificateVerifier certVerifier,
    DSSPrivateKeyEntry privateKeyEntry,
    DSSDocument documentToSign,
    DigestAlgorithm shaSignature,
    DigestAlgorithm shaHorodatage,
    OnlineTSPSource tspSource,
    AbstractKeyStoreTokenConnection signingToken) {
    // Keeps only the document and drops the level information carried by the result.
    return signerCades(certVerifier, privateKeyEntry, documentToSign, shaSignature, shaHorodatage, tspSource, signingToken).document();
  }

  public SignatureProduite signerCades(
    CertificateVerifier certVerifier,
    DSSPrivateKeyEntry privateKeyEntry,
    DSSDocument documentToSign,
    DigestAlgorithm shaSignature,
    DigestAlgorithm shaHorodatage,
    OnlineTSPSource tspSource,
    AbstractKeyStoreTokenConnection signingToken) {
    CAdESSignatureParameters signatureParameters = new CAdESSignatureParameters();
    // CAdES and XAdES always use the current time as signing date. PAdES may use the request's
    // stamp date instead.
    signatureParameters.bLevel().setSigningDate(new Date());
    signatureParameters.setDigestAlgorithm(shaSignature);
    signatureParameters.setSigningCertificate(privateKeyEntry.getCertificate());
    signatureParameters.setCertificateChain(privateKeyEntry.getCertificateChain());
    // Detached: the output holds only the CMS signature, not the document content.
    signatureParameters.setSignaturePackaging(SignaturePackaging.DETACHED);
    List<SignatureLevel> niveaux = niveauxParPreference(
      tspSource != null,
      niveauLtAtteignable(List.of(privateKeyEntry.getCertificateChain()), privateKeyEntry.getCertificate()),
      CAdES_BASELINE_LT, CAdES_BASELINE_T, CAdES_BASELINE_B);
    // The preferred level is set before the data to sign is computed.
    signatureParameters.setSignatureLevel(niveaux.get(0));
    if (tspSource != null) {
      signatureParameters.getSignatureTimestampParameters().setDigestAlgorithm(shaHorodatage);
    }
    // The bytes to sign come from a service with no timestamp source.
    ToBeSigned dataToSign = new CAdESService(certVerifier).getDataToSign(documentToSign, signatureParameters);
    SignatureValue signatureValue = signingToken.sign(dataToSign, signatureParameters.getDigestAlgorithm(), privateKeyEntry);
    // The same signature value is reused for each level; only levels above B get the timestamp
    // source.
    return signerAuPremierNiveauAbouti(niveaux, niveau -> {
      signatureParameters.setSignatureLevel(niveau);
      CAdESService service = new CAdESService(certVerifier);
      if (niveau != CAdES_BASELINE_B) {
        service.setTspSource(tspSource);
      }
      return service.signDocument(documentToSign, signatureParameters, signatureValue);
    });
  }

  public DSSDocument getSignatureXades(
    CertificateVerifier certVerifier,
    DSSPrivateKeyEntry privateKeyEntry,
    DSSDocument documentToSign,
    DigestAlgorithm shaSignature,
    DigestAlgorithm shaHorodatage,
    OnlineTSPSource tspSource,
    AbstractKeyStoreTokenConnection signingToken) {
    // Keeps only the document and drops the level information carried by the result.
    return signerXades(certVerifier, privateKeyEntry, documentToSign, shaSignature,
      shaHorodatage, tspSource, signingToken).document();
  }

  public SignatureProduite signerXades(
    CertificateVerifier certVerifier,
    DSSPrivateKeyEntry privateKeyEntry,
    DSSDocument documentToSign,
    DigestAlgorithm shaSignature,
    DigestAlgorithm shaHorodatage,
    OnlineTSPSource tspSource,
    AbstractKeyStoreTokenConnection signingToken) {
    XAdESSignatureParameters signatureParameters = new XAdESSignatureParameters();
    signatureParameters.bLevel().setSigningDate(new Date());
    signatureParameters.setSigningCertificate(privateKeyEntry.getCertificate());
    // setEn319132(true) is applied both here and on each set of extension parameters below.
    signatureParameters.setEn319132(true);
    signatureParameters.setCertificateChain(privateKeyEntry.getCertificateChain());
    signatureParameters.setDigestAlgorithm(shaSignature);
    signatureParameters.setSigningCertificateDigestMethod(shaSignature);
    signatureParameters.setSignaturePackaging(SignaturePackaging.DETACHED);
    // setTrustAnchorBPPolicy(true) is applied only to these B-level parameters; the extension
    // parameters do not repeat it.
    signatureParameters.bLevel().setTrustAnchorBPPolicy(Boolean.TRUE);
    signatureParameters.setSignatureLevel(XAdES_BASELINE_B);
    XAdESService service = new XAdESService(certVerifier);
    ToBeSigned dataToSign = service.getDataToSign(documentToSign, signatureParameters);
    SignatureValue signatureValue = signingToken.sign(dataToSign, signatureParameters.getDigestAlgorithm(), privateKeyEntry);
    // Unlike PAdES and CAdES, XAdES signs once at level B and then raises the level by extending
    // this B document.
    DSSDocument signatureNiveauB = service.signDocument(documentToSign, signatureParameters, signatureValue);
    // Set only after the B signature exists, so the B step never contacts the timestamp server. It
    // may be null, but the level list is then B alone and extendDocument is never called.
    service.setTspSource(tspSource);
    return signerAuPremierNiveauAbouti(
      niveauxParPreference(
        tspSource != null,
        niveauLtAtteignable(List.of(privateKeyEntry.getCertificateChain()), privateKeyEntry.getCertificate()),
        XAdES_BASELINE_LT, XAdES_BASELINE_T, XAdES_BASELINE_B),
      niveau -> {
        // B returns the document already produced, with no further work.
        if (niveau == XAdES_BASELINE_B) {
          return signatureNiveauB;
        }
        // New parameters for each attempt, carrying only what extension needs: the detached
        // document to digest again, the target level and the timestamp digest.
        XAdESSignatureParameters extension = new XAdESSignatureParameters();
        extension.setEn319132(true);
        extension.setDetachedContents(List.of(documentToSign));
        extension.setSignatureLevel(niveau);
        extension.getSignatureTimestampParameters().setDigestAlgorithm(shaHorodatage);
        // Each attempt extends the B signature, not an earlier attempt's output, so a failed LT
        // attempt leaves nothing behind for T.
        return service.extendDocument(signatureNiveauB, extension);
      });
  }

  /*
    Sans horodatage, seul le niveau B se tente. Avec horodatage, le niveau LT est visé en
    premier s'il est atteignable, puis le niveau T, puis le niveau B.
   */
  static List<SignatureLevel> niveauxParPreference(
    final boolean horodatageDisponible,
    final boolean ltAtteignable,
    final SignatureLevel niveauLt,
    final SignatureLevel niveauT,
    final SignatureLevel niveauB) {
    // Never returns an empty list, so premierNiveauAbouti always has at least one level to try.
    if (!horodatageDisponible) {
      return List.of(niveauB);
    }
    // Source with LT reachable gives LT, T, B. Source only gives T, B. No source gives B alone,
    // whatever ltAtteignable says.
    return ltAtteignable ? List.of(niveauLt, niveauT, niveauB) : List.of(niveauT, niveauB);
  }

  /*
    Produit la signature au premier niveau qui aboutit, dans l'ordre de préférence donné.
   */
  static SignatureProduite signerAuPremierNiveauAbouti(
    final List<SignatureLevel> niveaux,
    final Function<SignatureLevel, DSSDocument> production) {
    // Wraps the produced document with the full candidate list and the level actually reached.
    return premierNiveauAbouti(niveaux, niveau -> new SignatureProduite(production.apply(niveau), niveaux, niveau));
  }

  static <T> T premierNiveauAbouti(
    final List<SignatureLevel> niveaux,
    final Function<SignatureLevel, T> production) {
    // Holds the most recent failure, which is rethrown after the loop. When every level fails, the
    // error reported is therefore the last level's, B.
    RuntimeException dernierEchec = null;
    for (SignatureLevel niveau : niveaux) {
      try {
        // With LT, T, B: an LT failure is logged and T is tried; if T succeeds the result returns
        // at once and B is never attempted.
        T resultat = production.apply(niveau);
        log.info("Signature produite au niveau {}", niveau);
        return resultat;
      } catch (ChevauchementSignatureException
               | ProtectedDocumentException e) {
        // L'obstacle ne dépend pas du niveau : dégrader ne le lèverait pas
        throw e;
      } catch (RuntimeException echec) {
        // Échec à ce niveau : on tente le niveau suivant
        log.warn("Niveau {} inaccessible : {}", niveau, echec.getMessage());
        // Only RuntimeException is caught here; a Function cannot throw checked exceptions.
        dernierEchec = echec;
      }
    }
    // Reached only when every level has failed, so with a non-empty list dernierEchec is set.
    throw dernierEchec;
  }


  public String construireCheminFichierSignatureXML(String prefixeNomFichier, String date, Integer index) {
    // The indexed XAdES name keeps the full source name, extension included: 'rapport.docx -
    // <stamp> - Signature 2.xml'.
    return prefixeNomFichier + " - " + date + SIGNATURE_SUFFIX + index + ".xml";
  }

  public String construireCheminFichierSignaturePDF(String prefixeNomFichier, String date, Integer index) {
    // The prefix is stripped again here, so a path that still holds '.pdf' or an earlier signature
    // suffix yields the base name.
    prefixeNomFichier = getPrefixeNomFichier(prefixeNomFichier);
    return prefixeNomFichier + " - " + date + SIGNATURE_SUFFIX + index + ".pdf";
  }

  public String construireCheminFichierSignatureCades(String prefixeNomFichier, String date, Integer index) {
    // Like XAdES, the CAdES name keeps the full source name, extension included, before ' -
    // <stamp> - Signature n.p7s'.
    return prefixeNomFichier + " - " + date + SIGNATURE_SUFFIX + index + ".p7s";
  }

  public String construireCheminFichierSignatureXML(String prefixeNomFichier, String date) {
    // The unindexed variants give names ending ' - Signature.xml', which the extension regexes do
    // not match, so getProchaineIndexFichierSignature never counts such files.
    return prefixeNomFichier + " - " + date + " - Signature.xml";
  }

  public String construireCheminFichierSignaturePDF(String prefixeNomFichier, String date) {
    prefixeNomFichier = getPrefixeNomFichier(prefixeNomFichier);
    return prefixeNomFichier + " - " + date + " - Signature.pdf";
  }

  private String getPrefixeNomFichier(String prefixeNomFichier) {
    // Works on the whole path string, and both markers use their first occurrence.
    int pdf = prefixeNomFichier.indexOf(".pdf");
    int suffix = prefixeNomFichier.indexOf(" - 20");  //début de la date dans le nom d'un fichier déjà signé

    // Cuts at whichever marker comes first. 'contrat - <stamp> - Signature 1.pdf' cuts at ' - 20',
    // giving contrat, and 'contrat.pdf' cuts at '.pdf'. With no marker, or only the date marker,
    // the string is returned unchanged.
    if (suffix != -1 && pdf != -1) {
      prefixeNomFichier = prefixeNomFichier.substring(0, Math.min(pdf, suffix));
    } else if (pdf != -1) {
      prefixeNomFichier = prefixeNomFichier.substring(0, pdf);
    }
    return prefixeNomFichier;
  }

  public String construireCheminFichierSignatureCades(String prefixeNomFichier, String date) {
    return prefixeNomFichier + " - " + date + " - Signature.p7s";
  }

  public int getProchaineIndexFichierSignature(String cheminFichier, String regex) {
    // Returns the highest index among matching files plus one, so 1 when none match.
    int indexFile = 0;
    File fichier = new File(cheminFichier);
    // The regex is built from the last path component, and only files directly inside its parent
    // directory are scanned.
    final String repertoireParent = fichier.getParent();
    final String signedFileName = fichier.getName();
    File repertoire = new File(repertoireParent);
    File[] dirFiles = repertoire.listFiles();
    // listFiles returns null when the parent is not a readable directory; numbering then starts at
    // 1.
    if (dirFiles == null) return 1;
    // Pattern.quote makes dots and brackets in the name literal. The whole name must match, so
    // 'contrat - 5 - Signature 2.pdf.bak' is ignored.
    Pattern patt = Pattern.compile(Pattern.quote(signedFileName) + regex);
    for (File listedFile : dirFiles) {
      if (listedFile.isFile()) {
        Matcher m = patt.matcher(listedFile.getName());
        if (m.matches()) {
          try {
            // Group 2 is the signature index, and group 1, the timestamp digits, is not used. A
            // number too large for int fails to parse, is logged and skipped.
            int currIndex = Integer.parseInt(m.group(2));
            if (currIndex > indexFile)
              indexFile = currIndex;
          } catch (NumberFormatException ex) {
            log.warn("Erreur lors du formattage du fichier : {}", listedFile.getName(), ex);
          }

        }
      }
    }
    return indexFile + 1;
  }

  /**
   * Group 1 matches the timestamp digits and group 2 the index, so ' - 123 - Signature 7.xml'
   * gives index 7.
   */
  public static final String SIGNATURE_XADES_FILE_EXTENSION_REGEX = " - ([0-9]+)\\ - Signature ([0-9]+)\\.xml";
  public static final String SIGNATURE_CADES_FILE_EXTENSION_REGEX = " - ([0-9]+)\\ - Signature ([0-9]+)\\.p7s";
  public static final String SIGNATURE_PDF_FILE_EXTENSION_REGEX = " - ([0-9]+)\\ - Signature ([0-9]+)\\.pdf";

  public int getProchaineIndexFichierSignatureXML(String cheminFichier) {
    return getProchaineIndexFichierSignature(cheminFichier, SIGNATURE_XADES_FILE_EXTENSION_REGEX);

  }


  public File saveBase64(String base64String) throws SignatureException {
    // Without a target file, saveBase64 chooses a new temp file whose extension follows the data
    // URL type.
    return saveBase64(base64String, null);
  }

  /*
   * Le fichier d'image de la signature est créé dans le répertoire temporaire de
   * l'application, sous le répertoire de l'utilisateur.
   */
  private static File createPrivateTempFile(String extension) throws IOException {
    // The directory under the user's home is created if absent, together with any missing parents.
    File directory = new File(System.getProperty("user.home"), PRIVATE_TEMP_DIRECTORY);
    Files.createDirectories(directory.toPath());
    // createTempFile returns a new, empty file with a unique name in that directory.
    return File.createTempFile(SIGNATURE_TYPE, extension, directory);
  }

  public File saveBase64(String base64String, File file) throws SignatureException {
    byte[] data;
    // Splits at every comma: the header is element 0 and the Base64 payload element 1, so
    // 'data:image/png;base64,<payload>' gives a .png file. Input with no comma has no element 1,
    // and the decode step then throws ArrayIndexOutOfBoundsException outside the localised
    // handling.
    String[] strings = base64String.split(SEPARATOR);
    try {
      // The header only chooses the extension of a new temp file; a file passed in is used as is,
      // whatever the header says.
      switch (strings[0]) {//check image's extension
        case "data:image/jpeg;base64" -> {
          if (file == null) {
            file = createPrivateTempFile(".jpeg");
          }
        }
        case "data:image/png;base64" -> {
          if (file == null) {
            file = createPrivateTempFile(".png");
          }
        }
        case "data:application/pdf;base64" -> {
          if (file == null) {
            file = createPrivateTempFile(EXTENSION_PDF);
          }
        }
        // Any other header gets a .jpg extension, without looking at the content.
        default -> { //should write cases for more images types
          if (file == null) {
            file = createPrivateTempFile(".jpg");
          }
        }
      }
    } catch (Exception e) {
      log.error("Erreur lors de la création du fichier temporaire pour la signature : {}", e.getMessage(), e);
      throw new SignatureException(messageSource.getMessage(
        "error.signature.fichier.temporaire", null, LocaleContextHolder.getLocale()), e);
    }
    // parseBase64Binary decodes the payload, which is written untouched, so the file holds exactly
    // the image or PDF bytes that were sent.
    data = DatatypeConverter.parseBase64Binary(strings[1]);
    // Creates the parent directory of a file supplied by the caller; the private temp directory
    // already exists.
    if (!file.getParentFile().exists()) file.getParentFile().mkdirs();
    // An existing file is overwritten. Write errors get the same localised message as temp file
    // creation.
    try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file))) {
      outputStream.write(data);
    } catch (IOException e) {
      log.error("Failed to write base64 signature image to file: {}", file.getAbsolutePath(), e);
      throw new SignatureException(messageSource.getMessage(
        "error.signature.fichier.temporaire", null, LocaleContextHolder.getLocale()), e);
    }
    return file;
  }

  /*
   * Converts HTML coordinates to PDF coordinates
   * @param position Position from HTML
   * @param canevasPosition Canvas position from HTML .
   * @param realPdfWidth Real PDF page width
   * @param realPdfHeight Real PDF page height
   * @return Position with PDF coordinates
   */
  public Position convertHtmlToPdfCoords(Position position, Position canevasPosition, float realPdfWidth, float realPdfHeight) {
    // Calculate scale factors
    float scaleX = realPdfWidth / canevasPosition.getW();
    // Each axis is scaled separately. Canvas 600x800 on a 595 by 842 page gives scaleX 0.9917 and
    // scaleY 1.0525, so box x 60, y 400, 150x80 becomes x 59.5, y 421, 148.75x84.2. A zero canvas
    // dimension yields Infinity or NaN.
    float scaleY = realPdfHeight / canevasPosition.getH();

    // Convert HTML coordinates to PDF coordinates

    float pdfX = position.getX() * scaleX;
    float pdfY = position.getY() * scaleY;
    float pdfW = position.getW() * scaleX;
    float pdfH = position.getH() * scaleY;

    return Position.builder()
      .x(pdfX)
      .y(pdfY)
      .w(pdfW)
      .h(pdfH)
      .build();
  }


  /*
   * CN
   */
  private String getCn(User user) {
    // Given name as is and family name upper-cased in the default locale: given 'a' and family 'b'
    // give 'a B'.
    return user.getPrenomUser() + " " + user.getNomUser().toUpperCase();
  }

  /*
   * Subject Generator for x500
   */
  public String buildSubject(String cn, User user) throws SignatureException {
    // A blank CN stops the subject before anything else is built.
    if (StringUtils.isBlank(cn)) {
      throw new SignatureException("error.signature.cn.null");
    }
    // Without a user, the subject is the CN alone.
    if (user == null) {
      return "CN=" + cn;
    }


    // RDNs keep the order in which they are added: CN, SN, GN, then the optional O, OUs, C and
    // EMAIL, joined with commas.
    List<String> params = new ArrayList<>();
    params.add("CN=" + cn);
    params.add("SN=" + replaceSpecialChar(user.getNomUser()));
    params.add("GN=" + replaceSpecialChar(user.getPrenomUser()));
    String siren = user.getSiren();
    // Organisation RDNs appear only for a legal person with both a denomination and a SIREN. The
    // SIREN loses its spaces and goes into an OU after the fixed prefix, so '123 456 789' gives
    // OU=0002123456789.
    if (TRUE.equals(user.getPersonneMorale())
      && !StringUtils.isBlank(user.getDenomination()) && !StringUtils.isBlank(siren)) {
      siren = siren.replace(" ", "");
      params.add("O=" + replaceSpecialChar(user.getDenomination()));
      params.add("OU=" + replaceSpecialChar("0002" + siren));
    }
    // The platform OU adds ' - id ' and the user id when both exist. Otherwise it holds the
    // platform name alone, and it is left out when that name is blank.
    if (user.getIdUser() != null && !StringUtils.isBlank(user.getNomPlateforme())) {
      params.add("OU=" + replaceSpecialChar(user.getNomPlateforme() + " - id " + user.getIdUser()));
    } else if (!StringUtils.isBlank(user.getNomPlateforme())) {
      params.add("OU=" + replaceSpecialChar(user.getNomPlateforme()));
    }
    String phoneUser = user.getPhoneUser();
    // A phone number, when present, adds one more OU.
    if (!StringUtils.isBlank(phoneUser)) {
      params.add("OU=" + replaceSpecialChar(phoneUser));
    }
    String locationUser = user.getLocationUser();
    if (!StringUtils.isBlank(locationUser)) {
      // C takes the location value exactly as given.
      params.add("C=" + replaceSpecialChar(locationUser));
    }
    if (!StringUtils.isBlank(user.getMailUser())) {
      params.add("EMAIL=" + replaceSpecialChar(user.getMailUser()));
    }
    // Commas inside values were escaped, so a value 'a,b' stays one RDN as 'a\,b' after this join.
    return String.join(SEPARATOR, params);
  }

  private String replaceSpecialChar(String value) {
    if (value == null) {
      return "";
    }
    // A null value becomes empty, giving for example 'SN=' with nothing after it. Commas and plus
    // signs get a backslash.
    return value
      .replace(SEPARATOR, "\\" + SEPARATOR)
      .replace("+", "\\+");
  }

  private AuthorityKeyIdentifier createAuthorityKeyIdentifier(PublicKey publicKey) {
    // The identifier is derived from the certificate's own public key, so it equals the subject
    // key identifier below, as the certificate signs itself.
    SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());
    return new BcX509ExtensionUtils().createAuthorityKeyIdentifier(info);
  }

  /*
   * Utility function used to get byte array output stream KeyStore
   * @param documentParams
   * @return
   * @throws NoSuchAlgorithmException
   * @throws CertificateException
   */
  public ByteArrayOutputStream getByteArrayOutputStream(final SignRequest documentParams) throws NoSuchAlgorithmException, SignatureException, OperatorCreationException, CertificateException, KeyStoreException, IOException {
    // Registers the BouncyCastle provider, which the content signer and converter below look up by
    // name. addProvider leaves an already registered provider in place.
    Security.addProvider(new BouncyCastleProvider());

    // Générateur de clés RSA
    KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
    // A new 2048-bit RSA key pair on every call; it exists only inside the returned PKCS12 bytes.
    keyGen.initialize(2048);
    KeyPair keyPair = keyGen.generateKeyPair();

    // Génération du sujet avec RDNs spécifiques
    HashMap<String, String> keywordMap = new HashMap<>();
    // The keyword map lets X500Principal parse SN and GN, which it does not know by default, as
    // these attribute OIDs.
    keywordMap.put("SN", "2.5.4.4");   // Nom
    keywordMap.put("GN", "2.5.4.42");  // Prénom

    String cn = getCn(documentParams.getUser());
    // The subject carries the platform fields that signScannedDocument set on the user just before
    // this call.
    String subject = buildSubject(cn, documentParams.getUser());

    X500Principal dn = new X500Principal(subject, keywordMap);

    // Certificat auto-signé : la clé privée de la paire signe son propre certificat
    Date notBefore = new Date(debutValiditeCertificatJetable(documentParams));
    // Valid until five minutes from now, 5 * 60 * 1000 = 300000 ms. notBefore reaches back to the
    // stamp date through debutValiditeCertificatJetable.
    Date notAfter = new Date(System.currentTimeMillis() + 5 * 60 * 1000);

    // The signature algorithm and the provider name both come from TypeProviderEnum.BC.
    ContentSigner contentSigner = new JcaContentSignerBuilder(BC.getSignatureAlgorithm())
      .setProvider(BC.getNom())
      .build(keyPair.getPrivate());
    // The issuer holds the CN only, while the subject holds every RDN built above.
    X500Principal issuer = new X500Principal("CN=" + cn); // On reprend le même CN
    // The serial number is the current time in milliseconds.
    X509CertificateHolder certificateHolder = new JcaX509v3CertificateBuilder(
      issuer, // Le certificat se signe lui-même
      BigInteger.valueOf(System.currentTimeMillis()),
      notBefore,
      notAfter,
      dn,
      keyPair.getPublic()
    )
      .addExtension(Extension.basicConstraints, false, new BasicConstraints(false))
      // AuthorityKeyIdentifier : on pointe vers lui-même (si auto-signé)
      .addExtension(Extension.authorityKeyIdentifier, false, createAuthorityKeyIdentifier(keyPair.getPublic()))
      // SubjectKeyIdentifier : identifiant de cette clé
      .addExtension(Extension.subjectKeyIdentifier, false, createSubjectKeyId(keyPair.getPublic()))
      // KeyUsage : pour signer des choses
      .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation))
      .addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(
        new KeyPurposeId[]{
          KeyPurposeId.id_kp_clientAuth,       // Authentification Cliente
          KeyPurposeId.id_kp_emailProtection   // Protection des emails (S/MIME)
        }
      ))
      .build(contentSigner);

    // On convertit en X509Certificate et on génère le keystore
    X509Certificate certificate = new JcaX509CertificateConverter()
      .setProvider(BC.getNom()).getCertificate(certificateHolder);

    // KeyStore en mémoire
    KeyStore ks = KeyStore.getInstance("PKCS12");
    // load(null, null) creates an empty store in memory, which must exist before setKeyEntry.
    ks.load(null, null);
    // Alias 'alias' is the name signScannedDocument reads back. The entry holds the private key
    // with this one certificate as its whole chain.
    ks.setKeyEntry("alias", keyPair.getPrivate(), keystorePass.toCharArray(), new Certificate[]{certificate});

    ByteArrayOutputStream ksStream = new ByteArrayOutputStream();
    // The same password protects the store and the key entry; signScannedDocument reopens these
    // bytes with keystorePass.
    ks.store(ksStream, keystorePass.toCharArray());
    return ksStream;
  }

  private SubjectKeyIdentifier createSubjectKeyId(PublicKey pub) {
    // Derived from the same public key, so it equals the authority key identifier above.
    SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(pub.getEncoded());
    return new BcX509ExtensionUtils().createSubjectKeyIdentifier(info);
  }

  /**
   * Résout canoniquement le chemin reçu de la plateforme et refuse tout ce qui n'est
   * pas un fichier normal (répertoires, chemins inexistants, chaînes invalides).
   */
  public Path validateAndResolvePath(String filePath) throws SignatureException {
    // Null, empty or whitespace-only paths are refused with the same message as every other
    // refusal here.
    if (filePath == null || filePath.isBlank()) {
      throw requeteInvalide(null);
    }
    Path resolved;
    try {
      // toRealPath requires the file to exist and resolves symbolic links and '..', so the result
      // is absolute and canonical. An unparseable string throws InvalidPathException.
      resolved = Path.of(filePath).toRealPath();
    } catch (IOException | InvalidPathException e) {
      throw requeteInvalide(e);
    }
    // Directories and special files are refused after resolution, so a link pointing to a
    // directory is refused as well.
    if (!Files.isRegularFile(resolved)) {
      log.warn("Chemin de fichier refusé pour la signature");
      throw requeteInvalide(null);
    }
    return resolved;
  }

  /**
   * Valide et lit le contenu du fichier envoyé en signature à la volée, qui doit être
   * un PDF.
   */
  private byte[] lireContenuPdf(String filePath) throws SignatureException {
    final Path chemin = validateAndResolvePath(filePath);
    byte[] contenu;
    try {
      // The whole file is read into memory. A read error gets the same invalid-request message as
      // a refused path.
      contenu = Files.readAllBytes(chemin);
    } catch (IOException e) {
      // Lecture impossible : même réponse qu'un chemin refusé
      throw requeteInvalide(e);
    }
    // Only the first five bytes decide; the file extension plays no part.
    if (!commenceParEnTetePdf(contenu)) {
      log.warn("Fichier refusé pour la signature à la volée : ce n'est pas un PDF");
      throw requeteInvalide(null);
    }
    return contenu;
  }

  // Le fichier doit commencer par l'en-tête PDF
  private static boolean commenceParEnTetePdf(byte[] contenu) {
    byte[] enTete = EN_TETE_PDF.getBytes(StandardCharsets.US_ASCII);
    // A file shorter than the header is not a PDF. The range form of Arrays.equals compares the
    // first five bytes without copying them.
    return contenu.length >= enTete.length
      && Arrays.equals(contenu, 0, enTete.length, enTete, 0, enTete.length);
  }

  // Exception de requête invalide, avec sa cause éventuelle
  private SignatureException requeteInvalide(Exception cause) {
    // One message for every kind of refusal; the cause, which may be null, is kept for logs.
    return new SignatureException(messageSource.getMessage(
      "error.signature.requete.invalide", null, LocaleContextHolder.getLocale()), cause);
  }

  /**
   * Vérifie que le document à signer peut recevoir une signature.
   */
  public DocumentSignableResponse getDocumentSignable(final String path) {
    File file;
    try {
      // Checks run in order and the first failure is the answer: missing or invalid file, then a
      // directory that cannot be written, then a document that forbids a new signature.
      file = validateAndResolvePath(path).toFile();
    } catch (SignatureException e) {
      log.error("Le fichier à signer est introuvable ou hors du répertoire autorisé.");
      return DocumentSignableResponse.refuse(MotifNonSignable.FICHIER_INTROUVABLE);
    }
    // The parent directory must be writable, because the signed output is named next to the source
    // file.
    if (!file.getParentFile().canWrite()) {
      log.error("Le répertoire du fichier {} n'est pas accessible en écriture.", path);
      return DocumentSignableResponse.refuse(MotifNonSignable.ECRITURE_IMPOSSIBLE);
    }
    // May open the PDF; files that are not PDFs always pass this check.
    if (!autoriseNouvelleSignature(file)) {
      return DocumentSignableResponse.refuse(MotifNonSignable.DOCUMENT_VERROUILLE);
    }
    return DocumentSignableResponse.signable();
  }

  /*
    Un fichier non PDF est toujours signable. Pour un PDF, on contrôle ses permissions et ses
    dictionnaires de restriction de signature ; s'ils ne peuvent être lus, la signature n'est
    pas bloquée.
   */
  boolean autoriseNouvelleSignature(final File file) {
    // Being a PDF is decided by the .pdf extension alone, not by content.
    if (!estPdf(file)) {
      return true;
    }
    // Read from disk through DSS's PDFBox reader, which is closed before returning.
    try (PdfBoxDocumentReader lecteur = new PdfBoxDocumentReader(new FileDocument(file), null, LECTURE_PDF_SUR_DISQUE)) {
      PdfPermissionsChecker verificateurPermissions = new PdfPermissionsChecker();
      // An empty field description stands for the signature to be added, and both checks run
      // against it.
      SignatureFieldParameters nouveauChamp = new SignatureFieldParameters();
      // Lève l'exception si le document interdit ajout de signature
      verificateurPermissions.checkDocumentPermissions(lecteur, nouveauChamp);
      // Dictionnaires de restriction de signature portés par le document
      verificateurPermissions.checkSignatureRestrictionDictionaries(lecteur, nouveauChamp);
      return true;
    } catch (ProtectedDocumentException e) {
      log.info("Le document {} interdit l'ajout d'une signature : {}", file.getName(), e.getMessage());
      // Only ProtectedDocumentException means refusal; any other failure lets the signature go
      // ahead.
      return false;
    } catch (Exception e) {
      // Permissions illisibles : la signature n'est pas bloquée ici
      log.warn("Impossible de lire les permissions du document {}", file.getName(), e);
      return true;
    }
  }

  /*
    Ouverture avec un cache de flux en fichier temporaire, pour ne pas charger tout le PDF
    en mémoire.
   */
  static PDDocument chargerDepuisLeDisque(final File fichier) throws IOException {
    // The caller owns the returned document and must close it to release the temp-file stream
    // cache.
    return Loader.loadPDF(fichier, IOUtils.createTempFileOnlyStreamCache());
  }

  private static boolean estPdf(final File file) {
    // Lower-cased with Locale.ROOT, so 'X.PDF' counts as a PDF under any default locale.
    return file.getName().toLowerCase(Locale.ROOT).endsWith(EXTENSION_PDF);
  }

  /**
   * Liste les signatures déjà présentes dans le document à signer.
   */
  public List<SignatureExistanteResponse> getSignaturesExistantes(final String path) {
    File file;
    try {
      file = validateAndResolvePath(path).toFile();
    } catch (SignatureException e) {
      // An invalid path gives an empty list rather than an error, like an unreadable document
      // below.
      return List.of();
    }
    try (PDDocument document = chargerDepuisLeDisque(file)) {
      return mapSignaturesExistantes(document);
    } catch (Exception e) {
      log.warn("Impossible de lire les signatures existantes du document : {}", path, e);
      return List.of();
    }
  }

  List<SignatureExistanteResponse> mapSignaturesExistantes(final PDDocument document) throws IOException {
    // A document without an AcroForm has no signature fields.
    PDAcroForm acroForm = document.getDocumentCatalog().getAcroForm();
    if (acroForm == null) {
      return List.of();
    }
    // On associe chaque widget (représentation visuelle du champ de signature) à son champ de signature
    Map<COSDictionary, PDSignatureField> champSignatureParWidget = new HashMap<>();
    // getFieldIterator walks the whole field tree, nested fields included.
    Iterator<PDField> it = acroForm.getFieldIterator();
    while (it.hasNext()) {
      PDField field = it.next();
      // Only fields that hold a signature value count; empty signature fields are ignored.
      if (field instanceof PDSignatureField signatureField && signatureField.getSignature() != null) {
        for (PDAnnotationWidget widget : signatureField.getWidgets()) {
          // Keys are the widgets' underlying dictionaries, so page annotations can be matched back
          // to their field below.
          champSignatureParWidget.put(widget.getCOSObject(), signatureField);
        }
      }
    }
    if (champSignatureParWidget.isEmpty()) {
      return List.of();
    }
    List<SignatureExistanteResponse> result = new ArrayList<>();
    // Pages are counted from 1, in document order.
    int pageIndex = 0;
    for (PDPage page : document.getPages()) {
      pageIndex++;
      // A field with several widgets gives one entry per widget, and a widget attached to no page
      // is never reported.
      for (PDAnnotation annotation : page.getAnnotations()) {
        PDSignatureField signatureField = champSignatureParWidget.get(annotation.getCOSObject());
        if (signatureField == null) {
          continue;
        }
        // Output order follows pages, then annotation order within each page.
        result.add(buildSignatureExistanteResponse(signatureField.getSignature(), annotation.getRectangle(), pageIndex));
      }
    }
    return result;
  }

  private SignatureExistanteResponse buildSignatureExistanteResponse(
    final PDSignature signature,
    final PDRectangle rect,
    final int page) {
    // The certificate CN is preferred, and the signature dictionary's name is used when no CN can
    // be read. A missing sign date gives a null date.
    String nomSignataire = extraireNomSignataireCertificat(signature);
    SignatureExistanteResponse.SignatureExistanteResponseBuilder builder = SignatureExistanteResponse.builder()
      .nom(nomSignataire != null ? nomSignataire : signature.getName())
      .date(signature.getSignDate() != null ? signature.getSignDate().getTime() : null)
      .page(page);
    // The position is the widget rectangle in PDF user space: lower-left corner plus size. An
    // annotation without a rectangle gives no position.
    if (rect != null) {
      builder.position(Position.builder()
        .x(rect.getLowerLeftX())
        .y(rect.getLowerLeftY())
        .w(rect.getWidth())
        .h(rect.getHeight())
        .build());
    }
    return builder.build();
  }

  /*
    CN du certificat du signataire, lu dans le contenu CMS de la signature
   */
  private String extraireNomSignataireCertificat(final PDSignature signature) {
    // readObject reads a single DER object, so bytes after the CMS structure in the contents are
    // left unread.
    try (ASN1InputStream contenuSansRemplissage = new ASN1InputStream(signature.getContents())) {
      CMSSignedData cms = new CMSSignedData(ContentInfo.getInstance(contenuSansRemplissage.readObject()));
      // Only the first signer is considered.
      SignerInformation signerInfo = cms.getSignerInfos().getSigners().iterator().next();
      // The signer's certificate is looked up by its signer identifier among the certificates
      // embedded in the CMS; no match gives null.
      Collection<X509CertificateHolder> certificats = cms.getCertificates().getMatches(signerInfo.getSID());
      if (certificats.isEmpty()) {
        return null;
      }
      // The first CN value of that certificate's subject is returned as a string, or null when the
      // subject has no CN.
      RDN[] cn = certificats.iterator().next().getSubject().getRDNs(BCStyle.CN);
      return cn.length > 0 ? IETFUtils.valueToString(cn[0].getFirst().getValue()) : null;
    } catch (Exception e) {
      log.warn("Impossible d'extraire le signataire du certificat de signature", e);
      // Any parsing failure yields null, so the caller falls back to the dictionary name.
      return null;
    }
  }

  /*
    Fabrique PDF qui alerte en cas de chevauchement de champs de signature et travaille sur
    fichiers temporaires.
   */
  private static IPdfObjFactory creerPdfObjFactory() {
    // Called for each PAdES service, so no factory or position checker is shared between
    // signatures.
    PdfSignatureFieldPositionChecker verificateurPosition = new PdfSignatureFieldPositionChecker();
    // AlerteChevauchementSignature reacts to overlapping signature fields.
    // ChevauchementSignatureException is the type that the level loop and getSignatureScannee pass
    // through unchanged.
    verificateurPosition.setAlertOnSignatureFieldOverlap(new AlerteChevauchementSignature());
    PdfBoxNativeObjectFactory pdfObjFactory = new FabriquePdfGrandsFichiers();
    pdfObjFactory.setPdfSignatureFieldPositionChecker(verificateurPosition);
    // Temporary file resources plus the disk-only memory setting below keep large documents on
    // disk during signing.
    pdfObjFactory.setResourcesHandlerBuilder(new TempFileResourcesHandlerBuilder());
    pdfObjFactory.setPdfMemoryUsageSetting(LECTURE_PDF_SUR_DISQUE);
    return pdfObjFactory;

  }

  /*
    Le niveau LT n'est visé que si la chaîne porte des informations de révocation et que la
    liste de confiance est prête pour le certificat de signature.
   */
  boolean niveauLtAtteignable(
    final List<CertificateToken> chaine,
    final CertificateToken certificatSignature) {
    // Revocation sources are checked first, and the trust list job is asked only when they are
    // present.
    if (!isLtPossible(chaine)) {
      return false;
    }
    // Readiness is judged for the signing certificate. When it is not ready, the level list starts
    // at T, without waiting.
    if (listesDeConfianceJob.estPretPour(certificatSignature)) {
      return true;
    }
    log.info("Liste de confiance pas encore prête pour {}, signature au niveau T",
      nomSignataire(certificatSignature));
    return false;
  }

  public boolean isLtPossible(final List<CertificateToken> certificateChain) {
    // On ne peut générer une signature B-LT que si chaque certificat de la chaîne donne une
    // source d'informations de révocation (CRL ou OCSP).
    for (CertificateToken certToken : certificateChain) {
      // Every certificate in the chain, the signing one and each issuer alike, must name at least
      // one CRL or OCSP source.
      X509Certificate cert = certToken.getCertificate();
      List<String> crlUrls = CertificateUtils.getCrlDistributionPoints(cert);
      List<String> ocspUrls = CertificateUtils.getOcspUrls(cert);
      // The first certificate with neither source ends the check with false.
      if (crlUrls.isEmpty() && ocspUrls.isEmpty()) {
        log.warn("Certificat {} ne contient ni OCSP ni CRL !", cert.getSubjectX500Principal().getName());
        return false;
      }
    }
    // An empty chain passes, because the loop never runs.
    return true;
  }

}
