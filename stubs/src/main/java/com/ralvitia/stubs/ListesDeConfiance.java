/*
 * Stand-in des listes de confiance européennes : une liste des listes (LOTL) qui pointe vers la liste de
 * confiance française, et cette liste, qui nomme l'autorité de la PKI de test comme service accordé.
 * Elles sont bâties avec les classes JAXB de DSS et validées par leur schéma à chaque appel.
 */
package com.ralvitia.stubs;

import eu.europa.esig.trustedlist.TrustedListFacade;
import eu.europa.esig.trustedlist.jaxb.tsl.AdditionalInformationType;
import eu.europa.esig.trustedlist.jaxb.tsl.AddressType;
import eu.europa.esig.trustedlist.jaxb.tsl.AnyType;
import eu.europa.esig.trustedlist.jaxb.tsl.DigitalIdentityListType;
import eu.europa.esig.trustedlist.jaxb.tsl.DigitalIdentityType;
import eu.europa.esig.trustedlist.jaxb.tsl.ElectronicAddressType;
import eu.europa.esig.trustedlist.jaxb.tsl.InternationalNamesType;
import eu.europa.esig.trustedlist.jaxb.tsl.MultiLangNormStringType;
import eu.europa.esig.trustedlist.jaxb.tsl.NextUpdateType;
import eu.europa.esig.trustedlist.jaxb.tsl.NonEmptyMultiLangURIListType;
import eu.europa.esig.trustedlist.jaxb.tsl.NonEmptyMultiLangURIType;
import eu.europa.esig.trustedlist.jaxb.tsl.ObjectFactory;
import eu.europa.esig.trustedlist.jaxb.tsl.OtherTSLPointerType;
import eu.europa.esig.trustedlist.jaxb.tsl.OtherTSLPointersType;
import eu.europa.esig.trustedlist.jaxb.tsl.PostalAddressListType;
import eu.europa.esig.trustedlist.jaxb.tsl.PostalAddressType;
import eu.europa.esig.trustedlist.jaxb.tsl.ServiceDigitalIdentityListType;
import eu.europa.esig.trustedlist.jaxb.tsl.TSLSchemeInformationType;
import eu.europa.esig.trustedlist.jaxb.tsl.TSPInformationType;
import eu.europa.esig.trustedlist.jaxb.tsl.TSPServiceInformationType;
import eu.europa.esig.trustedlist.jaxb.tsl.TSPServiceType;
import eu.europa.esig.trustedlist.jaxb.tsl.TSPServicesListType;
import eu.europa.esig.trustedlist.jaxb.tsl.TSPType;
import eu.europa.esig.trustedlist.jaxb.tsl.TrustServiceProviderListType;
import eu.europa.esig.trustedlist.jaxb.tsl.TrustStatusListType;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ListesDeConfiance {

    private static final String TSL_TAG = "http://uri.etsi.org/19612/TSLTag";
    private static final String TYPE_LOTL = "http://uri.etsi.org/TrstSvc/TrustedList/TSLType/EUlistofthelists";
    private static final String TYPE_TL = "http://uri.etsi.org/TrstSvc/TrustedList/TSLType/EUgeneric";
    private static final String REGLES_UE = "http://uri.etsi.org/TrstSvc/TrustedList/schemerules/EUcommon";
    private static final String APPROCHE = "http://uri.etsi.org/TrstSvc/TrustedList/StatusDetn/EUappropriate";
    private static final String TYPE_AC_QUALIFIEE = "http://uri.etsi.org/TrstSvc/Svctype/CA/QC";
    private static final String STATUT_ACCORDE = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/granted";
    private static final String TYPE_MIME_TSL = "application/vnd.etsi.tsl+xml";

    private final ObjectFactory fabrique = new ObjectFactory();
    private final Pki pki;
    private final String url;
    private final String urlJournalOfficiel;

    public ListesDeConfiance(Pki pki, @Value("${stubs.url}") String url,
                             @Value("${stubs.oj-url:https://eur-lex.europa.eu/legal-content/EN/TXT/?uri=uriserv:OJ.C_.2019.276.01.0001.01.ENG}") String urlJournalOfficiel) {
        this.pki = pki;
        this.url = url;
        this.urlJournalOfficiel = urlJournalOfficiel;
    }

    @GetMapping("/tsl/eu-lotl.xml")
    public ResponseEntity<String> listeDesListes() throws Exception {
        TSLSchemeInformationType schema = schema(TYPE_LOTL, "EU", urlJournalOfficiel);
        OtherTSLPointerType pointeur = new OtherTSLPointerType();
        pointeur.setTSLLocation(url + "/tsl/FR.xml");
        ServiceDigitalIdentityListType identites = new ServiceDigitalIdentityListType();
        identites.getServiceDigitalIdentity().add(identite(pki.autorite));
        pointeur.setServiceDigitalIdentities(identites);
        AdditionalInformationType informations = new AdditionalInformationType();
        informations.getTextualInformationOrOtherInformation().add(autre(fabrique.createTSLType(TYPE_TL)));
        informations.getTextualInformationOrOtherInformation().add(autre(fabrique.createSchemeTerritory("FR")));
        informations.getTextualInformationOrOtherInformation().add(autre(new eu.europa.esig.trustedlist.jaxb.tslx.ObjectFactory().createMimeType(TYPE_MIME_TSL)));
        pointeur.setAdditionalInformation(informations);
        // Only one pointer is given, to the French list served here, unlike the published EU list
        // of lists, which points to the list of every member state.
        OtherTSLPointersType pointeurs = new OtherTSLPointersType();
        pointeurs.getOtherTSLPointer().add(pointeur);
        schema.setPointersToOtherTSL(pointeurs);
        return xml(liste(schema, null));
    }

    @GetMapping("/tsl/FR.xml")
    public ResponseEntity<String> listeFrancaise() throws Exception {
        TSPServiceInformationType information = new TSPServiceInformationType();
        information.setServiceTypeIdentifier(TYPE_AC_QUALIFIEE);
        information.setServiceName(noms(pki.autorite.getSubjectX500Principal().getName()));
        information.setServiceDigitalIdentity(identite(pki.autorite));
        information.setServiceStatus(STATUT_ACCORDE);
        information.setStatusStartingTime(date(pki.autorite.getNotBefore().getTime()));
        TSPServiceType service = new TSPServiceType();
        service.setServiceInformation(information);
        TSPServicesListType services = new TSPServicesListType();
        services.getTSPService().add(service);
        TSPInformationType prestataire = new TSPInformationType();
        prestataire.setTSPName(noms("Ralvitia Test"));
        prestataire.setTSPAddress(adresse());
        prestataire.setTSPInformationURI(uris(url));
        TSPType tsp = new TSPType();
        tsp.setTSPInformation(prestataire);
        tsp.setTSPServices(services);
        TrustServiceProviderListType prestataires = new TrustServiceProviderListType();
        prestataires.getTrustServiceProvider().add(tsp);
        return xml(liste(schema(TYPE_TL, "FR", url), prestataires));
    }

    /**
     * The list is marshalled with no XML signature, unlike published EU trusted lists, which their
     * scheme operator signs.
     */
    private TrustStatusListType liste(TSLSchemeInformationType schema, TrustServiceProviderListType prestataires) {
        TrustStatusListType liste = new TrustStatusListType();
        liste.setTSLTag(TSL_TAG);
        liste.setId("TSL-" + schema.getSchemeTerritory());
        liste.setSchemeInformation(schema);
        liste.setTrustServiceProviderList(prestataires);
        return liste;
    }

    private TSLSchemeInformationType schema(String type, String territoire, String uriInformation) throws Exception {
        TSLSchemeInformationType schema = new TSLSchemeInformationType();
        schema.setTSLVersionIdentifier(BigInteger.valueOf(5));
        schema.setTSLSequenceNumber(BigInteger.valueOf(pki.autorite.getSerialNumber().longValue() % 100_000));
        schema.setTSLType(type);
        schema.setSchemeOperatorName(noms("Opérateur des listes de test " + territoire));
        schema.setSchemeOperatorAddress(adresse());
        schema.setSchemeName(noms(territoire + ": liste de confiance de test"));
        schema.setSchemeInformationURI(uris(uriInformation));
        schema.setStatusDeterminationApproach(APPROCHE);
        schema.setSchemeTypeCommunityRules(uris(REGLES_UE));
        schema.setSchemeTerritory(territoire);
        schema.setHistoricalInformationPeriod(BigInteger.valueOf(65535));
        long maintenant = System.currentTimeMillis();
        schema.setListIssueDateTime(date(maintenant));
        NextUpdateType prochaine = new NextUpdateType();
        prochaine.setDateTime(date(maintenant + 180L * 86_400_000L));
        schema.setNextUpdate(prochaine);
        return schema;
    }

    private static ResponseEntity<String> xml(TrustStatusListType liste) throws Exception {
        return ResponseEntity.ok().contentType(MediaType.APPLICATION_XML).body(TrustedListFacade.newFacade().marshall(liste));
    }

    private static AnyType autre(Object contenu) {
        AnyType autre = new AnyType();
        autre.getContent().add(contenu);
        return autre;
    }

    private static DigitalIdentityListType identite(X509Certificate certificat) throws Exception {
        DigitalIdentityType identite = new DigitalIdentityType();
        identite.setX509Certificate(certificat.getEncoded());
        DigitalIdentityListType identites = new DigitalIdentityListType();
        identites.getDigitalId().add(identite);
        return identites;
    }

    private static InternationalNamesType noms(String nom) {
        MultiLangNormStringType texte = new MultiLangNormStringType();
        texte.setLang("fr");
        texte.setValue(nom);
        InternationalNamesType noms = new InternationalNamesType();
        noms.getName().add(texte);
        return noms;
    }

    private static NonEmptyMultiLangURIListType uris(String uri) {
        NonEmptyMultiLangURIType valeur = new NonEmptyMultiLangURIType();
        valeur.setLang("fr");
        valeur.setValue(uri);
        NonEmptyMultiLangURIListType uris = new NonEmptyMultiLangURIListType();
        uris.getURI().add(valeur);
        return uris;
    }

    private AddressType adresse() {
        PostalAddressType postale = new PostalAddressType();
        postale.setLang("fr");
        postale.setStreetAddress("1 rue de l'Essai");
        postale.setLocality("Paris");
        postale.setPostalCode("75001");
        postale.setCountryName("FR");
        PostalAddressListType postales = new PostalAddressListType();
        postales.getPostalAddress().add(postale);
        ElectronicAddressType electronique = new ElectronicAddressType();
        electronique.getURI().add(uris(url).getURI().get(0));
        AddressType adresse = new AddressType();
        adresse.setPostalAddresses(postales);
        adresse.setElectronicAddress(electronique);
        return adresse;
    }

    private static XMLGregorianCalendar date(long millis) throws Exception {
        GregorianCalendar calendrier = new GregorianCalendar();
        calendrier.setTimeInMillis(millis);
        return DatatypeFactory.newInstance().newXMLGregorianCalendar(calendrier);
    }
}
