package com.torrotix.commons.net;

/**
 * IPv4 address checks against CIDR blocks such as "203.0.113.0/24".
 */
public class NetUtils {

    private NetUtils() {
    }

    /**
     * True for an IPv4 block in CIDR notation: four decimal parts from 0 to 255, a slash and a
     * prefix length from 0 to 32, with no spaces.
     */
    public static boolean isValidCidr(String cidr) {
        return parseCidr(cidr) != null;
    }

    /**
     * True when the IPv4 address lies in the block: "203.0.113.9" is in "203.0.113.0/24" and
     * "0.0.0.0/0" holds every address. A bare address, such as the host a login token keeps, holds
     * only itself. False when either argument is not valid.
     */
    public static boolean isIpInCidr(String ip, String cidr) {
        if (cidr != null && cidr.indexOf('/') < 0) {
            return cidr.equals(ip);
        }
        long[] block = parseCidr(cidr);
        long address = parseIPv4(ip);
        if (block == null || address < 0) {
            return false;
        }
        long mask = block[1] == 0 ? 0L : (0xFFFFFFFFL << (32 - block[1])) & 0xFFFFFFFFL;
        return (address & mask) == (block[0] & mask);
    }

    /** {address, prefix length}, or null when not valid. */
    private static long[] parseCidr(String cidr) {
        if (cidr == null) {
            return null;
        }
        int slash = cidr.indexOf('/');
        if (slash < 0) {
            return null;
        }
        long address = parseIPv4(cidr.substring(0, slash));
        long prefix = parseNumber(cidr.substring(slash + 1), 32);
        if (address < 0 || prefix < 0) {
            return null;
        }
        return new long[] {address, prefix};
    }

    /** The address as an unsigned 32-bit value, or -1 when not valid. */
    private static long parseIPv4(String ip) {
        if (ip == null) {
            return -1;
        }
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) {
            return -1;
        }
        long result = 0;
        for (String part : parts) {
            long value = parseNumber(part, 255);
            if (value < 0) {
                return -1;
            }
            result = (result << 8) | value;
        }
        return result;
    }

    /** A decimal of 1 to 3 digits no greater than max, or -1. */
    private static long parseNumber(String text, int max) {
        if (text.length() == 0 || text.length() > 3) {
            return -1;
        }
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) < '0' || text.charAt(i) > '9') {
                return -1;
            }
        }
        int value = Integer.parseInt(text);
        return value <= max ? value : -1;
    }
}
