/*
 * Carries stored component property values across a source config plugin upgrade. For each
 * migration between the existing and new plugin versions, each property group upgrade of type
 * Component or Import renames the matching sheet on the existing plugin. It then finds the
 * components that use that plugin and rewrites their sheet of that name. Values move from an old
 * property name to the new one, and values that still equal the old default take the new default.
 * The existing plugin's sheet names are changed in memory as the migrations run.
 */
package com.torrotix.ds.plugin.source;

import com.torrotix.air.plugin.server.ext.PropertyGroupType;
import com.torrotix.air.plugin_command.upgrade.PluginUpgrade;
import com.torrotix.air.plugin_command.upgrade.PluginVersionMigration;
import com.torrotix.air.plugin_command.upgrade.PropertyGroupUpgrade;
import com.torrotix.air.plugin_command.upgrade.PropertyUpgrade;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.automation.AutomationPluginMigrator;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;

import java.util.List;

import org.apache.log4j.Logger;

public class SourceConfigPluginMigrator {
    /**
     * The logger.
     */
    private static final Logger log = Logger.getLogger(AutomationPluginMigrator.class);
    
    /**
     * The existing plugin supplies the starting version, the sheet names and the old definitions.
     * The new plugin supplies only the target version.
     */
    private SourceConfigPlugin existingPlugin;
    private SourceConfigPlugin newPlugin;
    private PluginUpgrade upgradeData;
    private final ComponentFactory componentFactory;
    
    public SourceConfigPluginMigrator(SourceConfigPlugin existingPlugin, SourceConfigPlugin newPlugin, PluginUpgrade upgradeData) {
        this.existingPlugin = existingPlugin;
        this.newPlugin = newPlugin;
        this.upgradeData = upgradeData;
        this.componentFactory = FactoryLookup.getComponentFactory();
    }
    
    /**
     * Upgrades the component and import property groups of every component using the existing plugin.
     */
    public void upgradeProcesses() {
        // only get the applicable migrations
        List<PluginVersionMigration> pluginMigrations = upgradeData.getMigrationsForVersions(existingPlugin.getPluginVersion(), newPlugin.getPluginVersion());

        // Migrations are applied in the order upgradeData returns them, each to the same sheets,
        // so a later migration sees the values an earlier one wrote.
        for (PluginVersionMigration migration : pluginMigrations) {
            for (PropertyGroupUpgrade propUpgrade : migration.getPropertyGroupUpgradeList()) {
                // component source config props and import source config props
                if (propUpgrade.getType().equals(PropertyGroupType.Component.name())) {
                    // The group name is set before the components are fetched. migrateProperty
                    // then opens each component's sheet under the upgraded group name.
                    existingPlugin.setComponentPropSheetName(propUpgrade.getName());
                    List<Component> components = componentFactory.getComponentsUsingSourceConfig(existingPlugin);
                    
                    for (Component component : components) {
                        migrateProperty(component, existingPlugin.getComponentPropSheetDef(), propUpgrade);
                    }
                }
                
                // This is a separate check, not an else branch. The type is compared with the enum
                // constant's name as a string.
                if (propUpgrade.getType().equals(PropertyGroupType.Import.name())) {
                    existingPlugin.setImportPropSheetName(propUpgrade.getName());
                    List<Component> components = componentFactory.getComponentsUsingSourceConfig(existingPlugin);
                    
                    for (Component component : components) {
                        migrateProperty(component, existingPlugin.getImportPropSheetDef(), propUpgrade);
                    }
                }
            }
        }
    }
    
    private void migrateProperty(Component component, PropSheetDef existingPropDefs, PropertyGroupUpgrade propertyGroupUpgrade) {
        // The sheet is looked up by the definition sheet's current name. The existing definitions
        // provide the old defaults used in the comparison below.
        PropSheet propSheet = component.getPropSheetGroup().getPropSheet(existingPropDefs.getName());

        for (PropertyUpgrade propUpgrade : propertyGroupUpgrade.getPropertyUpgradeList()) {
            String name = propUpgrade.getName();
            String oldName = propUpgrade.getOldName();
            String defaultValue = propUpgrade.getDefaultValue();


            log.trace("Performing property upgrade (" + name + ", " + oldName + ", " + defaultValue + ")");
            String value;
            String oldDefaultValue = null;

            // This is a rename. The value and the old default are read under the old name, and the
            // old entry is then cleared so only the new name holds the value.
            if (oldName != null) {
                value = propSheet.getPropValue(oldName);

                PropDef existingPropDef = existingPropDefs.getPropDef(oldName);
                if (existingPropDef != null) {
                    oldDefaultValue = existingPropDef.getDefaultValue();
                }


                // clear the entry stored under the old name
                propSheet.setPropValue(oldName, null);
            } else {
                // There is no rename, so the value and the old default are both read under the
                // unchanged name.
                value = propSheet.getPropValue(name);

                PropDef existingPropDef = existingPropDefs.getPropDef(name);
                if (existingPropDef != null) {
                    oldDefaultValue = existingPropDef.getDefaultValue();
                }
            }

            // set the new default based on the comparison of the old default
            // with the value
            if (defaultValue != null) {
                // With old default 10 and new default 20, a stored 10 becomes 20 and a stored 15
                // is kept. When the old definition is missing or has no default, the new default
                // replaces whatever value was stored.
                if ((oldDefaultValue == null) || oldDefaultValue.equals(value)) {
                    value = defaultValue;
                }
            }

            // keep settings for any property whose default is unchanged by
            // the plugin upgrade. keep settings for any and all non-null values.
            propSheet.setPropValue(name, value);

        }
    }
}
