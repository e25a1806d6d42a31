package com.ralvitia.desktop.domain.keystore.pkcs11;

import com.ralvitia.desktop.config.Pkcs11LibsProperties;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.security.auth.x500.X500Principal;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Lit via PKCS#11 les informations publiques utiles de chaque lecteur avant toute authentification : libellé, fabricant, numéro de série, certificat(s).
 *
 * @see Pkcs11Support
 */
@Slf4j
@Service
public class Pkcs11TokenInfoService {

    /**
     * Provider names are this prefix plus the library identity plus an optional slot suffix, e.g.
     * "SunPKCS11-" + identity + "#2" for slot 2.
     */
    private static final String PREFIXE_PROVIDER_SUN = "SunPKCS11-";
    /**
     * Sépare le nom du provider de l'alias du certificat dans le magasin de clés.
     */
    static final String SEPARATEUR_ALIAS = " - ";

    /** Suffixe désignant un emplacement précis au sein d'un token multi-slot. */
    static final String SEPARATEUR_SLOT = "#";

    /**
     * Suffixe désignant un certificat précis quand plusieurs partagent un libellé.
     * <p>
     * L'émetteur et le numéro de série sont lus dans le certificat, jamais inventés.
     */
    private static final String SEPARATEUR_ALIAS_PARTAGE = "/";

    /** Type des certificats lus sur le token. */
    private static final String TYPE_CERTIFICAT = "X.509";

    /** Délai de lecture par défaut, en secondes. */
    private static final int DELAI_LECTURE_SECONDES = 5;

    /**
     * Nom du fil démon qui porte la lecture, pour qu'un pilote bloqué ne retienne pas l'application.
     */
    private static final String FIL_LECTURE = "pkcs11-lecture-publique";

    private final Pkcs11LibsProperties pkcs11LibsProperties;
    private final Pkcs11LectureNative lectureNative;
    private final int delaiLectureSecondes;

    /** Architecture de cette machine virtuelle, la seule pour laquelle une bibliothèque soit chargeable. */
    private final ArchitectureNative architectureMachineVirtuelle;

    /**
     * Dernier inventaire lu, réutilisé par {@link #dernierInventaire()}.
     */
    private volatile Pkcs11Inventaire dernierInventaire;

    @Autowired
    public Pkcs11TokenInfoService(Pkcs11LibsProperties pkcs11LibsProperties, Pkcs11LectureNative lectureNative) {
        // Default path: 5-second read timeout and the architecture of the running JVM.
        this(pkcs11LibsProperties, lectureNative, DELAI_LECTURE_SECONDES, ArchitectureNative.deLaJvm());
    }

    /** Permet de choisir le délai de lecture. */
    Pkcs11TokenInfoService(Pkcs11LibsProperties pkcs11LibsProperties, Pkcs11LectureNative lectureNative,
                           int delaiLectureSecondes) {
        // Only the timeout is chosen; the architecture is still taken from the running JVM.
        this(pkcs11LibsProperties, lectureNative, delaiLectureSecondes, ArchitectureNative.deLaJvm());
    }

    Pkcs11TokenInfoService(Pkcs11LibsProperties pkcs11LibsProperties, Pkcs11LectureNative lectureNative,
                           int delaiLectureSecondes, ArchitectureNative architectureMachineVirtuelle) {
        this.pkcs11LibsProperties = pkcs11LibsProperties;
        this.lectureNative = lectureNative;
        this.delaiLectureSecondes = delaiLectureSecondes;
        this.architectureMachineVirtuelle = architectureMachineVirtuelle;
    }

