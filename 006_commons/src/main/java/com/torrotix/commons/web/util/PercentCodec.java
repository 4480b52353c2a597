package com.torrotix.commons.web.util;

import java.nio.charset.Charset;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.StringEncoder;

/**
 * Percent-encodes text for use as one segment of a URL path: the UTF-8 bytes of every character
 * other than the unreserved ones of RFC 3986 (letters, digits, '-', '.', '_', '~') become %XX, so
 * "a b/c" becomes "a%20b%2Fc".
 */
public class PercentCodec implements StringEncoder {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Null stays null.
     */
    @Override
    public String encode(String text) throws EncoderException {
        if (text == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(text.length());
        for (byte b : text.getBytes(UTF8)) {
            int c = b & 0xFF;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '.' || c == '_' || c == '~') {
                result.append((char) c);
            }
            else {
                result.append('%').append(HEX[c >> 4]).append(HEX[c & 0x0F]);
            }
        }
        return result.toString();
    }

    /**
     * Encodes a String; null stays null.
     *
     * @throws EncoderException for any other kind of object
     */
    @Override
    public Object encode(Object value) throws EncoderException {
        if (value == null || value instanceof String) {
            return encode((String) value);
        }
        throw new EncoderException("Cannot percent-encode a " + value.getClass().getName());
    }
}
