/*
 * Builds, as XML strings, the two trusted lists a validator needs in the tests. The first is a
 * list of lists whose single pointer leads to the French list's URL. The second is a French list
 * with one qualified CA service in granted status for the test authority. Both share one
 * scheme-information skeleton filled with territory, list type, pointers and providers, and signee
 * then wraps either one in an enveloped XAdES signature through the DSS library. The certificate
 * placed in the pointer of the list of lists is the authority, so the French list's signing
 * certificate has to be that same certificate for the pointer to accept it.
 */
package com.ralvitia.desktop;

import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.spi.DSSUtils;
import eu.europa.esig.dss.spi.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.xades.XAdESSignatureParameters;
import eu.europa.esig.dss.xades.signature.XAdESService;
import eu.europa.esig.dss.xades.tsl.TrustedListV5SignatureParametersBuilder;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;

/**
 * Liste des listes de confiance et liste française des tests : l'autorité de test y est un service accordé.
 */
public final class ListesDeConfianceDeTest {

    /**
     * Used both as the scheme operator's address and as the service provider's address.
     */
    private static final String ADRESSE = "<PostalAddresses><PostalAddress xml:lang=\"fr\"><StreetAddress>1 rue A</StreetAddress>"
            + "<Locality>Paris</Locality><PostalCode>75001</PostalCode><CountryName>FR</CountryName></PostalAddress></PostalAddresses>"
            + "<ElectronicAddress><URI xml:lang=\"fr\">http://localhost/</URI></ElectronicAddress>";

    private ListesDeConfianceDeTest() {
    }

    public static String lotl(String urlListeFrancaise, X509Certificate autorite) throws Exception {
        // The list of lists carries no providers, only the pointer with its territory, list type
        // and MIME type.
        return liste("EU", "EUlistofthelists", "<PointersToOtherTSL><OtherTSLPointer><ServiceDigitalIdentities><ServiceDigitalIdentity>"
                + identite(autorite) + "</ServiceDigitalIdentity></ServiceDigitalIdentities><TSLLocation>" + urlListeFrancaise
                + "</TSLLocation><AdditionalInformation>"
                + "<OtherInformation><TSLType>http://uri.etsi.org/TrstSvc/TrustedList/TSLType/EUgeneric</TSLType></OtherInformation>"
                + "<OtherInformation><SchemeTerritory>FR</SchemeTerritory></OtherInformation>"
                + "<OtherInformation><ns4:MimeType>application/vnd.etsi.tsl+xml</ns4:MimeType></OtherInformation>"
                + "</AdditionalInformation></OtherTSLPointer></PointersToOtherTSL>", "");
    }

    public static String listeFrancaise(X509Certificate autorite) throws Exception {
        // The status starting time is the authority's notBefore cut to whole seconds, so an
        // instant with 250 ms prints without a fraction; the French list carries no pointers.
        return liste("FR", "EUgeneric", "", "<TrustServiceProviderList><TrustServiceProvider><TSPInformation><TSPName><Name xml:lang=\"fr\">"
                + "Essai</Name></TSPName><TSPAddress>" + ADRESSE + "</TSPAddress><TSPInformationURI><URI xml:lang=\"fr\">http://localhost/"
                + "</URI></TSPInformationURI></TSPInformation><TSPServices><TSPService><ServiceInformation>"
                + "<ServiceTypeIdentifier>http://uri.etsi.org/TrstSvc/Svctype/CA/QC</ServiceTypeIdentifier>"
                + "<ServiceName><Name xml:lang=\"fr\">AC Test</Name></ServiceName><ServiceDigitalIdentity>" + identite(autorite)
                + "</ServiceDigitalIdentity><ServiceStatus>http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/granted</ServiceStatus>"
                + "<StatusStartingTime>" + autorite.getNotBefore().toInstant().truncatedTo(ChronoUnit.SECONDS) + "</StatusStartingTime>"
                + "</ServiceInformation></TSPService></TSPServices></TrustServiceProvider></TrustServiceProviderList>");
    }

