/*
 * Groups a scan's results: supports found, libraries loaded or left for another architecture, and
 * the JVM's architecture.
 */
package com.ralvitia.desktop.domain.keystore.pkcs11;

import java.io.File;
import java.util.List;
import java.util.Set;

public record Pkcs11Inventaire(
    List<Pkcs11Support> supports,
    List<File> bibliothequesChargees,
    List<File> bibliothequesAutreArchitecture,
    Set<ArchitectureNative> architecturesEcartees,
    ArchitectureNative architectureMachineVirtuelle) {}
