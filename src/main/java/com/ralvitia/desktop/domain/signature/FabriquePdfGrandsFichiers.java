/*
 * Makes every PDF signature and timestamp service that the PDFBox native factory hands out a
 * ServiceSignaturePdfGrandsFichiers in the matching mode. Each instance gets the drawer factory
 * from getSignatureDrawerFactory and is passed through the inherited configure step before it is
 * returned.
 */
package com.ralvitia.desktop.domain.signature;

import eu.europa.esig.dss.pdf.PDFServiceMode;
import eu.europa.esig.dss.pdf.PDFSignatureService;
import eu.europa.esig.dss.pdf.pdfbox.PdfBoxNativeObjectFactory;
import eu.europa.esig.dss.pdf.pdfbox.visible.PdfBoxSignatureDrawerFactory;
import eu.europa.esig.dss.pdf.pdfbox.visible.nativedrawer.PdfBoxNativeSignatureDrawerFactory;

/**
 * Fabrique PDFBox dont les services de signature et d'horodatage passent par
 * {@link ServiceSignaturePdfGrandsFichiers}.
 */
public class FabriquePdfGrandsFichiers extends PdfBoxNativeObjectFactory {

    @Override
    public PDFSignatureService newPAdESSignatureService() {
        return serviceGrandsFichiers(PDFServiceMode.SIGNATURE);
    }

    @Override
    public PDFSignatureService newContentTimestampService() {
        return serviceGrandsFichiers(PDFServiceMode.CONTENT_TIMESTAMP);
    }

    @Override
    public PDFSignatureService newSignatureTimestampService() {
        return serviceGrandsFichiers(PDFServiceMode.SIGNATURE_TIMESTAMP);
    }

    @Override
    public PDFSignatureService newArchiveTimestampService() {
        return serviceGrandsFichiers(PDFServiceMode.ARCHIVE_TIMESTAMP);
    }

    /**
     * Builds a new service for each call, in the given mode, so no service is shared between
     * operations.
     */
    private PDFSignatureService serviceGrandsFichiers(PDFServiceMode mode) {
        ServiceSignaturePdfGrandsFichiers service = new ServiceSignaturePdfGrandsFichiers(mode, getSignatureDrawerFactory());
        return configure(service);
    }

    /**
     * Représentation visible dessinée comme par la fabrique native dont celle-ci hérite.
     */
    protected PdfBoxSignatureDrawerFactory getSignatureDrawerFactory() {
        return new PdfBoxNativeSignatureDrawerFactory();
    }
}
