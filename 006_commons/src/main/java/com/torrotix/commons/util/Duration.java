package com.torrotix.commons.util;

/**
 * A length of time in milliseconds that prints as hours, minutes and seconds.
 */
public class Duration {

    private final long millis;

    public Duration(long millis) {
        this.millis = millis;
    }

    /**
     * Formats as h:mm:ss, dropping any part of a second: 3723999 ms gives "1:02:03". Hours are
     * not limited to 24, and a negative duration is prefixed with "-".
     */
    @Override
    public String toString() {
        long total = Math.abs(millis / 1000L);
        long hours = total / 3600L;
        long minutes = (total / 60L) % 60L;
        long seconds = total % 60L;
        String sign = millis <= -1000L ? "-" : "";
        return String.format("%s%d:%02d:%02d", sign, hours, minutes, seconds);
    }
}
