package com.torrotix.air.securedata;

import java.util.Base64;

/**
 * Standard Base64 (RFC 4648 section 4, with padding).
 */
public class Base64Codec {

    public String encodeToString(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * @throws BadBase64DataException if the text is not Base64
     */
    public byte[] decodeFromString(String text) throws BadBase64DataException {
        try {
            return Base64.getDecoder().decode(text);
        }
        catch (IllegalArgumentException e) {
            throw new BadBase64DataException("Invalid Base64 data", e);
        }
    }
}
