/*
 * Serializable, mutable holder of four floats, with Lombok accessors and a builder whose toBuilder
 * yields an editable copy.
 */
package com.ralvitia.desktop.domain.signature.dtos;

import java.io.Serial;
import java.io.Serializable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder(toBuilder = true)
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@NoArgsConstructor
@Setter
@Getter
public class Position implements Serializable {

    @Serial
    private static final long serialVersionUID = -3827187096564405102L;
    private float x;
    private float y;
    private float w;
    private float h;

}
