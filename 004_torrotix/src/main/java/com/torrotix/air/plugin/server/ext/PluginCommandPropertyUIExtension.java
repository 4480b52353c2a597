package com.torrotix.air.plugin.server.ext;

import com.torrotix.air.plugin_command.Extension;

/**
 * How the server shows a plugin property: the input type, label, description, default value and
 * placeholder, and whether it is hidden. Used for step properties and for the properties of
 * property groups.
 */
public class PluginCommandPropertyUIExtension implements Extension {

    /**
     * The input types a descriptor may name, spelled as in the descriptor.
     */
    public enum PropertyUIType {
        textBox,
        textAreaBox,
        selectBox,
        checkBox,
        secureBox
    }

    private final PropertyUIType type;
    private final String label;
    private final String description;
    private final String defaultValue;
    private final boolean hidden;
    private final String placeholder;

    public PluginCommandPropertyUIExtension(PropertyUIType type, String label, String description,
            String defaultValue, boolean hidden, String placeholder) {
        this.type = type;
        this.label = label;
        this.description = description;
        this.defaultValue = defaultValue;
        this.hidden = hidden;
        this.placeholder = placeholder;
    }

    public PropertyUIType getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public boolean isHidden() {
        return hidden;
    }

    public String getPlaceholder() {
        return placeholder;
    }
}
