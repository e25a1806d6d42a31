/*
 * Mutable, builder-backed request holding a certificate, input and output locations, a format, a
 * boolean flag and a server URL; getTspUrl derives the endpoint from that URL.
 */
package com.ralvitia.desktop.domain.signature.dtos;

import com.ralvitia.desktop.domain.certificat.CertificateItem;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SignatureEnLigneRequest {

    private CertificateItem certificateItem;
    private InputOutputUrl url;
    private String serveurSignatureUrl;
    private String format;
    private String plateforme;
    private boolean horodatage;

    /**
     * Same rule as SignRequest: a null URL stays null, a URL ending in signature or signature/ is
     * kept, and anything else gets /signature/ appended.
     */
    public String getTspUrl() {
        if (serveurSignatureUrl == null) return null;
        if (serveurSignatureUrl.endsWith("signature") || serveurSignatureUrl.endsWith("signature/"))
            return serveurSignatureUrl;
        return serveurSignatureUrl + "/signature/";
    }
}
