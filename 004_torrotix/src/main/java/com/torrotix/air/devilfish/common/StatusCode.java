package com.torrotix.air.devilfish.common;

/**
 * Status carried by a "status" message of a dialogue: how the peer handled the dialogue's
 * request. DIALOGUE_NOT_FOUND means the peer knows no dialogue with that id.
 */
public enum StatusCode {
    OK,
    ERROR,
    DIALOGUE_NOT_FOUND
}
