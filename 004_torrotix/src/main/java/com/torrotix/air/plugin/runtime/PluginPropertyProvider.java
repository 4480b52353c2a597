package com.torrotix.air.plugin.runtime;

import java.util.Map;

/**
 * The values a property resolver can look up: the step's or process's properties, the JVM's
 * system properties and the environment variables.
 */
public abstract class PluginPropertyProvider {

    public abstract Map<String, String> getProperties();

    public abstract Map<String, String> getJVMEnvironment();

    public abstract Map<String, String> getEnvironment();
}
