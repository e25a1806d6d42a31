package com.ralvitia.desktop.domain.dialog.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DialogResponseDTO {

    // La fenêtre répond sous les noms des champs ; les accesseurs de Lombok s'appellent denied et dismissed.
    @JsonProperty("isDenied")
    private boolean isDenied;
    @JsonProperty("isDismissed")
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
