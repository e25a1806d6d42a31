/*
 * Serializable message with a numeric code, a text and a type. It is built with the Lombok builder
 * or with the no-argument or all-arguments constructor.
 */
package com.ralvitia.desktop.config;

import java.io.Serializable;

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
public class WsMessage implements Serializable {

	private static final long serialVersionUID = -2973241346680842427L;

	private int code;

	private String message;

	private String type;

}
