package com.torrotix.air.plugin.server.ext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named set of properties that a plugin defines for the server: a resource role, or a source
 * plugin's component or import properties.
 */
public class PluginPropertyGroup {

    private final String name;
    private final PropertyGroupType type;
    private final List<PropertyGroupProperty> properties;

    public PluginPropertyGroup(String name, PropertyGroupType type, List<PropertyGroupProperty> properties) {
        this.name = name;
        this.type = type;
        this.properties = Collections.unmodifiableList(new ArrayList<PropertyGroupProperty>(properties));
    }

    public String getName() {
        return name;
    }

    public PropertyGroupType getType() {
        return type;
    }

    public List<PropertyGroupProperty> getProperties() {
        return properties;
    }
}
