/*
 * Created through the Lombok builder, which is the only public way to make one because no
 * constructor is declared; setters allow changes afterwards.
 */
package com.ralvitia.desktop.domain.dualkeys;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Getter
@Setter
public class DualKeyFormDTO {

    private String cnCleChiffrement;
    private String password;
    private String alias;
    /**
     * Flags the builder leaves unset stay false.
     */
    private boolean estCleChiffrementSecours;
    private boolean existingCert;
    private String certificateId;
    private String mpeUrl;
    private String caUrl;
    private String sessionId;

}
