/*
 * Holds one version's changes to steps and property groups as a fixed value; PluginUpgrade files
 * it under getToVersion, so a second migration to the same version replaces the first.
 */
package com.torrotix.air.plugin_command.upgrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The changes that bring stored data from the previous plugin version to toVersion.
 */
public class PluginVersionMigration {

    private final long toVersion;
    private final List<CommandUpgrade> commandUpgradeList;
    private final List<PropertyGroupUpgrade> propertyGroupUpgradeList;

    public PluginVersionMigration(long toVersion, List<CommandUpgrade> commandUpgradeList,
            List<PropertyGroupUpgrade> propertyGroupUpgradeList) {
        this.toVersion = toVersion;
        // Both lists are copied into unmodifiable lists, so later changes to the caller's lists
        // never reach this migration.
        this.commandUpgradeList = Collections.unmodifiableList(new ArrayList<CommandUpgrade>(commandUpgradeList));
        this.propertyGroupUpgradeList =
                Collections.unmodifiableList(new ArrayList<PropertyGroupUpgrade>(propertyGroupUpgradeList));
    }

    public long getToVersion() {
        return toVersion;
    }

    public List<CommandUpgrade> getCommandUpgradeList() {
        return commandUpgradeList;
    }

    public List<PropertyGroupUpgrade> getPropertyGroupUpgradeList() {
        return propertyGroupUpgradeList;
    }
}
