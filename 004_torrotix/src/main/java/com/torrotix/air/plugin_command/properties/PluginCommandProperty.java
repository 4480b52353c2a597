package com.torrotix.air.plugin_command.properties;

import com.torrotix.air.plugin_command.Extension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One property of a plugin step. How the property is shown (type, label, default) is in the
 * extension the parser attaches.
 */
public class PluginCommandProperty {

    private final String name;
    private final boolean required;
    private final List<SelectValue> allowedValues;
    private final Extension extension;

    /**
     * @param extension null when the descriptor gives no UI for the property
     */
    public PluginCommandProperty(String name, boolean required, List<SelectValue> allowedValues,
            Extension extension) {
        this.name = name;
        this.required = required;
        this.allowedValues = Collections.unmodifiableList(new ArrayList<SelectValue>(allowedValues));
        this.extension = extension;
    }

    public String getName() {
        return name;
    }

    public boolean isRequired() {
        return required;
    }

    /**
     * The allowed values in descriptor order; empty, never null, when there are none.
     */
    public List<SelectValue> getAllowedValues() {
        return allowedValues;
    }

    public Extension getExtension() {
        return extension;
    }
}