    /**
     * Indique qu'une bibliothèque est compatible avec l'architecture de cette machine virtuelle.
     * <p>
     * Une bibliothèque d'une autre architecture est ignorée avec un avertissement.
     */
    private boolean chargeableParCetteJvm(File bibliotheque) {
        // A library built for another architecture cannot be loaded into this process, so it is
        // reported and skipped rather than read.
        if (ArchitectureNative.compatibleAvec(bibliotheque, architectureMachineVirtuelle)) {
            return true;
        }
        log.warn("[PKCS11] {} ignoree : {} alors que la machine virtuelle est en {}",
                bibliotheque.getAbsolutePath(),
                ArchitectureNative.architectures(bibliotheque), architectureMachineVirtuelle);
        return false;
    }

    /**
     * Lit les supports présents dans les bibliothèques à disposition.
     *
     * @return supports lisibles sans PIN, ou liste vide si rien ne peut être lu
     */
    public List<Pkcs11Support> lireSupports() {
        return lireInventaire().supports();
    }

    /**
     * Lit les supports présents dans les bibliothèques de la machine en différenciant ce qu'il
     * est possible d'exploiter de ce qui ne l'est pas.
     * <p>
     * Il mémorise son résultat, que {@link #dernierInventaire} réutilise.
     */
    public Pkcs11Inventaire lireInventaire() {
        List<Pkcs11Support> supports = new ArrayList<>();
        List<File> chargees = new ArrayList<>();
        List<File> autreArchitecture = new ArrayList<>();

        // Families are visited in the map's own order. A listed file that does not exist is
        // dropped silently and appears in neither list. Each loadable library is read under its
        // own timeout, so a blocked driver holds the loop for at most delaiLectureSecondes.
        pkcs11LibsProperties.getPkcs11Providers().forEach((famille, bibliotheques) ->
                bibliotheques.stream()
                        .filter(File::exists)
                        .forEach(bibliotheque -> {
                            if (!chargeableParCetteJvm(bibliotheque)) {
                                autreArchitecture.add(bibliotheque);
                                return;
                            }
                            chargees.add(bibliotheque);
                            supports.addAll(supports(famille, bibliotheque));
                        }));

        // Every list is copied, so the inventory cannot be changed through it. The set of foreign
        // architectures keeps first-seen order and drops duplicates: two libraries of the same
        // other architecture give one entry.
        Pkcs11Inventaire inventaire = new Pkcs11Inventaire(
                List.copyOf(supports),
                List.copyOf(chargees),
                List.copyOf(autreArchitecture),
                autreArchitecture.stream()
                        .flatMap(bibliotheque -> ArchitectureNative.architectures(bibliotheque).stream())
                        .collect(Collectors.toCollection(LinkedHashSet::new)),
                architectureMachineVirtuelle);
        // Stored only once the whole read has finished; volatile makes it visible to other threads
        // calling dernierInventaire(). If two reads run at once, the last to finish is kept.
        dernierInventaire = inventaire;
        return inventaire;
    }

    /**
     * La dernière lecture de la machine, si elle a eu lieu pendant cette exécution.
     */
    Optional<Pkcs11Inventaire> inventaireMemorise() {
        // Empty until a first lireInventaire() has finished; this method never starts a read.
        return Optional.ofNullable(dernierInventaire);
    }

    /**
     * La dernière lecture de la machine, ou une nouvelle lecture si aucune n'a encore eu lieu.
     */
    public Pkcs11Inventaire dernierInventaire() {
        // Read once into a local so the null check and the returned value are the same object.
        Pkcs11Inventaire inventaire = dernierInventaire;
        return inventaire != null ? inventaire : lireInventaire();
    }

    /**
     * Lit les supports d'une seule bibliothèque, si elle appartient à une famille configurée.
     *
     * @param bibliotheque bibliothèque à interroger
     * @return supports lisibles sans PIN, ou liste vide si rien ne peut être lu
     */
    public List<Pkcs11Support> lireSupports(File bibliotheque) {
        // A missing file, a foreign-architecture file or a file listed under no configured family
        // all give an empty list.
        if (!bibliotheque.exists() || !chargeableParCetteJvm(bibliotheque)) {
            return List.of();
        }
        return familleDeLaBibliotheque(bibliotheque)
                .map(famille -> supports(famille, bibliotheque))
                .orElseGet(List::of);
    }

