package com.ralvitia.desktop.domain.signature.dtos;

/**
 * Issue explicite d'un service optionnel de signature : obtenu, demandé mais non obtenu, ou jamais demandé.
 */
public enum EtatServiceDeConfiance {
    OBTENU,
    NON_OBTENU,
    /**
     * Differs from NON_OBTENU: nothing was requested, so nothing failed.
     */
    NON_DEMANDE
}
