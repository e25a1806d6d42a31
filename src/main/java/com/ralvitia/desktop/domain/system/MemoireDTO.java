/*
 * Lombok-built snapshot of JVM heap figures in bytes, filled by the monitoring memoire endpoint
 * from Runtime.
 */
package com.ralvitia.desktop.domain.system;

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
public class MemoireDTO {

    private long xms;
    private long xmx;
    private long memoireLibre;
    /**
     * Max heap minus used heap, e.g. 512 MB max with 100 MB used gives 412 MB.
     */
    private long maxMemoireLibre;
    /**
     * Current heap size minus its free part.
     */
    private long memoireUtilisee;
}
