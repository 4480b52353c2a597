/*
 * Looks up a process property by wrapping its identifier as ${p:identifier} and resolving it
 * through the property context. The lookup masks a value that is listed as secure and returns a
 * default when the property stays unresolved.
 */
package com.torrotix.ds.subsys.notification.helpers;

import com.torrotix.ds.subsys.process.property_context.PropertyContext;

public class ProcessRequestPropertyResolver {
    public static final String SECURE_PROPERTY_REPLACEMENT = "****";
    private PropertyContext context;

    public ProcessRequestPropertyResolver(PropertyContext context) {
        this.context = context;
    }

    public String get(String propertyIdentifier, String defaultValue) {
        String fullPropertyIdentifier = "${p:" + propertyIdentifier + "}";
        if (defaultValue == null) {
            defaultValue = fullPropertyIdentifier;
        }
        String propertyValue = context.getResolvedProperty(fullPropertyIdentifier);
        // Masking is checked first, so a secure value is replaced by the mask before the
        // unresolved check below.
        if (context.getSecureValues().contains(propertyValue)) {
            propertyValue = SECURE_PROPERTY_REPLACEMENT;
        }
        // A result equal to the wrapped identifier counts as unresolved: for "port" that is
        // "${p:port}", which yields the default, or the wrapped identifier itself when no default
        // was passed.
        if (propertyValue.equals(fullPropertyIdentifier)) {
            propertyValue = defaultValue;
        }
        return propertyValue;
    }

    public String get(String propertyIdentifier) {
        return get(propertyIdentifier, null);
    }
}
