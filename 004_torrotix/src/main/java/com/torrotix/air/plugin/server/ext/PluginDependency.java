package com.torrotix.air.plugin.server.ext;

/**
 * Another plugin that must be loaded before this one, at least at the given version.
 */
public class PluginDependency {

    private final String pluginId;
    private final Integer minVersion;

    /**
     * @param minVersion null when any version will do
     */
    public PluginDependency(String pluginId, Integer minVersion) {
        this.pluginId = pluginId;
        this.minVersion = minVersion;
    }

    public String getPluginId() {
        return pluginId;
    }

    public Integer getMinVersion() {
        return minVersion;
    }
}
