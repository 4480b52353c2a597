/*
 * Reads a source configuration plugin file into the database by specializing the generic plugin
 * loader. It checks that the raw plugin's extension type is Source, creates the entity through
 * SourceConfigPluginFactory, and copies the Component and Import property groups into the plugin's
 * two sheet definitions. Source plugins carry no commands. An upgrade only migrates stored
 * component property values through SourceConfigPluginMigrator and leaves design and runtime
 * processes alone. The plugin file is deleted once the base load returns normally.
 */
package com.torrotix.ds.plugin.source;

import com.torrotix.air.plugin.server.ext.PluginPropertyGroup;
import com.torrotix.air.plugin.server.ext.PluginType;
import com.torrotix.air.plugin.server.ext.PropertyGroupProperty;
import com.torrotix.air.plugin.server.ext.PropertyGroupType;
import com.torrotix.air.plugin_command.AutomationPlugin;
import com.torrotix.air.plugin_command.Command;
import com.torrotix.air.plugin_command.properties.SelectValue;
import com.torrotix.air.plugin_command.upgrade.PluginUpgrade;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.Plugin;
import com.torrotix.ds.plugin.PluginFactory;
import com.torrotix.ds.plugin.PluginLoader;
import com.torrotix.ds.util.server.ServerLayoutService;

import java.io.File;

import org.apache.log4j.Logger;

public class SourceConfigPluginLoader extends PluginLoader<SourceConfigPlugin> {
    
    /**
     * The logger.
     */
    private static final Logger log = Logger.getLogger(SourceConfigPluginLoader.class);
    
    /**
     * Repository directory under getHaDir. Unlike the stage directory, it is neither created nor
     * canonicalized here.
     */
    public static File getPluginDir() {
        return new File(ServerLayoutService.getInstance().getHaDir(), "var/plugins/source/repo");
    }
    
    /**
     * The file goes into the inherited pluginFile field.
     */
    public SourceConfigPluginLoader(File file) {
        this.pluginFile = file;
    }
    
    @Override
    public SourceConfigPlugin getPlugin(String pluginId, Long pluginVersion) {
        return getSourceConfigPluginFactory().getPlugin(pluginId, pluginVersion);
    }

    @Override
    public SourceConfigPlugin getLatestPluginVersion(String pluginId) {
        return getSourceConfigPluginFactory().getLatestPluginVersion(pluginId);
    }
    
    @Override
    public void runUpgradeProcesses(Plugin newPlugin, PluginUpgrade upgradeData) {
        // The existing plugin is the latest stored version with the new plugin's id. The cast
        // assumes the new plugin came from this loader and throws ClassCastException otherwise.
        SourceConfigPluginMigrator migrator = new SourceConfigPluginMigrator(getLatestPluginVersion(newPlugin.getPluginId()), 
                (SourceConfigPlugin) newPlugin, upgradeData);
        
        migrator.upgradeProcesses();
        
        // DON'T UPGRADE DESIGN PROCESSES
        
        // DON'T UPGRADE RUNTIME PROCESSES
    }

    @Override
    public SourceConfigPlugin createPlugin(AutomationPlugin rawPlugin) {
        return getSourceConfigPluginFactory().createPlugin(rawPlugin.getId(), rawPlugin.getVersion());
    }

    @Override
    public void createNewCommand(Plugin plugin, Command rawCommand) {
        // no commands for source config plugins
        return;
    }

    @Override
    public void checkPluginType(AutomationPlugin rawPlugin) {
        // A non-Source extension type aborts the load with a RuntimeException that names the
        // received type.
        if(!rawPlugin.getExtension().getType().equals(PluginType.Source)) {
            throw new RuntimeException(String.format("Expecting " + PluginType.Source + " plugin and recieved %s plugin", rawPlugin.getExtension().getType().toString()));
        }
    }

    @Override
    public void setPluginMetadata(Plugin plugin, AutomationPlugin rawPlugin, String hash) {
        super.setPluginMetadata(plugin, rawPlugin, hash);

        // Groups are matched by type, and groups of any other type are ignored. If two groups
        // share a type, the later group's name wins and both groups' properties land in the same
        // sheet.
        for(PluginPropertyGroup propGroup : rawPlugin.getExtension().getPropertyGroups()) {
            if(propGroup.getType().equals(PropertyGroupType.Component)) {
                ((SourceConfigPlugin) plugin).setComponentPropSheetName(propGroup.getName());
                createSourceProperties(((SourceConfigPlugin) plugin).getComponentPropSheetDef(), propGroup);
            }
            
            if(propGroup.getType().equals(PropertyGroupType.Import)) {
                ((SourceConfigPlugin) plugin).setImportPropSheetName(propGroup.getName());
                createSourceProperties(((SourceConfigPlugin) plugin).getImportPropSheetDef(), propGroup);
            }
        }
    }
    
    /**
     * Merges group properties into the sheet by name. An existing definition is updated in place
     * and keeps its stored type; only a new definition gets the converted type. Definitions
     * missing from the group are left as they are.
     */
    private void createSourceProperties(PropSheetDef propSheetDef, PluginPropertyGroup propGroup) {
        for(PropertyGroupProperty prop : propGroup.getProperties()) {
            // The declared type is computed for every property, even an existing one. The select
            // check below therefore uses the newly declared type, not the type stored on the
            // definition.
            PropDef.PropDefType convertedType = convertPropType(prop.getPropertyUI().getType().toString());
            PropDef result = propSheetDef.getPropDef(prop.getName());
            if(result == null) {
                result = new PropDef(propSheetDef, prop.getName());
                // these properties must be associated with their PropSheetDef before we can add allowed values
                propSheetDef.addPropDef(result);
                result.setType(convertedType);
            }
            // These display and validation fields are overwritten from the plugin on every load.
            result.setDefaultValue(prop.getPropertyUI().getDefaultValue());
            result.setLabel(prop.getPropertyUI().getLabel());
            result.setRequired(prop.isRequired());
            result.setHidden(prop.getPropertyUI().isHidden());
            result.setDescription(prop.getPropertyUI().getDescription());
            result.setPlaceholder(prop.getPropertyUI().getPlaceholder());

            // The options are cleared and then rebuilt. For example, a sheet holding options a and
            // b that reloads with a and c ends with exactly a and c.
            if (convertedType == PropDef.PropDefType.SELECT || convertedType == PropDef.PropDefType.MULTI_SELECT) {
                result.removeAllAllowedValues();
                for (SelectValue newVal : prop.getAllowedValues()) {
                    result.addAllowedValue(newVal.getValue(), newVal.getLabel());
                }
            }
        }
    }

    @Override
    public PluginFactory<SourceConfigPlugin> getPluginFactory() {
        return getSourceConfigPluginFactory();
    }

    @Override
    public SourceConfigPlugin loadPlugin() throws Exception {
        // The file is deleted only after the base load returns, so a load that throws leaves the
        // file in place.
        SourceConfigPlugin result = super.loadPlugin();
        deletePluginFile();
        return result;
    }
    
    /**
     * The factory is looked up on every call rather than stored in a field.
     */
    private SourceConfigPluginFactory getSourceConfigPluginFactory() {
        return FactoryLookup.getSourceConfigPluginFactory();
    }

}
