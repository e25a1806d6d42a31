/*
 * Runs the desktop side of moving a large folder to and from a remote server, one session uuid at
 * a time, with all progress kept in static per-session maps. Sending runs in steps.
 * generateFichierDescripteur walks the local tree into a descriptor and a flat file queue.
 * generateHashDossier computes each file's MD5, then upload pushes each file over tus and records
 * the server's file id, and sendFichierDescripteur posts the finished descriptor and clears the
 * session. Receiving fetches a descriptor with getDescripteur, then download pulls every file and
 * checks it against its checksum. Each of the four step methods resets and fills the counters and
 * event queue that getProgress reads, so a polling client sees counts, errors and a finished flag.
 */
package com.ralvitia.desktop.domain.dossier_volumineux;

import com.ralvitia.desktop.config.RestTemplateConfig;
import com.ralvitia.desktop.domain.dossier_volumineux.exceptions.DossierVolumineuxException;
import com.ralvitia.desktop.domain.dualkeys.MessageDTO;

import io.tus.java.client.ProtocolException;
import io.tus.java.client.TusExecutor;
import io.tus.java.client.TusURLMemoryStore;
import io.tus.java.client.TusUpload;
import io.tus.java.client.TusUploader;

import jakarta.xml.bind.DatatypeConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StreamUtils;

@Slf4j
@Service
@RequiredArgsConstructor
public class DossiersVolumineuxServices {

  /**
   * Path fragments appended to the server base URL passed as urlEnvol; the descriptor, download
   * and log paths take a session or file id after their trailing slash.
   */
  private static final String API_DESCRIPTEUR = "/api/descripteur/";
  private static final String API_DOWNLOAD = "/api/download/";
  private static final String API_UPLOAD = "/api/upload";
  private static final String API_PING = "/api/ping";
  private static final String API_LOG = "/api/log/";
  private final RestTemplateConfig restTemplateConfig;
  //Hash maps
  // Les fichiers sont comptés depuis des flux parallèles et les sessions vivent sur plusieurs fils :
  // chaque table doit accepter des mises à jour simultanées.
  private static final Map<String, Long> sizeMaps = new ConcurrentHashMap<>();
  /**
   * Files handled in the current step for a session; initStep zeroes it and each step adds one per
   * file. All these maps are static, so every instance of the service shares the same sessions.
   */
  private static final Map<String, Long> countMaps = new ConcurrentHashMap<>();
  /**
   * True once the current step has ended, successfully or not; getProgress reports it as fini.
   */
  private static final Map<String, Boolean> statusMaps = new ConcurrentHashMap<>();
  /**
   * Events of the current step only, since initStep replaces the queue; any event with status
   * "red" marks the step as failed in finishStep and getProgress.
   */
  private static final Map<String, Queue<LogEvent>> dossiersLogsErrorsMaps = new ConcurrentHashMap<>();
  /**
   * Descriptor per session, stored after generation or after getDescripteur and read by download
   * and sendFichierDescripteur.
   */
  protected static final Map<String, DescripteurDossierVolumineux> descripteursMaps = new ConcurrentHashMap<>();
  /**
   * Flat queue of every file found by walkin; it holds the same FichierType objects as the
   * descriptor tree, so checksums and server ids set in steps 3 and 4 also appear in the
   * descriptor that is sent.
   */
  private static final Map<String, Queue<FichierType>> fichiersMaps = new ConcurrentHashMap<>();
  /**
   * Read buffer size for MD5, 8192 bytes, reused across the reads of one file.
   */
  private static final int CHUNK_SIZE_HASH = 8192;
  /**
   * Monitors that walkin holds around its counter updates; they belong to the instance while the
   * maps are static.
   */
  private final Object lockCount = new Object();
  private final Object lockSize = new Object();

  /**
   * Downloads the descriptor for a session, overwrites its header count with the number of files
   * in the tree, and keeps it for download. Example: a root with 2 files and one subfolder holding
   * 3 gives a count of 5. The asserts only run with assertions enabled; otherwise a null body
   * fails at the getEntete call.
   */
  public Entete getDescripteur(String sessionId, String urlEnvol) {
    var url = urlEnvol + API_DESCRIPTEUR + sessionId;
    log.info("download fichier descripteur  à partir de  {}", url);
    var dossierVolumineux = restTemplateConfig.getRestTemplate().getForObject(url, DescripteurDossierVolumineux.class);
    assert dossierVolumineux != null;
    assert dossierVolumineux.getEntete() != null;
    dossierVolumineux.getEntete().setNombre(getNombreFichier(dossierVolumineux.getRepertoireRacine()));
    // Stored under the session id so that download finds it with the same key.
    descripteursMaps.put(sessionId, dossierVolumineux);
    return dossierVolumineux.getEntete();
  }

  /**
   * Streams one file from the server into resumeFile, replacing whatever it held; the headers
   * carry the tus protocol version and the session uuid.
   */
  private void downloadFileResumable(String urlEnvol, String uuidFichier, String uuid, File resumeFile) {
    var url = urlEnvol + API_DOWNLOAD + uuidFichier;
    log.debug("download fichier à partir de  {}", url);
    restTemplateConfig.getRestTemplate().execute(url, HttpMethod.GET, (clientHttpRequest) -> {
      clientHttpRequest.getHeaders().put("Tus-Resumable", Collections.singletonList("1.0.0"));
      clientHttpRequest.getHeaders().put("uuid", Collections.singletonList(uuid));
    }, (clientHttpResponse) -> {
      // The body is copied straight to disk, so a file larger than memory is never held whole.
      try (var out = new FileOutputStream(resumeFile)) {
        StreamUtils.copy(clientHttpResponse.getBody(), out);
      }
      return resumeFile;
    });
  }