    private Optional<String> familleDeLaBibliotheque(File bibliotheque) {
        // If a file is listed under several families, the first one in the map's iteration order
        // is used.
        return pkcs11LibsProperties.getPkcs11Providers().entrySet().stream()
                .filter(famille -> famille.getValue().contains(bibliotheque))
                .map(Map.Entry::getKey)
                .findFirst();
    }

    private List<Pkcs11Support> supports(String famille, File bibliotheque) {
        // A timeout or failure on the library gives zero supports; the log line below is still
        // written, with a count of 0.
        List<Pkcs11Support> supports = sousDelai(bibliotheque,
                () -> lectureNative.lireSlots(bibliotheque).stream()
                        .map(slot -> support(famille, bibliotheque, slot))
                        .toList())
                .orElseGet(List::of);
        log.info("[PKCS11] {} chargee : {} support(s) presente(s)", bibliotheque.getAbsolutePath(), supports.size());
        return supports;
    }

    /**
     * Lance la lecture sur un fil dédié et abandonne tout ce qui ne répond pas à temps.
     * <p>
     * {@code shutdownNow} ne peut pas libérer un fil bloqué dans le pilote : il reste démon.
     *
     * @param bibliotheque bibliothèque retenue, pour l'avertissement seulement
     * @param lecture      ce qu'on cherche à lire avant toute authentification
     * @return la lecture, ou vide si elle a échoué ou nécessité plus de {@link #delaiLectureSecondes}
     */
    private <T> Optional<T> sousDelai(File bibliotheque, Callable<T> lecture) {
        // A new single-thread executor for each read means a thread stuck in an earlier driver
        // call is never reused. Because the thread is a daemon, it does not keep the JVM alive.
        ExecutorService executeur = Executors.newSingleThreadExecutor(traitement -> {
            Thread fil = new Thread(traitement, FIL_LECTURE);
            fil.setDaemon(true);
            return fil;
        });
        try {
            return Optional.ofNullable(
                    executeur.submit(lecture).get(delaiLectureSecondes, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller's thread still sees the interruption.
            Thread.currentThread().interrupt();
            return Optional.empty();
        } catch (Exception e) {
            log.info("[PKCS11] Lecture avant authentification abandonnée sur {} : {}",
                    bibliotheque.getAbsolutePath(), e.getMessage());
            return Optional.empty();
        } finally {
            // Interrupts the read if it is still running but does not wait for it to end.
            executeur.shutdownNow();
        }
    }

    private Pkcs11Support support(String famille, File bibliotheque, Pkcs11SlotPreLogin slot) {
        String nomProvider = PREFIXE_PROVIDER_SUN + IdentiteBibliotheque.depuis(bibliotheque)
                + suffixeSlot(slot.identifiantSlot());
        /*
         * On lit tous les certificats avant de nommer le moindre d'entre eux : deux
         * certificats sous le même libellé ne se distinguent qu'ensemble.
         */
        Map<Pkcs11ObjetCertificat, X509Certificate> lus = new LinkedHashMap<>();
        // An object whose DER value cannot be parsed is left out entirely: it gets no alias and no
        // public certificate.
        slot.certificats().forEach(objet ->
                certificatX509(objet).ifPresent(certificat -> lus.put(objet, certificat)));

        // Null labels are not counted, so a null label is never treated as shared and never gets
        // the issuer and serial suffix.
        Map<String, Long> occurrencesDuLibelle = lus.keySet().stream()
                .map(Pkcs11ObjetCertificat::label)
                .filter(Objects::nonNull)
                .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));

        /*
         * LinkedHashMap pour que l'ordre de lecture de la carte soit conservé.
         */
        Map<String, X509Certificate> certificatsParAlias = new LinkedHashMap<>();
        // Only labels that occur more than once are extended, e.g. two "sig" certificates become
        // "sig/<canonical issuer>/<serial>". If the extended aliases still match, the later put
        // replaces the earlier one.
        lus.forEach((objet, certificat) ->
                certificatsParAlias.put(
                        nomProvider + SEPARATEUR_ALIAS + aliasDuMagasin(objet.label(), certificat,
                                occurrencesDuLibelle.getOrDefault(objet.label(), 0L) > 1),
                        certificat));

        // The public certificate list is built from this map's values, so it always matches the
        // aliases. The map is then wrapped read-only.
        return new Pkcs11Support(famille, nomProvider, slot.descriptionSlot(),
                tokenInfo(slot, certificatsParAlias.values()),
                Collections.unmodifiableMap(certificatsParAlias));
    }

