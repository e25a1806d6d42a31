/*
 * Widens the ByteRange placeholder of each signature being added, just before the incremental
 * save. Signatures that were already saved are left as they are. It keeps only signature
 * dictionaries that are flagged for update and whose ByteRange equals the placeholder, then
 * replaces that array in place. An empty list changes nothing.
 */
package com.ralvitia.desktop.domain.signature;

import eu.europa.esig.dss.pdf.PDFServiceMode;
import eu.europa.esig.dss.pdf.pdfbox.PdfBoxSignatureService;
import eu.europa.esig.dss.pdf.pdfbox.visible.PdfBoxSignatureDrawerFactory;

import java.io.OutputStream;
import java.util.Arrays;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

/**
 * Service de signature PDF qui, avant la sauvegarde incrémentale, élargit la plage d'octets (ByteRange)
 * réservée par PDFBox pour les signatures à écrire, afin que les bornes des grands fichiers y tiennent.
 */
class ServiceSignaturePdfGrandsFichiers extends PdfBoxSignatureService {
    /**
     * Compared with Arrays.equals, so a range that differs in any single entry is never widened.
     */
    private static final int[] PLAGE_RESERVEE_PAR_PDFBOX = {0, 1000000000, 1000000000, 1000000000};
    /**
     * Exceeds Integer.MAX_VALUE, hence long; each of the three non-zero ByteRange entries receives
     * this value.
     */
    static final long BORNE_RESERVEE_ELARGIE = 9999999999L;

    ServiceSignaturePdfGrandsFichiers(PDFServiceMode mode, PdfBoxSignatureDrawerFactory fabriqueDeRepresentation) {
        super(mode, fabriqueDeRepresentation);
    }

    @Override
    public void saveDocumentIncrementally(PDDocument document, OutputStream sortie) {
        // Must come before the superclass save, since the ByteRange placeholder is written out
        // during that save.
        elargirLesPlagesReservees(document);
        super.saveDocumentIncrementally(document, sortie);
    }

    static void elargirLesPlagesReservees(PDDocument document) {
        document.getSignatureDictionaries().stream()
                .filter(signature -> signature.getCOSObject().isNeedToBeUpdated())
                .filter(signature -> Arrays.equals(signature.getByteRange(), PLAGE_RESERVEE_PAR_PDFBOX))
                .forEach(ServiceSignaturePdfGrandsFichiers::elargirLaPlageReservee);
    }

    private static void elargirLaPlageReservee(PDSignature signature) {
        var plage = new COSArray();
        plage.add(COSInteger.ZERO);
        // Starts at 1 because the first entry stays zero; four placeholder entries yield [0,
        // 9999999999, 9999999999, 9999999999].
        for (int borne = 1; borne < PLAGE_RESERVEE_PAR_PDFBOX.length; borne++) {
            plage.add(COSInteger.get(BORNE_RESERVEE_ELARGIE));
        }
        signature.getCOSObject().setItem(COSName.BYTERANGE, plage);
    }

}
