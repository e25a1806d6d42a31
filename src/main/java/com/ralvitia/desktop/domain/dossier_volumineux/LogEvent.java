/*
 * One log entry with a status, message, cause, file name, folder, id, icon and date. It is built
 * through the builder or the constructors, and no field is checked.
 */
package com.ralvitia.desktop.domain.dossier_volumineux;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class LogEvent {
    private String status;
    private String message;
    private String cause;
    private String nom;
    private String dossier;
    private String id;
    private String icon;
    private Date date;
}
