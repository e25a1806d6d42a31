package com.ralvitia.desktop.domain.tele_pli_par_pli.dtos.reponse_annonce;

import jakarta.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * in the reponse_annonce package.
 * <p>An ObjectFactory allows you to programmatically
 * construct new instances of the Java representation
 * for XML content. The Java representation of XML
 * content can consist of schema derived interfaces
 * and classes representing the binding of schema
 * type definitions, element declarations and model
 * groups.  Factory methods for each of these are
 * provided in this class.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for the reponse_annonce package.
     */
    public ObjectFactory() {
    }

    /**
     * The type reponseAnnonceType
     *
     * @return the {@link ReponseAnnonceType }
     */
    public ReponseAnnonceType createReponseAnnonceType() {
        // JAXB reads this @XmlRegistry class when a context is built for the package; each method
        // returns a new instance with no fields set.
        return new ReponseAnnonceType();
    }

    /**
     * The type reponseAnnonceTypeEnveloppes
     *
     * @return the {@link ReponseAnnonceType.Enveloppes }
     */
    public ReponseAnnonceType.Enveloppes createReponseAnnonceTypeEnveloppes() {
        return new ReponseAnnonceType.Enveloppes();
    }

    /**
     * The type reponseAnnonceTypeEnveloppesEnveloppe
     *
     * @return the {@link ReponseAnnonceType.Enveloppes.Enveloppe }
     */
    public ReponseAnnonceType.Enveloppes.Enveloppe createReponseAnnonceTypeEnveloppesEnveloppe() {
        return new ReponseAnnonceType.Enveloppes.Enveloppe();
    }

    /**
     * The type reponseAnnonceTypeEnveloppesEnveloppeFichier
     *
     * @return the {@link ReponseAnnonceType.Enveloppes.Enveloppe.Fichier }
     */
    public ReponseAnnonceType.Enveloppes.Enveloppe.Fichier createReponseAnnonceTypeEnveloppesEnveloppeFichier() {
        return new ReponseAnnonceType.Enveloppes.Enveloppe.Fichier();
    }

    /**
     * The type reponseAnnonceTypeEnveloppesEnveloppeFichierBlocsChiffrement
     *
     * @return the {@link ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement }
     */
    public ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement createReponseAnnonceTypeEnveloppesEnveloppeFichierBlocsChiffrement() {
        return new ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement();
    }

    /**
     * The type reponseAnnonceTypeEnveloppesEnveloppeFichierBlocsChiffrementBlocChiffrement
     *
     * @return the {@link ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement.BlocChiffrement }
     */
    public ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement.BlocChiffrement createReponseAnnonceTypeEnveloppesEnveloppeFichierBlocsChiffrementBlocChiffrement() {
        return new ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement.BlocChiffrement();
    }

    /**
     * The type reponseAnnonceTypeEnveloppesEnveloppeKeysIvsChiffre
     *
     * @return the {@link ReponseAnnonceType.Enveloppes.Enveloppe.KeysIvsChiffre }
     */
    public ReponseAnnonceType.Enveloppes.Enveloppe.KeysIvsChiffre createReponseAnnonceTypeEnveloppesEnveloppeFichierBlocsChiffrementBlocChiffrementKeysIvsChiffre() {
        // Despite the method name, this builds Enveloppe.KeysIvsChiffre, a type nested directly
        // under Enveloppe, not under BlocChiffrement.
        return new ReponseAnnonceType.Enveloppes.Enveloppe.KeysIvsChiffre();
    }

    /**
     * The type reponseAnnonceTypeAnnonce
     *
     * @return the {@link ReponseAnnonceType.Annonce }
     */
    public ReponseAnnonceType.Annonce createReponseAnnonceTypeAnnonce() {
        return new ReponseAnnonceType.Annonce();
    }

    /**
     * The type reponseAnnonceTypeAnnonceTypesEnveloppe
     *
     * @return the {@link ReponseAnnonceType.Annonce.TypesEnveloppe }
     */
    public ReponseAnnonceType.Annonce.TypesEnveloppe createReponseAnnonceTypeAnnonceTypesEnveloppe() {
        return new ReponseAnnonceType.Annonce.TypesEnveloppe();
    }

    /**
     * The type reponseAnnonce
     *
     * @return the {@link ReponseAnnonce }
     */
    public ReponseAnnonce createReponseAnnonce() {
        // ReponseAnnonce is the XML root element; it extends ReponseAnnonceType and adds
        // statutPhase, so a whole document unmarshals into this type.
        return new ReponseAnnonce();
    }

    /**
     * The type reponseAnnonceTypeOperateurEconomique
     *
     * @return the {@link ReponseAnnonceType.OperateurEconomique }
     */
    public ReponseAnnonceType.OperateurEconomique createReponseAnnonceTypeOperateurEconomique() {
        return new ReponseAnnonceType.OperateurEconomique();
    }

    /**
     * The type reponseAnnonceTypeEnveloppesEnveloppeFichierBlocsChiffrementBlocChiffrementKeyIvDechiffre
     *
     * @return the {@link ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement.BlocChiffrement.KeyIvDechiffre }
     */
    public ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement.BlocChiffrement.KeyIvDechiffre createReponseAnnonceTypeEnveloppesEnveloppeFichierBlocsChiffrementBlocChiffrementKeyIvDechiffre() {
        // KeyIvDechiffre is nested under BlocChiffrement, while KeysIvsChiffre sits one level up
        // under Enveloppe.
        return new ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement.BlocChiffrement.KeyIvDechiffre();
    }

    /**
     * The type reponseAnnonceTypeEnveloppesEnveloppeKeysIvsChiffreKeysIv
     *
     * @return the {@link ReponseAnnonceType.Enveloppes.Enveloppe.KeysIvsChiffre.KeysIv }
     */
    public ReponseAnnonceType.Enveloppes.Enveloppe.KeysIvsChiffre.KeysIv createReponseAnnonceTypeEnveloppesEnveloppeFichierBlocsChiffrementBlocChiffrementKeysIvsChiffreKeysIv() {
        // As with KeysIvsChiffre, the method name mentions BlocChiffrement but the type built is
        // nested under Enveloppe.KeysIvsChiffre.
        return new ReponseAnnonceType.Enveloppes.Enveloppe.KeysIvsChiffre.KeysIv();
    }

    /**
     * The type reponseAnnonceTypeAnnonceTypesEnveloppeTypeEnveloppe
     *
     * @return the {@link ReponseAnnonceType.Annonce.TypesEnveloppe.TypeEnveloppe }
     */
    public ReponseAnnonceType.Annonce.TypesEnveloppe.TypeEnveloppe createReponseAnnonceTypeAnnonceTypesEnveloppeTypeEnveloppe() {
        return new ReponseAnnonceType.Annonce.TypesEnveloppe.TypeEnveloppe();
    }

}
