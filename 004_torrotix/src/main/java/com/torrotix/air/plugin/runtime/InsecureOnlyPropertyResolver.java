package com.torrotix.air.plugin.runtime;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Resolves references only to properties that are not secure, for values that end up where
 * secure values must not, such as lock names or switch values.
 */
public class InsecureOnlyPropertyResolver extends AbstractPropertyResolver {

    private final Set<String> secureKeys;

    /**
     * @param secureKeys the names of the secure properties; null when there are none
     */
    public InsecureOnlyPropertyResolver(PluginPropertyProvider provider, Set<String> secureKeys) {
        super(provider);
        this.secureKeys = secureKeys == null ? Collections.<String>emptySet() : new HashSet<String>(secureKeys);
    }

    /**
     * @throws IllegalArgumentException if the property is secure
     */
    @Override
    protected void preResolveWork(String propName) {
        if (secureKeys.contains(propName)) {
            throw new IllegalArgumentException("The secure property " + propName + " can not be resolved here");
        }
    }
}
