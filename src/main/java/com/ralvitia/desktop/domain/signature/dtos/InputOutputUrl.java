/*
 * Mutable holder of a file name with input and output URL strings, built through the builder or
 * constructors.
 */
package com.ralvitia.desktop.domain.signature.dtos;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class InputOutputUrl {

    private String fileName;
    private String inputUrl;
    private String outputUrl ;
}
