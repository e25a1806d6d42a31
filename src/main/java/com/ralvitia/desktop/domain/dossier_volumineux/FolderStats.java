/*
 * Holds a folder's total size and file count. Both values are boxed and may be null.
 */
package com.ralvitia.desktop.domain.dossier_volumineux;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class FolderStats {
    private Long size;
    private Integer count;
}
