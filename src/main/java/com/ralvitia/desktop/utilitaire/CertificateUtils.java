/*
 * Reads the URLs a certificate gives for revocation checking: the CRL distribution point URIs and
 * the OCSP responder locations. Both methods take the same path: fetch the raw extension value,
 * unwrap the outer DER OCTET STRING, parse the inner structure with Bouncy Castle, then collect
 * the matching names. Neither ever throws. A parsing failure is logged, and whatever URLs were
 * gathered before it are returned, possibly none.
 */
package com.ralvitia.desktop.utilitaire;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

@Slf4j
public class CertificateUtils {

    /**
     * Private so the class is never instantiated; it only holds static helpers.
     */
    private CertificateUtils() {

    }

    public static List<String> getCrlDistributionPoints(X509Certificate cert) {
        List<String> urls = new ArrayList<>();
        try {
            // getExtensionValue returns null when the extension is absent. Otherwise it returns
            // the extension wrapped in a DER OCTET STRING rather than the structure itself, hence
            // the two parse steps below.
            byte[] crlBytes = cert.getExtensionValue(Extension.cRLDistributionPoints.getId());

            if (crlBytes != null) {
                ASN1InputStream ais = new ASN1InputStream(crlBytes);
                ASN1Primitive derObj = ais.readObject();
                ais.close();

                // Strips the OCTET STRING wrapper; its octets are the DER-encoded CRL distribution
                // points sequence.
                byte[] innerBytes = ASN1OctetString.getInstance(derObj).getOctets();
                ASN1InputStream innerAis = new ASN1InputStream(innerBytes);
                derObj = innerAis.readObject();
                innerAis.close();

                CRLDistPoint crlDistPoint = CRLDistPoint.getInstance(derObj);
                for (DistributionPoint dp : crlDistPoint.getDistributionPoints()) {
                    // Only a full name carries addresses: each URI of its general names is one
                    DistributionPointName dpName = dp.getDistributionPoint();
                    if (dpName == null || dpName.getType() != DistributionPointName.FULL_NAME) {
                        continue;
                    }
                    for (GeneralName gn : GeneralNames.getInstance(dpName.getName()).getNames()) {
                        if (gn.getTagNo() == GeneralName.uniformResourceIdentifier) {
                            // toString on a URI general name gives the address text as it is
                            // stored in the certificate.
                            urls.add(gn.getName().toString());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Catching Exception keeps a malformed extension from failing the caller; URLs added
            // before the failure are still returned.
            log.error("Error getting crl distribution points", e);
        }
        return urls;
    }

    public static List<String> getOcspUrls(X509Certificate cert) {
        List<String> urls = new ArrayList<>();
        try {
            byte[] aiaBytes = cert.getExtensionValue(Extension.authorityInfoAccess.getId());
            if (aiaBytes != null) {
                ASN1InputStream ais = new ASN1InputStream(aiaBytes);
                ASN1Primitive derObj = ais.readObject();
                ais.close();

                byte[] innerBytes = ASN1OctetString.getInstance(derObj).getOctets();
                ASN1InputStream innerAis = new ASN1InputStream(innerBytes);
                derObj = innerAis.readObject();
                innerAis.close();

                AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(derObj);
                for (AccessDescription ad : aia.getAccessDescriptions()) {
                    // Only OCSP entries are kept; CA issuer entries in the same extension are
                    // skipped.
                    if (ad.getAccessMethod().equals(AccessDescription.id_ad_ocsp)) {
                        GeneralName gn = ad.getAccessLocation();
                        urls.add(gn.getName().toString());
                    }
                }
            }
        } catch (Exception e) {
            log.error("Error getting ocsp urls", e);
        }
        return urls;
    }

}