  /**
   * True only when the body equals "OK" ignoring case; a null body gives false because
   * equalsIgnoreCase is called on the literal.
   */
  public Boolean ping(String urlEnvol) {
    var url = urlEnvol + API_PING;
    log.info("ping {}", url);
    return "OK".equalsIgnoreCase(restTemplateConfig.getRestTemplate().getForObject(url, String.class));
  }

  /**
   * Lowercase hex MD5 of the file, or null when reading fails inside generateMD5.
   */
  public String digest(String destFile) throws IOException {
    return generateMD5(destFile, null);
  }


  @Async
  public void asyncGenerateFichierDescripteur(DossierVolumineuxGenerationRequest request) {
    generateFichierDescripteur(request);
  }

  /**
   * Step 2 of sending. The file queue must exist before walkin adds to it, and initStep zeroes the
   * counters that walkin fills, so the header's count and size are read only after the walk ends.
   */
  public void generateFichierDescripteur(DossierVolumineuxGenerationRequest request) {
    log.info("Calcul total des fichiers et la taille");
    var uuid = request.getUuid();
    try {
      fichiersMaps.put(uuid, new ConcurrentLinkedQueue<>());
      initStep(uuid, "dossier-volumineux-upload.step2.start", sizeMaps, countMaps);
      asyncSendLog(request.getUrlEnvol(), uuid, "Calcul total des fichiers et la taille", request.getUserIP());
      // Each file gets a path relative to the root that starts and ends with "/", e.g. "/docs/"
      // for files in the docs subfolder.
      var repertoireType = walkin(new File(request.getRepertoireRacine()), "/", uuid);
      var entete = new Entete();
      entete.setNomDossier(request.getNomDossier());
      var date = new Date(System.currentTimeMillis());
      entete.setDateCreation(date);
      entete.setDateModification(date);
      // At this point countMaps and sizeMaps hold the file count and total byte size of the whole
      // tree, as added by walkin.
      entete.setNombre(countMaps.get(uuid));
      entete.setTaille(sizeMaps.get(uuid));
      var dossierVolumineux = new DescripteurDossierVolumineux();
      dossierVolumineux.setEntete(entete);
      dossierVolumineux.setRepertoireRacine(repertoireType);
      descripteursMaps.put(uuid, dossierVolumineux);
      log.info("Fin Generation descripteur");
      asyncSendLog(request.getUrlEnvol(), uuid, "Fin Generation descripteur", request.getUserIP());
      statusMaps.put(uuid, true);
      // Success is recorded without scanning for red events, since walkin adds none.
      dossiersLogsErrorsMaps.get(uuid).add(LogEvent
        .builder()
        .date(new Date(System.currentTimeMillis()))
        .id(UUID.randomUUID().toString())
        .icon("check")
        .status("green")
        .message("dossier-volumineux-upload.step2.success")
        .build());
    } catch (Exception e) {
      // A failure during the walk ends the step with a red event and fini true; no descriptor is
      // stored because the put comes after the walk.
      finishStepWithException(uuid, e, "dossier-volumineux-upload.step2.error");
    } catch (OutOfMemoryError e) {
      finishStepWithMemoryException(uuid, e);
    }
  }

  @Async
  public void asyncGenerateHashDossier(HashRequest request) {
    generateHashDossier(request.getUuid(), request.getRepertoireRacine(), request.getUrlEnvol(), request.getUserIP());
  }

  /**
   * Step 3 of sending, relying on the file queue built by step 2 in this process. Passes repeat
   * until every file has a checksum, each pass retrying only files still unhashed. The loop gives
   * up after seven failing passes: nbErreur goes from 0 to 6, and the seventh failure sees 6 > 5.
   */
  public void generateHashDossier(String uuid, String repertoireRacine, String urlEnvol, String userIP) {
    log.info("Start Hashing {}", repertoireRacine);
    try {
      // Both maps are zeroed whichever order they are passed in, so count and size are still reset
      // here.
      initStep(uuid, "dossier-volumineux-upload.step3.start", countMaps, sizeMaps);
      var fichiers = fichiersMaps.get(uuid);
      // An empty or missing queue, as when step 2 was not run for this uuid, ends the step at
      // once; the thrown exception is caught below and adds the red event.
      if (CollectionUtils.isEmpty(fichiers)) {
        statusMaps.put(uuid, true);
        throw new DossierVolumineuxException("Dossier volumineux non valide");
      }
      var nbErreur = 0;
      while (!calculateHash(fichiers, uuid, urlEnvol, repertoireRacine, userIP)) {
        if (nbErreur++ > 5) {
          throw new DossierVolumineuxException("Dossier volumineux non valide: impossible de calculer HASH");
        }
      }
      finishStep(uuid, "dossier-volumineux-upload.step3.error", "dossier-volumineux-upload.step3.success");
      log.info("End Hashing {}", repertoireRacine);
    } catch (Exception e) {
      finishStepWithException(uuid, e, "dossier-volumineux-upload.step3.error");
    } catch (OutOfMemoryError e) {
      finishStepWithMemoryException(uuid, e);
    }
  }

