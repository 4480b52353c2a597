package com.torrotix.air.plugin_command.upgrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The changes to the properties of one of a plugin's property groups in a plugin version. The
 * type is the group type's name as the upgrade descriptor gives it.
 */
public class PropertyGroupUpgrade {

    private final String name;
    private final String type;
    private final List<PropertyUpgrade> propertyUpgradeList;

    public PropertyGroupUpgrade(String name, String type, List<PropertyUpgrade> propertyUpgradeList) {
        this.name = name;
        this.type = type;
        this.propertyUpgradeList = Collections.unmodifiableList(new ArrayList<PropertyUpgrade>(propertyUpgradeList));
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public List<PropertyUpgrade> getPropertyUpgradeList() {
        return propertyUpgradeList;
    }
}
