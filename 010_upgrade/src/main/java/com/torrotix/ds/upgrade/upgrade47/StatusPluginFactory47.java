/*
 * Keeps one process-wide registry of StatusPlugin47 objects keyed by name: createPlugin builds and
 * registers a plugin, getPlugin looks it up, and getStatusPluginList hands out a snapshot of every
 * registered plugin.
 */
package com.torrotix.ds.upgrade.upgrade47;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatusPluginFactory47 {
    private static StatusPluginFactory47 instance = new StatusPluginFactory47();
    
    
    public static StatusPluginFactory47 getInstance() {
        return instance;
    }
    
    
    public static final String DEFAULT_PLUGIN_NAME = "Default";
    
    private Map<String, StatusPlugin47> loadedPlugins = new HashMap<String, StatusPlugin47>();
    
    private StatusPluginFactory47() {
        
    }
    
    
    public StatusPlugin47 createPlugin(String name) {
        StatusPlugin47 result = new StatusPlugin47(name);
        // HashMap.put replaces any plugin already registered under the same name, so the newest
        // one wins.
        this.loadedPlugins.put(name, result);
        return result;
    }
    
    
    public StatusPlugin47 getPlugin(String name) {
        return this.loadedPlugins.get(name);
    }
    
    
    public List<StatusPlugin47> getStatusPluginList() {
        List<StatusPlugin47> result = new ArrayList<StatusPlugin47>();
        // Copies into a fresh list, so callers can change it without touching the registry; its
        // order is whatever the HashMap yields.
        result.addAll(this.loadedPlugins.values());
        return result;
    }
}