  @Async
  public void asyncUpload(TusUploadRequest request) {
    upload(request);
  }

  /**
   * Step 4 of sending, with the same rule as hashing: at most seven passes over files still
   * lacking a server id, after which the catch records the failure.
   */
  public void upload(TusUploadRequest request) {
    var uuid = request.getUuid();
    try {
      initStep(uuid, "dossier-volumineux-upload.step4.start", sizeMaps, countMaps);
      var fichiers = fichiersMaps.get(uuid);
      if (CollectionUtils.isEmpty(fichiers)) {
        statusMaps.put(uuid, true);
        throw new DossierVolumineuxException("Dossier volumineux non valide");
      }
      var nbErreur = 0;
      while (!uploadFichiers(fichiers, uuid, request.getUrlEnvol(), request.getRepertoireRacine(), request.getUserIP())) {
        if (nbErreur++ > 5) {
          throw new DossierVolumineuxException("Dossier volumineux non valide");
        }
      }
      finishStep(uuid, "dossier-volumineux-upload.step4.error", "dossier-volumineux-upload.step4.success");
    } catch (Exception e) {
      finishStepWithException(uuid, e, "dossier-volumineux-upload.step4.error");
    } catch (OutOfMemoryError e) {
      finishStepWithMemoryException(uuid, e);
    }
  }

  @Async
  public void asyncDownload(TusUploadRequest request) {
    download(request);
  }

  /**
   * Receiving step. It needs the descriptor kept by getDescripteur under this uuid; without it the
   * step ends with red events.
   */
  public void download(TusUploadRequest request) {
    var uuid = request.getUuid();
    try {
      initStep(uuid, "dossier-volumineux-download.step3.start", sizeMaps, countMaps);
      var dossierVolumineux = descripteursMaps.get(uuid);
      if (dossierVolumineux == null) {
        // This adds one red event, and finishStepWithException adds another once the exception is
        // caught.
        dossiersLogsErrorsMaps.get(uuid).add(LogEvent.builder()
          .date(new Date(System.currentTimeMillis()))
          .id(UUID.randomUUID().toString())
          .icon("priority_high")
          .status("red")
          .message("Dossier volumineux non valide")
          .build());
        statusMaps.put(uuid, true);
        throw new DossierVolumineuxException("Dossier volumineux non valide");
      }
      // Called on this instance, so Spring's @Async proxy is bypassed and the whole tree is
      // synchronised on this thread before finishStep runs.
      synchroDossier(dossierVolumineux.getRepertoireRacine(), "/", request.getRepertoireRacine(), uuid, request.getUrlEnvol());
      // Puts back the same descriptor, whose file entries now carry their synchronised and error
      // flags, so a later download skips files already verified.
      descripteursMaps.put(uuid, dossierVolumineux);
      finishStep(uuid, "dossier-volumineux-download.step3.error", "dossier-volumineux-download.step3.success");
    } catch (Exception e) {
      finishStepWithException(uuid, e, "dossier-volumineux-download.step3.error");
    } catch (OutOfMemoryError e) {
      finishStepWithMemoryException(uuid, e);
    }
  }

