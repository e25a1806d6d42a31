/*
 * Works out which CPU architectures a native library file targets by reading its header bytes, and
 * checks that against the running JVM's os.arch. architectures first tries a Mach-O universal
 * header and lists every CPU type it declares; otherwise depuis(File) reads one architecture from
 * a PE, ELF or thin Mach-O header. Any I/O or runtime failure yields INCONNUE instead of throwing.
 * INCONNUE on either side counts as compatible, so a library is rejected only on a definite
 * mismatch.
 */
package com.ralvitia.desktop.domain.keystore.pkcs11;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public enum ArchitectureNative {

    X86_32,

    X86_64,

    AARCH64,

    INCONNUE;

    /**
     * The first 64 bytes are read for every format; this covers the DOS header up to its PE offset
     * field and the ELF and Mach-O fields read here.
     */
    private static final int TAILLE_ENTETE_DOS = 64;

    private static final int TAILLE_CHAMP_MACHINE = 2;

    /**
     * In a DOS header, the little-endian int at 0x3C gives the offset of the 4-byte PE signature,
     * and the machine field comes right after it.
     */
    private static final int SIGNATURE_PE_OFFSET = 0x3C;

    private static final int TAILLE_SIGNATURE_PE = 4;

    private static final int MACHINE_PE_I386 = 0x014c;

    private static final int MACHINE_PE_X64 = 0x8664;

    private static final int CLASSE_ELF_32 = 1;

    private static final int CLASSE_ELF_64 = 2;

    private static final int MACHINE_ELF_I386 = 3;

    private static final int MACHINE_ELF_X86_64 = 62;

    private static final int MACHINE_ELF_AARCH64 = 183;

    private static final int MAGIC_MACH_O_UNIVERSEL = 0xCAFEBABE;

    private static final int MAGIC_MACH_O_UNIVERSEL_64 = 0xCAFEBABF;

    private static final int TAILLE_ENTETE_UNIVERSEL = 8;

    private static final int TAILLE_ENTREE_UNIVERSEL = 20;

    private static final int TAILLE_ENTREE_UNIVERSEL_64 = 32;

    /**
     * Caps the entry count read from a universal header, so a corrupt count cannot drive an
     * unbounded number of reads.
     */
    private static final int NOMBRE_MAXIMAL_ARCHITECTURES = 32;

    private static final int MAGIC_MACH_O_64 = 0xFEEDFACF;

    private static final int MAGIC_MACH_O_32 = 0xFEEDFACE;

    private static final int CPU_MACH_O_X86_64 = 0x01000007;

    private static final int CPU_MACH_O_ARM64 = 0x0100000C;

    private static final int CPU_MACH_O_I386 = 0x00000007;

    /**
     * Unknown on either side is accepted; otherwise the two must be equal, e.g.
     * AARCH64.chargeablePar(X86_64) is false.
     */
    public boolean chargeablePar(ArchitectureNative architectureMachineVirtuelle) {
        return this == INCONNUE
                || architectureMachineVirtuelle == INCONNUE
                || this == architectureMachineVirtuelle;
    }

    public static ArchitectureNative deLaJvm(String osArch) {
        if (osArch == null) {
            return INCONNUE;
        }
        // Matching is case-insensitive: "AMD64" gives X86_64, and an unlisted value such as
        // "ppc64le" gives INCONNUE.
        return switch (osArch.toLowerCase()) {
            case "amd64", "x86_64" -> X86_64;
            case "x86", "i386", "i586", "i686" -> X86_32;
            case "aarch64", "arm64" -> AARCH64;
            default -> INCONNUE;
        };
    }

    public static ArchitectureNative deLaJvm() {
        return deLaJvm(System.getProperty("os.arch"));
    }

    public static boolean compatibleAvecCetteJvm(File bibliotheque) {
        return compatibleAvec(bibliotheque, deLaJvm());
    }

    public static boolean compatibleAvec(
            File bibliotheque, ArchitectureNative architectureMachineVirtuelle) {
        var presentes = architectures(bibliotheque);
        // An unknown JVM, an empty set or any unreadable entry returns true; only a known JVM
        // architecture absent from a fully known set returns false.
        if (architectureMachineVirtuelle == INCONNUE
                || presentes.isEmpty()
                || presentes.contains(INCONNUE)) {
            return true;
        }
        return presentes.contains(architectureMachineVirtuelle);
    }

    public static Set<ArchitectureNative> architectures(File bibliotheque) {
        try (var canal = Files.newByteChannel(bibliotheque.toPath())) {
            var debut = lire(canal, 0, TAILLE_ENTETE_DOS);
            var universelles = architecturesUniverselles(canal, debut);
            // An empty universal result means the file is not a fat Mach-O, or declares no
            // entries, so the single-header reading is used.
            return universelles.isEmpty() ? Set.of(depuis(bibliotheque)) : universelles;
        } catch (IOException | RuntimeException e) {
            return Set.of(INCONNUE);
        }
    }

    private static Set<ArchitectureNative> architecturesUniverselles(
            SeekableByteChannel canal, byte[] debut) throws IOException {
        if (debut.length < TAILLE_ENTETE_UNIVERSEL) {
            return Set.of();
        }
        var entete = ByteBuffer.wrap(debut).order(ByteOrder.BIG_ENDIAN);
        int magic = entete.getInt(0);
        if (magic != MAGIC_MACH_O_UNIVERSEL && magic != MAGIC_MACH_O_UNIVERSEL_64) {
            return Set.of();
        }
        // The CPU type is the first big-endian int of each entry. For example, entry 2 of a 32-bit
        // universal file sits at 8 + 2 × 20 = 48.
        int tailleEntree =
                magic == MAGIC_MACH_O_UNIVERSEL
                        ? TAILLE_ENTREE_UNIVERSEL
                        : TAILLE_ENTREE_UNIVERSEL_64;
        // A negative count leaves the loop unrun and the set empty, which sends architectures to
        // the single-header fallback.
        int nombre = Math.min(entete.getInt(4), NOMBRE_MAXIMAL_ARCHITECTURES);
        Set<ArchitectureNative> presentes = new LinkedHashSet<>();
        for (int rang = 0; rang < nombre; rang++) {
            var typeProcesseur =
                    lire(canal, TAILLE_ENTETE_UNIVERSEL + (long) rang * tailleEntree, 4);
            // A truncated file ends the scan and keeps the types read so far.
            if (typeProcesseur.length < 4) {
                break;
            }
            // The LinkedHashSet drops duplicates and keeps file order. An unrecognised CPU type
            // adds INCONNUE, which compatibleAvec then accepts.
            presentes.add(
                    processeurMachO(
                            ByteBuffer.wrap(typeProcesseur).order(ByteOrder.BIG_ENDIAN).getInt(0)));
        }
        return presentes;
    }

    /**
     * For PE files the header can sit beyond the first 64 bytes, so the machine field is read
     * again from the file at its own offset. Other formats are decoded from the buffer already
     * read.
     */
    public static ArchitectureNative depuis(File bibliotheque) {
        try (var canal = Files.newByteChannel(bibliotheque.toPath())) {
            var enteteDos = lire(canal, 0, TAILLE_ENTETE_DOS);
            if (!estPe(enteteDos)) {
                return depuis(enteteDos);
            }
            // For example, a PE offset of 0x80 means 2 bytes are read at 0x84.
            int offsetMachine =
                    ByteBuffer.wrap(enteteDos)
                                    .order(ByteOrder.LITTLE_ENDIAN)
                                    .getInt(SIGNATURE_PE_OFFSET)
                            + TAILLE_SIGNATURE_PE;
            var champMachine = lire(canal, offsetMachine, TAILLE_CHAMP_MACHINE);
            if (champMachine.length < TAILLE_CHAMP_MACHINE) {
                return INCONNUE;
            }
            // Masking makes the value unsigned; 0x8664 read as a short is negative and would not
            // match MACHINE_PE_X64 without it.
            int machine =
                    ByteBuffer.wrap(champMachine).order(ByteOrder.LITTLE_ENDIAN).getShort(0) & 0xFFFF;
            return machinePe(machine);
        } catch (IOException | RuntimeException e) {
            return INCONNUE;
        }
    }

    /**
     * The read loops until the buffer is full or a read returns 0 or -1. Only the bytes actually
     * read are returned, so callers must check the length. A negative position, such as one from a
     * corrupt PE offset, gives an empty array.
     */
    private static byte[] lire(SeekableByteChannel canal, long position, int longueur)
            throws IOException {
        if (position < 0) {
            return new byte[0];
        }
        var tampon = ByteBuffer.allocate(longueur);
        canal.position(position);
        for (int octetsLus = canal.read(tampon); tampon.hasRemaining() && octetsLus > 0; ) {
            octetsLus = canal.read(tampon);
        }
        return Arrays.copyOf(tampon.array(), tampon.position());
    }

    private static boolean estPe(byte[] entete) {
        return entete.length >= TAILLE_CHAMP_MACHINE && entete[0] == 'M' && entete[1] == 'Z';
    }

    /**
     * Needs at least 8 bytes, enough for a Mach-O magic and CPU type. Anything that is neither PE
     * nor ELF is tried as a thin Mach-O and falls to INCONNUE if the magic does not match.
     */
    static ArchitectureNative depuis(byte[] entete) {
        if (entete == null || entete.length < 8) {
            return INCONNUE;
        }
        var tampon = ByteBuffer.wrap(entete).order(ByteOrder.LITTLE_ENDIAN);
        if (estPe(entete)) {
            return depuisPe(tampon);
        }
        if (entete[0] == 0x7F && entete[1] == 'E' && entete[2] == 'L' && entete[3] == 'F') {
            return depuisElf(tampon, entete);
        }
        return depuisMachO(tampon);
    }

    /**
     * Works only when the PE signature lies inside the given bytes; the bounds check also rejects
     * a negative or overflowing offset.
     */
    private static ArchitectureNative depuisPe(ByteBuffer tampon) {
        if (tampon.capacity() < TAILLE_ENTETE_DOS) {
            return INCONNUE;
        }
        int offsetSignature = tampon.getInt(SIGNATURE_PE_OFFSET);
        int offsetMachine = offsetSignature + TAILLE_SIGNATURE_PE;
        if (offsetMachine < 0 || offsetMachine + TAILLE_CHAMP_MACHINE > tampon.capacity()) {
            return INCONNUE;
        }
        return machinePe(tampon.getShort(offsetMachine) & 0xFFFF);
    }

    private static ArchitectureNative machinePe(int machine) {
        return switch (machine) {
            case MACHINE_PE_I386 -> X86_32;
            case MACHINE_PE_X64 -> X86_64;
            default -> INCONNUE;
        };
    }

    /**
     * Reads the machine field at offset 18 and the class byte at offset 4. Both x86 types require
     * a matching 32- or 64-bit class, while AARCH64 is accepted whatever the class.
     */
    private static ArchitectureNative depuisElf(ByteBuffer tampon, byte[] entete) {
        if (entete.length < 20) {
            return INCONNUE;
        }
        int machine = tampon.getShort(18) & 0xFFFF;
        int classe = entete[4];
        return switch (machine) {
            case MACHINE_ELF_I386 -> classe == CLASSE_ELF_32 ? X86_32 : INCONNUE;
            case MACHINE_ELF_X86_64 -> classe == CLASSE_ELF_64 ? X86_64 : INCONNUE;
            case MACHINE_ELF_AARCH64 -> AARCH64;
            default -> INCONNUE;
        };
    }

    /**
     * The buffer is little-endian here, so only thin Mach-O headers stored in little-endian order
     * match these magics; others give INCONNUE.
     */
    private static ArchitectureNative depuisMachO(ByteBuffer tampon) {
        int magic = tampon.getInt(0);
        if (magic != MAGIC_MACH_O_64 && magic != MAGIC_MACH_O_32) {
            return INCONNUE;
        }
        return processeurMachO(tampon.getInt(4));
    }

    /**
     * Used for both thin headers and universal entries.
     */
    private static ArchitectureNative processeurMachO(int typeProcesseur) {
        return switch (typeProcesseur) {
            case CPU_MACH_O_I386 -> X86_32;
            case CPU_MACH_O_X86_64 -> X86_64;
            case CPU_MACH_O_ARM64 -> AARCH64;
            default -> INCONNUE;
        };
    }
}
