/*
 * Covers FolderNameUtils inside a JUnit temporary folder: refusing names that leave the folder or
 * point at the folder itself, refusing a missing folder, numbering names already taken and
 * cleaning folder names.
 */
package com.ralvitia.desktop.utilitaire;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FolderNameUtilsTest {

    @TempDir
    Path dossier;

    @Test
    void refuseUnNomQuiSortDuDossierOuLeDossierLuiMeme() {
        assertThatThrownBy(() -> FolderNameUtils.resolveInside(dossier.toFile(), "../voisin.pdf")).isInstanceOf(IOException.class);
        // A name of . resolves to the folder itself, so it is refused just like a name that climbs
        // to the parent.
        assertThatThrownBy(() -> FolderNameUtils.resolveInside(dossier.toFile(), ".")).isInstanceOf(IOException.class);
        assertThatThrownBy(() -> FolderNameUtils.requireExistingDirectory(dossier.resolve("absent").toString())).isInstanceOf(IOException.class);
    }

    @Test
    void numeroteUnNomDejaPrisAvantSonExtension() throws IOException {
        Files.writeString(dossier.resolve("offre.pdf"), "1");
        Files.writeString(dossier.resolve("offre (1).pdf"), "2");
        Files.writeString(dossier.resolve("LISEZMOI"), "3");
        // offre.pdf and offre (1).pdf are taken, so the next free number is 2, placed before .pdf;
        // a name without an extension gets the suffix at its end, and a free name comes back
        // unchanged.
        assertThat(FolderNameUtils.getUniqueFile(dossier.toString(), "offre.pdf")).isEqualTo(new File(dossier.toFile(), "offre (2).pdf"));
        assertThat(FolderNameUtils.getUniqueFile(dossier.toString(), "LISEZMOI").getName()).isEqualTo("LISEZMOI (1)");
        assertThat(FolderNameUtils.getUniqueFile(dossier.toString(), "neuf.pdf").getName()).isEqualTo("neuf.pdf");
    }

    @Test
    void nettoieLesCaracteresQuUnNomDeDossierNePeutPasPorter() {
        assertThat(FolderNameUtils.sanitizeFolderName("A/B\\C:D*E?F\"G<H>I|J\n")).isEqualTo("A_B_C_D_E_F_G_H_I_J_");
        // Trailing dots and spaces are stripped and accented letters are kept, while .. becomes a
        // single underscore.
        assertThat(FolderNameUtils.sanitizeFolderName("Société Dupont. ")).isEqualTo("Société Dupont");
        assertThat(FolderNameUtils.sanitizeFolderName("..")).isEqualTo("_");
    }
}
