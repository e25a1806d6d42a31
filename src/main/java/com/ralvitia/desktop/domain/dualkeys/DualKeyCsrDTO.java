/*
 * Two-string value object where Lombok @Data adds equals, hashCode and toString over both fields,
 * alongside the builder and constructors.
 */
package com.ralvitia.desktop.domain.dualkeys;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DualKeyCsrDTO {

	private String mpeUrl;
	private String certificateString;

}