    /**
     * Nomme le certificat dans le magasin de clés PKCS#11.
     * <p>
     * Si {@code libellePartage} est vrai, le libellé est complété par l'émetteur et le numéro de
     * série lus dans le certificat.
     */
    static String aliasDuMagasin(String libelle, X509Certificate certificat, boolean libellePartage) {
        if (!libellePartage) {
            return libelle;
        }
        // CANONICAL form gives the same text for equal issuer names. The BigInteger serial is
        // appended in decimal.
        return libelle + SEPARATEUR_ALIAS_PARTAGE
                + certificat.getIssuerX500Principal().getName(X500Principal.CANONICAL)
                + SEPARATEUR_ALIAS_PARTAGE
                + certificat.getSerialNumber();
    }

    private Pkcs11TokenInfo tokenInfo(Pkcs11SlotPreLogin slot, Iterable<X509Certificate> certificats) {
        // Order follows the map, i.e. the card's read order, which certificatDeSignature() relies
        // on when it picks the first match.
        List<Pkcs11CertificatPublic> certificatsPublics = StreamSupport.stream(certificats.spliterator(), false)
                .map(Pkcs11CertificatPublic::depuis)
                .toList();

        return Pkcs11TokenInfo.builder()
                .label(slot.label())
                .fabricant(slot.fabricant())
                .modele(slot.modele())
                .numeroSerie(slot.numeroSerie())
                .drapeaux(slot.drapeaux())
                .longueurMinimaleCode(slot.longueurMinimaleCode())
                .longueurMaximaleCode(slot.longueurMaximaleCode())
                .certificatsPublics(certificatsPublics)
                .build();
    }

    private Optional<X509Certificate> certificatX509(Pkcs11ObjetCertificat objet) {
        // The bytes are parsed as X.509. A bad encoding, or a result that is not an
        // X509Certificate, gives empty and is logged only at debug level.
        try (InputStream flux = new ByteArrayInputStream(objet.valeurDer())) {
            return Optional.of((X509Certificate) CertificateFactory.getInstance(TYPE_CERTIFICAT)
                    .generateCertificate(flux));
        } catch (CertificateException | IOException | ClassCastException e) {
            log.debug("[PKCS11] Certificat public illisible ({}) : {}", objet.label(), e.getMessage());
            return Optional.empty();
        }
    }

    private static String suffixeSlot(long identifiantSlot) {
        // Slot 5 gives "#5"; an identifier outside 0..Integer.MAX_VALUE, e.g. -1, gives no suffix
        // at all.
        return estAdressableParSunPkcs11(identifiantSlot) ? SEPARATEUR_SLOT + identifiantSlot : "";
    }

    /**
     * Le slot sert à construire le nom du provider SunPKCS11, dont l'attribut slot n'accepte qu'un
     * entier. Un identifiant hors de cette plage n'est pas ajouté au nom.
     */
    private static boolean estAdressableParSunPkcs11(long identifiantSlot) {
        return identifiantSlot >= 0 && identifiantSlot <= Integer.MAX_VALUE;
    }
}
