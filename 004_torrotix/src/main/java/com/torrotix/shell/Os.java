package com.torrotix.shell;

import java.util.Locale;

/**
 * Facts about the operating system this process runs on.
 */
public class Os {

    private Os() {
    }

    /**
     * True when the JVM's "os.arch" property is the given architecture name, ignoring case
     * (for example "s390x", "ppc64le", "amd64").
     */
    public static boolean isArch(String arch) {
        String current = System.getProperty("os.arch");
        return current != null
            && current.toLowerCase(Locale.US).equals(arch.toLowerCase(Locale.US));
    }
}
