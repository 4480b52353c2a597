package com.torrotix.air.plugin_command.upgrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * How one plugin step changes in a plugin version: its new name, the name it had before when it
 * was renamed, and the changes to its properties.
 */
public class CommandUpgrade {

    private final String name;
    private final String oldName;
    private final List<PropertyUpgrade> propertyUpgradeList;

    /**
     * @param oldName null when the step keeps its name
     */
    public CommandUpgrade(String name, String oldName, List<PropertyUpgrade> propertyUpgradeList) {
        this.name = name;
        this.oldName = oldName;
        this.propertyUpgradeList = Collections.unmodifiableList(new ArrayList<PropertyUpgrade>(propertyUpgradeList));
    }

    public String getName() {
        return name;
    }

    public String getOldName() {
        return oldName;
    }

    public List<PropertyUpgrade> getPropertyUpgradeList() {
        return propertyUpgradeList;
    }
}
