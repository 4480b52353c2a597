package com.torrotix.air.securedata;

import java.util.Base64;

/**
 * URL- and file-safe Base64 (RFC 4648 section 5) without padding, for text that travels in URLs
 * and headers.
 */
public class Base64URLCodec {

    public String encodeToString(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    /**
     * Padded and unpadded text are both read.
     *
     * @throws IllegalArgumentException if the text is not URL-safe Base64
     */
    public byte[] decodeFromString(String text) {
        return Base64.getUrlDecoder().decode(text);
    }
}
