/*
 * Mutable request bundling what one signing call needs: certificate, files, page and placement
 * boxes, user, signature type, and a server URL that getTspUrl turns into an endpoint.
 */
package com.ralvitia.desktop.domain.signature.dtos;

import com.ralvitia.desktop.domain.certificat.CertificateItem;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class SignRequest {
    private CertificateItem certificateItem;
    private FileRequest filesToSign;
    private String plateforme;
    private String imageSignature;
    private Long dateCachet;
    private Integer page;
    private Boolean signerDernierePage;
    private Position position;
    private Position canevasPosition;
    private User user;
    private TypeSignatureEnum typeSignature;
    private String urlPubliqueServeurCrypto;
    private Integer signRequestId;
    private String code;

    /**
     * A null URL gives null; a URL ending in signature or signature/ is returned unchanged,
     * otherwise /signature/ is appended, so a base of srv/api yields srv/api/signature/.
     */
    public String getTspUrl() {
        if (urlPubliqueServeurCrypto == null) return null;
        if (urlPubliqueServeurCrypto.endsWith("signature") || urlPubliqueServeurCrypto.endsWith("signature/"))
            return urlPubliqueServeurCrypto;
        return urlPubliqueServeurCrypto + "/signature/";
    }

}
