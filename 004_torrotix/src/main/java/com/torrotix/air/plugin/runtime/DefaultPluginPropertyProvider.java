/*
 * Supplies the three lookup maps a property resolver reads, fixed at construction, with each null
 * argument replaced by an empty map so that no getter ever returns null.
 */
package com.torrotix.air.plugin.runtime;

import java.util.Collections;
import java.util.Map;

/**
 * A provider over given maps. A null map provides nothing.
 */
public class DefaultPluginPropertyProvider extends PluginPropertyProvider {

    private final Map<String, String> properties;
    private final Map<String, String> jvmEnvironment;
    private final Map<String, String> environment;

    public DefaultPluginPropertyProvider(Map<String, String> properties, Map<String, String> jvmEnvironment,
            Map<String, String> environment) {
        this.properties = orEmpty(properties);
        this.jvmEnvironment = orEmpty(jvmEnvironment);
        this.environment = orEmpty(environment);
    }

    @Override
    public Map<String, String> getProperties() {
        return properties;
    }

    @Override
    public Map<String, String> getJVMEnvironment() {
        return jvmEnvironment;
    }

    @Override
    public Map<String, String> getEnvironment() {
        return environment;
    }

    /**
     * Non-null maps are kept rather than copied, so later changes by the caller show through; the
     * empty map put in for null cannot be written to.
     */
    private static Map<String, String> orEmpty(Map<String, String> map) {
        return map == null ? Collections.<String, String>emptyMap() : map;
    }
}
