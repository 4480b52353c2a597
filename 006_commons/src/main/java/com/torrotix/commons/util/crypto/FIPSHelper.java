package com.torrotix.commons.util.crypto;

import java.security.Provider;
import java.security.Security;
import java.util.Locale;

/**
 * Tells whether FIPS 140-2 compliant mode was asked for, and whether the JVM can honour it.
 */
public class FIPSHelper {

    /**
     * The system property that asks for FIPS mode when set to "true".
     */
    public static final String FIPS_MODE_PROPERTY = "fips.mode";

    public static boolean isFipsRequested() {
        return Boolean.getBoolean(FIPS_MODE_PROPERTY);
    }

    /**
     * True when the most preferred security provider is a FIPS provider (its name contains
     * "FIPS"), so that the JCA algorithms used by default come from it.
     */
    public static boolean isFipsEnabled() {
        Provider[] providers = Security.getProviders();
        return providers.length > 0
            && providers[0].getName().toUpperCase(Locale.US).contains("FIPS");
    }

    private FIPSHelper() {
    }
}
