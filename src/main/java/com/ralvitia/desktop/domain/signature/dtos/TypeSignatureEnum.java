/*
 * Three signature kinds, each serialized by Jackson under the lowercase name in its @JsonProperty.
 */
package com.ralvitia.desktop.domain.signature.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Types de signature.
 */
public enum TypeSignatureEnum {
    @JsonProperty("scannee")
    SCANNEE,
    @JsonProperty("volee")
    VOLEE,
    @JsonProperty("electronique")
    ELECTRONIQUE
}
