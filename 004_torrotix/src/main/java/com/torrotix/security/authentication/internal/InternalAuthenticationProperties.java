/*
 * Reads the realm's "case-insensitive" property once. Boolean.valueOf gives true only for "true"
 * in any letter case, and false for null or any other text.
 */
package com.torrotix.security.authentication.internal;

import com.torrotix.security.AuthenticationRealm;

public class InternalAuthenticationProperties {
    public static final String CASE_INSENSITIVE_PROPERTY = "case-insensitive";

    private final boolean caseInsensitive;

    protected InternalAuthenticationProperties(AuthenticationRealm in) {
        caseInsensitive = Boolean.valueOf(in.getProperty(CASE_INSENSITIVE_PROPERTY));
    }
    
    public boolean isCaseInsensitive() {
        return caseInsensitive;
    }
}
