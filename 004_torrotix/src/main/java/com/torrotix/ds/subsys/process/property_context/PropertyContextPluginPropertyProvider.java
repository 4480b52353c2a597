/*
 * Exposes a property context's resolved properties to the plugin runtime as plain decrypted
 * strings, taken from its resolution map on each call. It reports empty JVM and process
 * environments, and the constructor rejects a null context.
 */
package com.torrotix.ds.subsys.process.property_context;

import com.torrotix.air.plugin.runtime.PluginPropertyProvider;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

public class PropertyContextPluginPropertyProvider extends PluginPropertyProvider {
    
    private final PropertyContext pc;
    
    PropertyContextPluginPropertyProvider(PropertyContext pc) {
        this.pc = Objects.requireNonNull(pc);
    }

    public Map<String, String> getProperties() {
        return this.pc.getPropertyResolutionMap().getUnmodifiableInsecureInnerMap();
    }

    public Map<String, String> getJVMEnvironment() {
        return Collections.emptyMap();
    }

    public Map<String, String> getEnvironment() {
        return Collections.emptyMap();
    }

}
