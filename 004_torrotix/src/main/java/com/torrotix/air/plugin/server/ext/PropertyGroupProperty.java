package com.torrotix.air.plugin.server.ext;

import com.torrotix.air.plugin_command.properties.SelectValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One property of a plugin's property group.
 */
public class PropertyGroupProperty {

    private final String name;
    private final boolean required;
    private final PluginCommandPropertyUIExtension propertyUI;
    private final List<SelectValue> allowedValues;

    /**
     * @param propertyUI null when the descriptor gives no UI for the property
     */
    public PropertyGroupProperty(String name, boolean required, PluginCommandPropertyUIExtension propertyUI,
            List<SelectValue> allowedValues) {
        this.name = name;
        this.required = required;
        this.propertyUI = propertyUI;
        this.allowedValues = Collections.unmodifiableList(new ArrayList<SelectValue>(allowedValues));
    }

    public String getName() {
        return name;
    }

    public boolean isRequired() {
        return required;
    }

    public PluginCommandPropertyUIExtension getPropertyUI() {
        return propertyUI;
    }

    /**
     * The allowed values in descriptor order; empty, never null, when there are none.
     */
    public List<SelectValue> getAllowedValues() {
        return allowedValues;
    }
}
