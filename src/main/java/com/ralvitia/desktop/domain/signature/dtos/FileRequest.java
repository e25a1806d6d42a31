/*
 * Has no setters, so fields stay null with the no-args constructor.
 */
package com.ralvitia.desktop.domain.signature.dtos;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
public class FileRequest {
    @Getter
    private String name;

    @Getter
    private String path;


    @Getter
    private String format;

}
