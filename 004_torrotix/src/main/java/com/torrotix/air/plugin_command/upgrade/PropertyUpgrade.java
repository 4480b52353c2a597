package com.torrotix.air.plugin_command.upgrade;

/**
 * How one property changes in a plugin version: its new name, the name it had before when it was
 * renamed, and its new default value when that changed.
 */
public class PropertyUpgrade {

    private final String name;
    private final String oldName;
    private final String defaultValue;

    /**
     * @param oldName null when the property keeps its name
     * @param defaultValue null when the default is not changed
     */
    public PropertyUpgrade(String name, String oldName, String defaultValue) {
        this.name = name;
        this.oldName = oldName;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public String getOldName() {
        return oldName;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