    /** La liste signée comme le veut sa norme (XAdES enveloppée), par la clé et le certificat donnés. */
    public static String signee(String liste, KeyPair cle, X509Certificate certificat) throws Exception {
        DSSDocument document = new InMemoryDocument(liste.getBytes(StandardCharsets.UTF_8));
        XAdESSignatureParameters parametres = new TrustedListV5SignatureParametersBuilder(new CertificateToken(certificat), document).build();
        XAdESService service = new XAdESService(new CommonCertificateVerifier());
        // Signing runs in three steps: DSS computes the bytes to be signed, the JCA signs them
        // with the private key under the algorithm the parameters chose, and signDocument embeds
        // that value.
        ToBeSigned aSigner = service.getDataToSign(document, parametres);
        Signature signature = Signature.getInstance(parametres.getSignatureAlgorithm().getJCEId());
        // The private key has to belong to the given certificate, since that certificate goes into
        // the signature and the value is checked against it.
        signature.initSign(cle.getPrivate());
        signature.update(aSigner.getBytes());
        SignatureValue valeur = new SignatureValue(parametres.getSignatureAlgorithm(), signature.sign());
        return new String(DSSUtils.toByteArray(service.signDocument(document, parametres, valeur)), StandardCharsets.UTF_8);
    }

    private static String identite(X509Certificate certificat) throws Exception {
        // The certificate is written as Base64 of its DER encoding.
        return "<DigitalId><X509Certificate>" + Base64.getEncoder().encodeToString(certificat.getEncoded()) + "</X509Certificate></DigitalId>";
    }

    private static String liste(String territoire, String type, String pointeurs, String prestataires) {
        // Seconds precision keeps both the issue time and the next update, set 180 days later,
        // free of fractions in the XML.
        Instant maintenant = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        // Pointers go inside SchemeInformation just before the issue date, while providers follow
        // the closing SchemeInformation tag, so each caller passes an empty string for the part
        // its list lacks.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><TrustServiceStatusList TSLTag=\"http://uri.etsi.org/19612/TSLTag\" Id=\"TSL-"
                + territoire + "\" xmlns=\"http://uri.etsi.org/02231/v2#\" xmlns:ns4=\"http://uri.etsi.org/02231/v2/additionaltypes#\">"
                + "<SchemeInformation><TSLVersionIdentifier>5</TSLVersionIdentifier><TSLSequenceNumber>1</TSLSequenceNumber>"
                + "<TSLType>http://uri.etsi.org/TrstSvc/TrustedList/TSLType/" + type + "</TSLType>"
                + "<SchemeOperatorName><Name xml:lang=\"fr\">Essai " + territoire + "</Name></SchemeOperatorName>"
                + "<SchemeOperatorAddress>" + ADRESSE + "</SchemeOperatorAddress>"
                + "<SchemeName><Name xml:lang=\"fr\">" + territoire + ": essai</Name></SchemeName>"
                + "<SchemeInformationURI><URI xml:lang=\"fr\">http://localhost/</URI></SchemeInformationURI>"
                + "<StatusDeterminationApproach>http://uri.etsi.org/TrstSvc/TrustedList/StatusDetn/EUappropriate</StatusDeterminationApproach>"
                + "<SchemeTypeCommunityRules><URI xml:lang=\"fr\">http://uri.etsi.org/TrstSvc/TrustedList/schemerules/EUcommon</URI>"
                + "</SchemeTypeCommunityRules><SchemeTerritory>" + territoire + "</SchemeTerritory>"
                + "<HistoricalInformationPeriod>65535</HistoricalInformationPeriod>" + pointeurs
                + "<ListIssueDateTime>" + maintenant + "</ListIssueDateTime><NextUpdate><dateTime>"
                + maintenant.plus(180, ChronoUnit.DAYS) + "</dateTime></NextUpdate></SchemeInformation>"
                + prestataires + "</TrustServiceStatusList>";
    }
}
