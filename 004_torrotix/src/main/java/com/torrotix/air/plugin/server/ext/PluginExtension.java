package com.torrotix.air.plugin.server.ext;

import com.torrotix.air.plugin_command.Extension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * What the server reads from a plugin descriptor beyond its steps: the plugin's type, its property
 * groups and the plugins it depends on.
 */
public class PluginExtension implements Extension {

    private final PluginType type;
    private final List<PluginPropertyGroup> propertyGroups;
    private final Set<PluginDependency> pluginDependencies;

    public PluginExtension(PluginType type, List<PluginPropertyGroup> propertyGroups,
            Set<PluginDependency> pluginDependencies) {
        this.type = type;
        this.propertyGroups = Collections.unmodifiableList(new ArrayList<PluginPropertyGroup>(propertyGroups));
        this.pluginDependencies =
                Collections.unmodifiableSet(new LinkedHashSet<PluginDependency>(pluginDependencies));
    }

    public PluginType getType() {
        return type;
    }

    /**
     * The groups in descriptor order.
     */
    public List<PluginPropertyGroup> getPropertyGroups() {
        return propertyGroups;
    }

    public Set<PluginDependency> getPluginDependencies() {
        return pluginDependencies;
    }
}
