/*
 * Mutable payload with only the default constructor; fields are set one by one, and the boolean
 * starts false.
 */
package com.ralvitia.desktop.domain.dualkeys;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DualKeyMpePayloadDTO {

	private String nomCleChiffrement;
	private String cnCleChiffrement;
	private boolean estCleChiffrementSecours;
	private String certificat;

}