  /**
   * Downloads every not yet synchronised file of one folder, then recurses into subfolders, both
   * through parallel streams. Each file ends one of two ways: marked synchronised once its MD5
   * matches the descriptor checksum, adding one to the count and its length to the size, or marked
   * in error with a red event. A path outside the destination aborts the stream with an exception.
   */
  @Async
  public void synchroDossier(RepertoireType repertoire, String pathRepertoire, String repertoireRacine, String uuid, String urlEnvol) {
    if (!CollectionUtils.isEmpty(repertoire.getFichiers())) {
      repertoire.getFichiers().parallelStream().filter(fichierType -> !fichierType.isSynchroniser()).forEach(fichierType -> {
          // java.io.File collapses repeated slashes: root "/dest", folder path "//docs/" and name
          // "b.txt" give "/dest///docs//b.txt", read as "/dest/docs/b.txt".
          var fichier = new File(repertoireRacine + "/" + pathRepertoire + "/" + fichierType.getNom());
          // Rejects names whose "..", or links, resolve outside the destination folder; the
          // exception leaves the parallel stream and reaches the caller's catch.
          if (!estDansRepertoire(new File(repertoireRacine), fichier)) {
            throw new DossierVolumineuxException("Fichier hors du dossier de destination : " + fichier.getAbsolutePath());
          }
          // A file left by an earlier pass, or flagged in error, is removed before it is written
          // again.
          if (fichierType.isErreur() || fichier.exists()) {
            fichier.delete();
          }
          var resultCreateDir = true;
          if (!fichier.getParentFile().exists()) {
            // Un autre fichier du même dossier a pu le créer entre-temps : il existe, c'est réussi.
            resultCreateDir = fichier.getParentFile().mkdirs() || fichier.getParentFile().isDirectory();
          }
          if (!resultCreateDir) {
            throw new DossierVolumineuxException("Dossier n'est pas créé : " + fichier.getParentFile().getAbsolutePath());
          }
          try {
            // Download ; l'échec d'un passage précédent ne compte plus pour cette nouvelle tentative
            fichierType.setErreur(false);
            // The destination file itself is the target, written from its start.
            downloadFileResumable(urlEnvol, fichierType.getUuid(), uuid, fichier);
          } catch (Exception e) {
            fichierType.setErreur(true);
            log.error("Erreur lors de la récupération du fichier {} : {}", fichier.getAbsolutePath(), e.getMessage(), e);
            dossiersLogsErrorsMaps.get(uuid).add(LogEvent.builder()
              .date(new Date(System.currentTimeMillis()))
              .id(UUID.randomUUID().toString())
              .dossier(pathRepertoire)
              .nom(fichierType.getNom())
              .icon("priority_high")
              .status("red")
              .cause(e.getMessage())
              .message("dossier-volumineux-download.step3.file-download-error")
              .build());
          } catch (OutOfMemoryError e) {
            // On a memory error the whole session is marked finished with a red event, while the
            // stream goes on with the other files.
            log.error("Erreur mémoire lors de la récupération du fichier {} : {}", fichier.getAbsolutePath(), e.getMessage(), e);
            fichierType.setErreur(true);
            log.error("Erreur mémoire : {}", e.getMessage(), e);
            statusMaps.put(uuid, true);
            dossiersLogsErrorsMaps.computeIfAbsent(uuid, k -> new ConcurrentLinkedQueue<>());
            dossiersLogsErrorsMaps.get(uuid).add(LogEvent.builder()
              .date(new Date(System.currentTimeMillis()))
              .id(UUID.randomUUID().toString())
              .icon("priority_high")
              .status("red")
              .cause(e.getMessage())
              .message("memory-exception")
              .build());
          }
          // Only files whose download did not fail are checked; the descriptor's checksum is
          // compared with the lowercase hex MD5 of what was written.
          if (!fichierType.isErreur()) {
            try {
              var md5 = digest(fichier.getAbsolutePath());
              // A null MD5, from a read failure in generateMD5, never matches, so it is reported
              // as a checksum error.
              if (md5 != null && md5.equals(fichierType.getChecksum())) {
                fichierType.setSynchroniser(true);
                fichierType.setErreur(false);
                // Only verified files are counted, so count and size show completed work.
                countMaps.merge(uuid, 1L, Long::sum);
                sizeMaps.merge(uuid, fichier.length(), Long::sum);
              } else {
                fichierType.setErreur(true);
                log.error("Erreur de checksum du {} : calculé => {} | reçu => {}", fichier.getAbsolutePath(), md5, fichierType.getChecksum());
                dossiersLogsErrorsMaps.get(uuid).add(LogEvent.builder()
                  .date(new Date(System.currentTimeMillis()))
                  .id(UUID.randomUUID().toString())
                  .dossier(pathRepertoire)
                  .nom(fichierType.getNom())
                  .icon("priority_high")
                  .status("red")
                  .message("dossier-volumineux-download.step3.file-checksum-error")
                  .cause("calculé : " + md5 + " | reçu : " + fichierType.getChecksum())
                  .build());
              }
            } catch (IOException e) {
              fichierType.setErreur(true);
              log.error("Erreur de checksum du {} : {}", fichier.getAbsolutePath(), e.getMessage());
              dossiersLogsErrorsMaps.get(uuid).add(LogEvent.builder()
                .date(new Date(System.currentTimeMillis()))
                .id(UUID.randomUUID().toString())
                .dossier(pathRepertoire)
                .nom(fichierType.getNom())
                .icon("priority_high")
                .status("red")
                .cause(e.getMessage())
                .message("dossier-volumineux-download.step3.file-checksum-error")
                .build());
            }
          }
        }
      );
    }
    if (!CollectionUtils.isEmpty(repertoire.getRepertoires())) {
      // A child's path is the parent path plus its name plus "/", e.g. "/", then "//docs/", then
      // "//docs//sub/"; File collapses the extra slashes.
      repertoire.getRepertoires().parallelStream().forEach(repertoireType -> synchroDossier(repertoireType, pathRepertoire + "/" + repertoireType.getNom() + "/", repertoireRacine, uuid, urlEnvol));
    }
  }

