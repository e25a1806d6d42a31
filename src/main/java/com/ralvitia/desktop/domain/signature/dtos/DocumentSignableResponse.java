/*
 * Tells whether a document can be signed: signable() leaves motif null, while refuse sets signable
 * to false and records why.
 */
package com.ralvitia.desktop.domain.signature.dtos;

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
public class DocumentSignableResponse {
    private boolean signable;
    /**
     * Null whenever signable is true, and also after the no-args constructor.
     */
    private MotifNonSignable motif;

    public static DocumentSignableResponse signable() {
        return DocumentSignableResponse.builder().signable(true).build();
    }

    public static DocumentSignableResponse refuse(MotifNonSignable motif) {
        return DocumentSignableResponse.builder().signable(false).motif(motif).build();
    }
}
