/*
 * Mutable, serializable holder of six float sizes or offsets and a page number; toBuilder copies
 * an instance so a modified variant can be built.
 */
package com.ralvitia.desktop.domain.signature.dtos;

import java.io.Serializable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder(toBuilder = true)
public class DocumentToSign implements Serializable {

    private static final long serialVersionUID = -3827187096564405102L;

    private float widthPerc;

    private float heightPerc;

    private float heightRectangle;

    private float widthtRectangle;

    private float startVerticalPerc;

    private float startHorizonatalPerc;

    /**
     * Boxed, so it stays null when never set.
     */
    private Integer signaturePage;

}