  /**
   * Compares canonical paths, which resolve ".." and symbolic links. Path.startsWith matches whole
   * name elements, so "/dest2/x" is not inside "/dest". An I/O error while resolving counts as
   * outside.
   */
  private static boolean estDansRepertoire(File repertoire, File fichier) {
    try {
      var base = repertoire.getCanonicalFile().toPath();
      return fichier.getCanonicalFile().toPath().startsWith(base);
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Polled state of the current step. An unknown uuid, with no counter, gives an empty unfinished
   * result. The event queue is dropped once the step has finished without red events, so later
   * polls get null errors; a failed step keeps its events until the next initStep or a successful
   * send.
   */
  public ProgressAsyncTreatment getProgress(String uuid) {
    try {
      var count = countMaps.get(uuid);
      if (count == null) {
        return ProgressAsyncTreatment.builder().count(0L).error(false).errors(new ConcurrentLinkedQueue<>()).fini(false).build();
      }
      var errors = dossiersLogsErrorsMaps.get(uuid);
      var error = false;
      if (!CollectionUtils.isEmpty(errors)) {
        error = errors.stream().anyMatch(logEvent -> "red".equals(logEvent.getStatus()));
      }
      var fini = statusMaps.get(uuid);
      if (Boolean.TRUE.equals(fini) && !error) {
        dossiersLogsErrorsMaps.remove(uuid);
      }
      return ProgressAsyncTreatment.builder()
        .size(sizeMaps.get(uuid))
        .count(count)
        .errors(errors)
        .error(error)
        .fini(fini)
        .build();
    } catch (Exception e) {
      log.error("Erreur {}", e.getMessage(), e);
    } catch (OutOfMemoryError e) {
      log.error("Erreur mémoire : {}", e.getMessage(), e);
      statusMaps.put(uuid, true);
      dossiersLogsErrorsMaps.computeIfAbsent(uuid, k -> new ConcurrentLinkedQueue<>());
      dossiersLogsErrorsMaps.get(uuid).add(LogEvent.builder()
        .date(new Date(System.currentTimeMillis()))
        .id(UUID.randomUUID().toString())
        .icon("priority_high")
        .status("red")
        .cause(e.getMessage())
        .message("memory-exception")
        .build());
    }
    // Reached only after a caught exception or memory error, giving the same empty result as an
    // unknown session.
    return ProgressAsyncTreatment.builder().count(0L).error(false).errors(new ConcurrentLinkedQueue<>()).fini(false).build();
  }

  /**
   * Posts the kept descriptor, with the checksums and server ids from steps 3 and 4, to the
   * server. Session state is cleared only when the answer's code is "OK"; otherwise it stays, so
   * the send can be repeated.
   */
  public MessageDTO sendFichierDescripteur(SendDescripteurRequest request) {
    var uuid = request.getUuid();
    var urlEnvol = request.getUrlEnvol();
    var userIP = request.getUserIP();
    log.info("Starting envoie fichier descripteur");
    asyncSendLog(urlEnvol, uuid, "Starting envoie fichier descripteur", userIP);
    var dossierVolumineux = descripteursMaps.get(uuid);
    // Also the case after an earlier successful send, since that send removes the descriptor.
    if (dossierVolumineux == null) {
      throw new DossierVolumineuxException("Dossier volumineux non valide");
    }
    var url = urlEnvol + API_DESCRIPTEUR + uuid;
    log.info("upload fichier descripteur  à partir de  {}", url);
    //Longer timeouts to accept the response for big descriptors
    var messageDTO = restTemplateConfig.getRestTemplate(10000, 300000).postForObject(url, dossierVolumineux, MessageDTO.class);
    if (messageDTO != null && "OK".equals(messageDTO.getCode())) {
      //remove object from hashMap
      descripteursMaps.remove(uuid);
      countMaps.remove(uuid);
      sizeMaps.remove(uuid);
      dossiersLogsErrorsMaps.remove(uuid);
      statusMaps.remove(uuid);
      fichiersMaps.remove(uuid);
    }
    log.info("End envoie fichier descripteur");
    return messageDTO;
  }

  /**
   * The body is one comma-separated line: UTC timestamp with milliseconds and a literal Z, user
   * IP, session uuid, then the text. It is sent form-urlencoded to the log path for that uuid.
   */
  public MessageDTO sendLog(LogRequest upload) {
    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
    var date = new Date(System.currentTimeMillis());
    // A new SimpleDateFormat is built per call because that class is not thread safe, and
    // asyncSendLog calls this from many threads.
    var formatUtc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    formatUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
    var text = formatUtc.format(date) + ",";
    text += upload.getUserIP() + ",";
    text += upload.getUuid() + "," + upload.getText();
    HttpEntity<String> request = new HttpEntity<>(text, headers);
    var url = upload.getUrlEnvol() + API_LOG + upload.getUuid();
    return restTemplateConfig.getRestTemplate().postForObject(url, request, MessageDTO.class);
  }

  /**
   * One hashing pass. The filter picks files never verified or without a checksum, so a later pass
   * skips finished files. Returns true only when no file in the queue has a null checksum, which
   * is the condition generateHashDossier loops on.
   */
  private boolean calculateHash(Queue<FichierType> fichiers, String uuid, String urlEnvol, String repertoireRacine, String userIP) {
    if (!CollectionUtils.isEmpty(fichiers)) {
      fichiers.parallelStream().filter(fichierType -> !fichierType.isVerifier() || fichierType.getChecksum() == null).forEach(fichierType -> {
        var nom = fichierType.getNom();
        var chemin = fichierType.getChemin();
        // chemin starts and ends with "/": root "/src", chemin "/docs/" and name "a.txt" resolve
        // to "/src/docs/a.txt".
        var file = new File(repertoireRacine, chemin + "/" + nom);
        try {
          asyncSendLog(urlEnvol, uuid, "Starting calcul MD5 Fichier de " + nom + " du dossier " + chemin, userIP);
          // The counter moves before the hash is computed, so a file whose hash then fails is
          // still counted in this step.
          countMaps.merge(uuid, 1L, Long::sum);
          // generateMD5 returns null on a read error without throwing, leaving the file marked
          // verified but with no checksum; the filter and the final check still treat it as
          // pending.
          fichierType.setChecksum(generateMD5(file.getAbsolutePath(), uuid));
          fichierType.setVerifier(true);
          // Size grows only after a successful hash.
          sizeMaps.merge(uuid, file.length(), Long::sum);
        } catch (Exception e) {
          fichierType.setVerifier(false);
          var message = "Erreur lors du calcul MD5 Fichier de " + nom + " du dossier " + chemin + " : " ;
          finishFileWithException(uuid, urlEnvol, message, "dossier-volumineux-upload.step3.file-checksum-error", userIP, nom, chemin, e);
        } catch (OutOfMemoryError e) {
          fichierType.setVerifier(false);
          var message = "Erreur lors du calcul MD5 Fichier de " + nom + " du dossier " + chemin + " : " ;
          finishFileWithMemoryException(uuid, urlEnvol, message, userIP, nom, chemin, e);
        }
      });
    }
    return fichiers.stream().noneMatch(fichierType -> Objects.isNull(fichierType.getChecksum()));
  }

  /**
   * One upload pass, shaped like calculateHash: files not yet sent or without a server id are
   * tried again, and the pass succeeds when every file has an id.
   */
  private boolean uploadFichiers(Queue<FichierType> fichiers, String uuid, String urlEnvol,
                                 String repertoireRacine, String userIP) {
    if (!CollectionUtils.isEmpty(fichiers)) {
      fichiers.parallelStream().filter(fichierType -> !fichierType.isEnvoyer() || fichierType.getUuid() == null).forEach(fichierType -> {
        var chemin = fichierType.getChemin();
        var nom = fichierType.getNom();
        var pathname = chemin + "/" + nom;
        var file = new File(repertoireRacine, pathname);
        try {
          asyncSendLog(urlEnvol, uuid, "Starting upload Fichier de " + nom + " du dossier " + chemin, userIP);
          var absolutePath = file.getAbsolutePath();
          fichierType.setDateUploadDebut(new Date(System.currentTimeMillis()));
          // The id is the last segment of the tus upload URL, as returned by uploadFile.
          fichierType.setUuid(this.uploadFile(absolutePath, uuid, urlEnvol));
          fichierType.setDateUploadFin(new Date(System.currentTimeMillis()));
          fichierType.setEnvoyer(true);
          // Size is not added here because uploadFile adds each chunk's bytes as they are sent.
          countMaps.merge(uuid, 1L, Long::sum);
        } catch (Exception e) {
          fichierType.setEnvoyer(false);
          var message = "Erreur upload Fichier de " + nom + " du dossier " + chemin + " : ";
          finishFileWithException(uuid, urlEnvol, message, "dossier-volumineux-upload.step4.file-upload-error", userIP, nom, chemin, e);
        } catch (OutOfMemoryError e) {
          fichierType.setEnvoyer(false);
          var message = "Erreur upload Fichier de " + nom + " du dossier " + chemin + " : ";
          finishFileWithMemoryException(uuid, urlEnvol, message, userIP, nom, chemin, e);
        }
      });
    }
    return fichiers.stream().noneMatch(fichierType -> fichierType.getUuid() == null);
  }

  /**
   * Builds the descriptor node for one folder and records every file below it. chemin is the
   * folder's path from the root, "/" for the root itself. Each file adds one to the count and its
   * length to the size, and the same FichierType object goes into both the folder list and the
   * session queue.
   */
  private RepertoireType walkin(File dir, String chemin, String uuid) {
    var repertoireType = new RepertoireType();
    repertoireType.setNom(dir.getName());
    // Les fichiers du dossier sont parcourus en parallèle : les listes doivent accepter des ajouts simultanés.
    List<RepertoireType> repertoires = Collections.synchronizedList(new ArrayList<>());
    List<FichierType> fichiers = Collections.synchronizedList(new ArrayList<>());
    // listFiles returns null when dir cannot be listed as a folder; the folder then appears with
    // empty lists.
    var listFile = dir.listFiles();
    if (listFile != null) {
      Arrays.stream(listFile).parallel().forEach(file -> {
        if (file.isDirectory()) {
          // e.g. chemin "/" and folder "docs" give "/docs/", then "/docs/sub/" one level down.
          var dossier = chemin + file.getName() + "/";
          repertoires.add(walkin(file, dossier, uuid));
        } else {
          synchronized (lockCount) {
            countMaps.merge(uuid, 1L, Long::sum);
          }
          synchronized (lockSize) {
            sizeMaps.merge(uuid, file.length(), Long::sum);
          }
          var fichierType = new FichierType();
          fichierType.setChemin(chemin);
          fichierType.setNom(file.getName());
          fichiersMaps.get(uuid).add(fichierType);
          fichiers.add(fichierType);
        }
      });
    }
    // Copied into plain lists after the parallel walk; the order follows thread completion, not
    // the directory listing.
    repertoireType.setFichiers(fichiers.stream().filter(Objects::nonNull).collect(Collectors.toList()));
    repertoireType.setRepertoires(repertoires.stream().filter(Objects::nonNull).collect(Collectors.toList()));
    return repertoireType;
  }

  /**
   * Uploads one file with the tus protocol and returns the last segment of its upload URL as the
   * server's file id. The session uuid goes both as a header and as "uuidsession" metadata. The
   * URL store is new for each call, so resuming applies only within this call's attempts.
   */
  private String uploadFile(String fileName, String uuid, String urlEnvol) throws IOException, ProtocolException {
    // Single-element array so the anonymous executor can hand back its result.
    String[] fileUuid = {null};
    var client = new RalvitiaTusClient(restTemplateConfig);
    Map<String, String> headers = new HashMap<>();
    headers.put("uuid", uuid);
    client.setHeaders(headers);
    client.setUploadCreationURL(new URL(urlEnvol + API_UPLOAD));
    client.enableResuming(new TusURLMemoryStore());
    // Upload a file to the TUS server.
    var file = new File(fileName).toPath().toRealPath().toFile();
    var upload = new TusUpload(file);
    Map<String, String> metadata = new HashMap<>();
    metadata.put("filename", file.getName());
    var contentType = Files.probeContentType(new File(fileName).toPath());
    if (contentType != null) {
      metadata.put("filetype", contentType);
    }
    metadata.put("uuidsession", uuid);
    upload.setMetadata(metadata);
    log.debug("Starting upload {}", file.getAbsolutePath());
    var executor = new TusExecutor() {
      @Override
      protected void makeAttempt() throws IOException, ProtocolException {
        TusUploader uploader = client.resumeOrCreateUpload(upload);
        // The chunk size is a sixteenth of the JVM's currently free heap, measured at each
        // attempt; e.g. 512 MiB free gives 32 MiB chunks.
        var memoireLibre = Runtime.getRuntime().freeMemory() / 16L;
        uploader.setChunkSize((int) memoireLibre);
        // Upload the file in chunks of size memoireLibre
        int bytes;
        // uploadChunk returns -1 once the whole file is sent; each count it returns is added to
        // the session's byte size for progress.
        while ((bytes = uploader.uploadChunk()) > -1) {
          sizeMaps.merge(uuid, (long) bytes, Long::sum);
        }
        String path = uploader.getUploadURL().getPath();
        log.debug(path);
        // e.g. the path "/api/upload/abc" yields "abc".
        String[] split = path.split("/");
        fileUuid[0] = split[split.length - 1];
        uploader.finish();
        log.debug("Upload finished.");
      }
    };
    // TusExecutor runs makeAttempt and may repeat it after a failure; the id is set only by an
    // attempt that reached the end of the file.
    executor.makeAttempts();
    return fileUuid[0];
  }

  /**
   * Runs on the common ForkJoin pool and the future is discarded, so a failing log post never
   * reaches the caller.
   */
  private void asyncSendLog(String urlEnvol, String uuid, String message, String userIP) {
    CompletableFuture.runAsync(() -> {
      var logRequest = new LogRequest();
      logRequest.setText(message);
      logRequest.setUserIP(userIP);
      logRequest.setUrlEnvol(urlEnvol);
      logRequest.setUuid(uuid);
      sendLog(logRequest);
    });
  }

  /**
   * Passes through an answer whose code is "OK"; otherwise throws with the server's message, or
   * "Aucune réponse" when there was no answer.
   */
  public MessageDTO getMessageDTO(MessageDTO messageDTO) {
    if (messageDTO != null && "OK".equals(messageDTO.getCode())) {
      return messageDTO;
    }
    String message;
    if (messageDTO == null) {
      message = "Aucune réponse";
    } else {
      message = messageDTO.getMessage();
    }
    throw new DossierVolumineuxException(message);
  }

  /**
   * Reads the file in 8192-byte blocks through its channel and returns the MD5 as 32 lowercase hex
   * characters. A missing file makes toRealPath throw IOException before the exists check; read
   * errors inside the try give null instead.
   */
  private String generateMD5(String fileName, String uuid) throws IOException {
    var file = new File(fileName).toPath().toRealPath().toFile();
    if (!file.exists()) {
      throw new DossierVolumineuxException("Fichier n'existe pas : " + fileName);
    }
    try (FileInputStream inputStream = new FileInputStream(fileName)) {
      MessageDigest md = MessageDigest.getInstance("MD5");
      FileChannel channel = inputStream.getChannel();
      ByteBuffer buff = ByteBuffer.allocate(CHUNK_SIZE_HASH);
      while (channel.read(buff) != -1) {
        // flip exposes the bytes just read to update, and clear readies the buffer for the next
        // read.
        buff.flip();
        md.update(buff);
        buff.clear();
      }
      byte[] hashValue = md.digest();
      return DatatypeConverter.printHexBinary(hashValue).toLowerCase();
    } catch (NoSuchAlgorithmException | IOException e) {
      return null;
    }
  }

  /**
   * Counts files recursively: the folder's own files plus those of every subfolder, with folders
   * themselves not counted.
   */
  private long getNombreFichier(RepertoireType repertoire) {
    long total = 0;
    var fichiers = repertoire.getFichiers();
    if (!CollectionUtils.isEmpty(fichiers)) {
      total += fichiers.size();
    }
    var repertoires = repertoire.getRepertoires();
    if (!CollectionUtils.isEmpty(repertoires)) {
      total += repertoires.parallelStream().mapToLong(this::getNombreFichier).sum();
    }
    return total;
  }

  /**
   * Ends a step: fini becomes true, then one closing event is added, red with errorMessage if any
   * event of this step is red, green with successMessage otherwise. Relies on initStep having
   * created the queue.
   */
  private void finishStep(String uuid, String errorMessage, String successMessage) {
    statusMaps.put(uuid, true);
    var errors = dossiersLogsErrorsMaps.get(uuid);
    var error = false;
    if (!CollectionUtils.isEmpty(errors)) {
      error = errors.stream().anyMatch(logEvent -> "red".equals(logEvent.getStatus()));
    }
    if (error) {
      dossiersLogsErrorsMaps.get(uuid).add(LogEvent.builder()
        .date(new Date(System.currentTimeMillis()))
        .id(UUID.randomUUID().toString())
        .icon("priority_high")
        .status("red")
        .message(errorMessage)
        .build());
    } else {
      dossiersLogsErrorsMaps.get(uuid).add(LogEvent.builder()
        .date(new Date(System.currentTimeMillis()))
        .id(UUID.randomUUID().toString())
        .icon("check")
        .status("green")
        .message(successMessage)
        .build());
    }
  }

  /**
   * Starts a step for the uuid. It replaces the event queue, dropping the previous step's events,
   * and zeroes both counters. The map parameters shadow the static fields; callers pass both
   * static maps, in either order.
   */
  private void initStep(String uuid, String message, Map<String, Long> sizeMaps, Map<String, Long> countMaps) {
    dossiersLogsErrorsMaps.put(uuid, new ConcurrentLinkedQueue<>());
    dossiersLogsErrorsMaps.get(uuid).add(LogEvent
      .builder()
      .date(new Date(System.currentTimeMillis()))
      .id(UUID.randomUUID().toString())
      .icon("file_upload")
      .status("primary")
      .message(message)
      .build());
    sizeMaps.put(uuid, 0L);
    countMaps.put(uuid, 0L);
    statusMaps.put(uuid, false);
  }

  /**
   * Ends a step that threw: marks it finished, logs the stack trace and adds one red event with
   * the step's error key; computeIfAbsent makes sure a queue exists first.
   */
  private void finishStepWithException(String uuid, Exception e, String messageError) {
    statusMaps.put(uuid, true);
    log.error("Erreur step : {}", e.getMessage(), e);
    dossiersLogsErrorsMaps.computeIfAbsent(uuid, k -> new ConcurrentLinkedQueue<>());
    dossiersLogsErrorsMaps.get(uuid).add(LogEvent.builder()
      .date(new Date(System.currentTimeMillis()))
      .id(UUID.randomUUID().toString())
      .icon("priority_high")
      .status("red")
      .message(messageError)
      .build());
  }

  /**
   * Same ending for memory errors, with the fixed "memory-exception" key.
   */
  private void finishStepWithMemoryException(String uuid, OutOfMemoryError e) {
    statusMaps.put(uuid, true);
    log.error("Erreur mémoire : {}", e.getMessage(), e);
    dossiersLogsErrorsMaps.computeIfAbsent(uuid, k -> new ConcurrentLinkedQueue<>());
    dossiersLogsErrorsMaps.get(uuid).add(LogEvent.builder()
      .date(new Date(System.currentTimeMillis()))
      .id(UUID.randomUUID().toString())
      .icon("priority_high")
      .status("red")
      .message("memory-exception")
      .build());
  }

  /**
   * Records one file's failure. The full stack trace goes to the local log and to the server log,
   * while the event keeps only the exception message as cause. Assumes the step's queue exists.
   */
  private void finishFileWithException(String uuid, String urlEnvol, String message, String messageError, String userIP, String nom, String chemin, Exception e) {
    StringWriter writer = new StringWriter();
    PrintWriter pw = new PrintWriter(writer);
    e.printStackTrace(pw);
    pw.flush();
    log.error("Erreur fichier : {}", message + writer, e);
    asyncSendLog(urlEnvol, uuid, message + writer, userIP);
    dossiersLogsErrorsMaps.get(uuid).add(LogEvent.builder()
      .date(new Date(System.currentTimeMillis()))
      .id(UUID.randomUUID().toString())
      .dossier(chemin)
      .nom(nom)
      .icon("priority_high")
      .status("red")
      .message(messageError)
      .cause(e.getMessage())
      .build());
  }

  /**
   * Memory-error variant for one file; it creates the queue if needed and tags the event with the
   * file's folder and name.
   */
  private void finishFileWithMemoryException(String uuid, String urlEnvol, String message, String userIP, String nom, String chemin, OutOfMemoryError e) {
    StringWriter writer = new StringWriter();
    PrintWriter pw = new PrintWriter(writer);
    e.printStackTrace(pw);
    pw.flush();
    log.error("Erreur mémoire {}", message + writer);
    asyncSendLog(urlEnvol, uuid, message + writer.toString(), userIP);
    dossiersLogsErrorsMaps.computeIfAbsent(uuid, k -> new ConcurrentLinkedQueue<>());
    dossiersLogsErrorsMaps.get(uuid).add(LogEvent.builder()
      .date(new Date(System.currentTimeMillis()))
      .id(UUID.randomUUID().toString())
      .icon("priority_high")
      .status("red")
      .cause(e.getMessage())
      .dossier(chemin)
      .nom(nom)
      .message("memory-exception")
      .build());
  }
}
