package com.ralvitia.desktop.domain.dialog.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DialogResponseDTO {

    private boolean isDenied;
    private boolean isDismissed;
    private String value;
    private DismissReasonEnum dismiss;

    public static enum DismissReasonEnum {
        @JsonProperty("cancel") CANCEL,
        @JsonProperty("backdrop") BACKDROP,
        @JsonProperty("close") CLOSE,
        @JsonProperty("esc") ESC,
        @JsonProperty("timer") TIMER
    }
}
