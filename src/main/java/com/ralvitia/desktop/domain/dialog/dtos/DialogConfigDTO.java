/*
 * Holds the settings of a dialog window and flattens them into single-valued request parameters
 * through toParams.
 */
package com.ralvitia.desktop.domain.dialog.dtos;

import java.util.Collections;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Builder
@Getter
@Setter
public class DialogConfigDTO {

    private String title;
    private String input;
    private String inputLabel;
    private boolean cancelButton;
    private boolean backdrop;

    /**
     * Every key is always present, even when a string field is null, in which case it is a
     * singleton list holding null. The booleans become "true" or "false", and cancelButton is sent
     * as showCancelButton.
     */
    public MultiValueMap<String, String> toParams() {
        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        params.put("title", Collections.singletonList(title));
        params.put("input", Collections.singletonList(input));
        params.put("inputLabel", Collections.singletonList(inputLabel));
        params.put("showCancelButton", Collections.singletonList(Boolean.toString(cancelButton)));
        params.put("backdrop", Collections.singletonList(Boolean.toString(backdrop)));
        return params;
    }
}
