package com.torrotix.air.plugin_command.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A plugin's upgrade descriptor (upgrade.xml): for each plugin version, the changes that bring
 * stored steps and properties to it from the version before. A plugin without an upgrade
 * descriptor has an empty one.
 */
public class PluginUpgrade {

    private final Map<Long, PluginVersionMigration> migrations = new TreeMap<Long, PluginVersionMigration>();

    /**
     * Adds the migration to its version, replacing any given for that version before.
     */
    public void addMigration(PluginVersionMigration migration) {
        migrations.put(migration.getToVersion(), migration);
    }

    /**
     * The migrations that lead from fromVersion to toVersion: those to a version above
     * fromVersion and at most toVersion, lowest version first. Empty when there are none.
     */
    public List<PluginVersionMigration> getMigrationsForVersions(long fromVersion, long toVersion) {
        List<PluginVersionMigration> result = new ArrayList<PluginVersionMigration>();
        for (PluginVersionMigration migration : migrations.values()) {
            long version = migration.getToVersion();
            if (version > fromVersion && version <= toVersion) {
                result.add(migration);
            }
        }
        return result;
    }
}
