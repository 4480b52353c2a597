package com.torrotix.ds.plugin.automation;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.plugin.server.ext.PluginCommandPropertyUIExtension;
import com.torrotix.air.plugin.server.ext.PluginCommandType;
import com.torrotix.air.plugin.server.ext.PluginExtension;
import com.torrotix.air.plugin.server.ext.PluginType;
import com.torrotix.air.plugin.server.ud.ext.UDCommandExtension;
import com.torrotix.air.plugin_command.properties.PluginCommandProperty;
import com.torrotix.air.plugin_command.properties.SelectValue;
import com.torrotix.air.plugin_command.upgrade.PluginUpgrade;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.Plugin;
import com.torrotix.ds.plugin.PluginFactory;
import com.torrotix.ds.plugin.PluginLoader;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class AutomationPluginLoader 
  extends PluginLoader<AutomationPlugin> {
    private static final Logger log =
            Logger.getLogger(AutomationPluginLoader.class);
    
    public static final String PLUGIN_SERVER_NS = 
            "http://www.torrotix.com/PluginServerXMLSchema_v1";

    /**
     * The plugin descriptor file inside of the plugin jar.
     */
    public static final String PLUGIN_DESCRIPTOR_FILE = "plugin.xml";
    
    /**
     * The plugin information file inside of the plugin jar.
     */
    public static final String PLUGIN_INFO_XML = "info.xml";
    
    /**
     * The release version tag used in info xml.
     */
    public static final String PLUGIN_INFO_RELEASE_VERSION = "release-version";
    
    /**
     * The name of the plugin signature file.
     */
    public static final String PLUGIN_SIG_FILE = "plugin.sig";
    
    /**
     * The name of the file containing the plugin upgrade description.
     */
    public static final String PLUGIN_UPGRADE_FILE = "upgrade.xml";
    
    /**
     * The algorithm for getting the digest for this plugin.
     */
    public static final String DIGEST_ALG = "SHA-256";

    /**
     * Need a reference to this for setting roles on created plugin commands
     */
    private final ResourceFactory resourceFactory;
    
    /**
     * Constructs a Plugin Loader with a source plugin file
     * @param pluginFile The plugin file that this loader will load from
     */
    public AutomationPluginLoader(File pluginFile) throws IOException {
        // Canonicalizing resolves relative paths and links, so the same jar reached by different
        // paths gives one file. Canonicalizing can also throw IOException.
        this.pluginFile = pluginFile.getCanonicalFile();
        
        resourceFactory = FactoryLookup.getResourceFactory();
    }
    
    @Override
    public AutomationPlugin getPlugin(String pluginId, Long pluginVersion) {
        return getAutomationPluginFactory().getPlugin(pluginId, pluginVersion);
    }

    /**
     * Returns the latest version of the plugin with this id installed
     * @param pluginId
     */
    @Override
    public AutomationPlugin getLatestPluginVersion(String pluginId) {
        return getAutomationPluginFactory().getLatestPluginVersion(pluginId);
    }

    /**
     * Uses an AutomationPluginMigrator to run processes after upgrade.
     * @param newPlugin
     * @param upgradeData
     */
    @Override
    public void runUpgradeProcesses(Plugin newPlugin, PluginUpgrade upgradeData) {
        // After an upgrade, existing processes are migrated to the new plugin version using the
        // upgrade.xml data.
        AutomationPluginMigrator migrator = new AutomationPluginMigrator(
                (AutomationPlugin) newPlugin, upgradeData);
        
        migrator.upgradeProcesses();

    }

    /**
     * Creates an AutomationPlugin based on the rawPlugin provided
     * @param rawPlugin
     */
    @Override
    public AutomationPlugin createPlugin(
            com.torrotix.air.plugin_command.AutomationPlugin rawPlugin) {
        return getAutomationPluginFactory().createPlugin(rawPlugin.getId(), 
                rawPlugin.getVersion());
    }

    /**
     * Make sure plugin is of the expected type
     * @param rawPlugin
     */
    @Override
    public void checkPluginType(
            com.torrotix.air.plugin_command.AutomationPlugin rawPlugin) {
        
        // The extension must be a PluginExtension. Any type other than Automation is rejected, and
        // the message names the type that was received.
        if (!rawPlugin.getExtension().getType().equals(PluginType.Automation)) {
            throw new TranslatableException("Expecting an automation plugin "
                    + "and recieved %s plugin", rawPlugin.getExtension()
                        .getType().toString());
        }
    }
    
    /**
     * Set all the relevant info on the plugin
     * @param plugin
     * @param rawPlugin
     */
    @Override
    protected void setPluginMetadata(Plugin plugin, 
            com.torrotix.air.plugin_command.AutomationPlugin rawPlugin, String hash) {
        // The superclass sets the common metadata first. The tag applies only to automation
        // plugins.
        super.setPluginMetadata(plugin, rawPlugin, hash);
        ((AutomationPlugin) plugin).setTag(rawPlugin.getTag());
    }
    

    /**
     * Creates a Command object with a given PropSheetDef that are
     * configured to the command passed in. This method will add the created command
     * to the given plugin object. This method DOES NOT save the plugin.
     * @param plugin
     * @param rawCommand
     */
    @Override
    public void createNewCommand(Plugin plugin, 
            com.torrotix.air.plugin_command.Command rawCommand) {
        if (log.isTraceEnabled()) {
            log.trace("Creating Command '" + rawCommand.getName() + "'.");
        }
        
        // The command is attached to the plugin before its fields are set. Nothing here saves it,
        // so saving is left to the caller.
        Command command = new Command((AutomationPlugin) plugin);
        ((AutomationPlugin) plugin).addCommand(command);
        
        command.setDescription(rawCommand.getDescription());
        command.setName(rawCommand.getName());
        
        UDCommandExtension ext = (UDCommandExtension) rawCommand.getExtension();
        if (ext != null) {            
            String subTag = ext.getSubTag();
            if (subTag != null) {
                command.setSubTag(subTag);
            }
            
            // Resource roles are read only when the extension declares a command type. Role names
            // on a command without a type are ignored.
            if (ext.getType() != null) {
                PluginCommandType type = ext.getType();
                command.setType(type);
                if (log.isTraceEnabled()) {
                    log.trace("Setting plugin command type " + type);
                }
                
                for (String roleName : ext.getRoleNames()) {
                    if (log.isTraceEnabled()) {
                        log.trace("Adding command role " + roleName);
                    }
                    
                    // Each role name is resolved through the resource factory and added to the
                    // command.
                    ResourceRole role = resourceFactory.getResourceRoleForName(roleName, true);
                    command.addResourceRole(role);
                }
            }
        }
        
        PropSheetDef propGrp = command.getPropSheetDef();
        //iterating through the properties of the command and adding them
        for (PluginCommandProperty commandProp : rawCommand.getPluginProps()) {
            createPropDef(propGrp, commandProp);
        }
    }
    
    /**
     * creates a proper PropDef from a passed in PluginCommandProperty
     * 
     * @param newProperty PropertyDefinition
     * @return Property definition (in UD domain implementation)
     */
    private PropDef createPropDef(PropSheetDef propGroup, 
            PluginCommandProperty newProperty) {
        
        if (log.isTraceEnabled()) {
            log.trace("Creating Property '" + newProperty.getName() + "'.");
        }
        
        PropDef result = new PropDef(propGroup, newProperty.getName());
        
        // The UI extension is required. A property without one makes the type lookup below throw
        // NullPointerException.
        PluginCommandPropertyUIExtension extension = 
            (PluginCommandPropertyUIExtension) newProperty.getExtension();
        
        // The definition is added to the group before its fields are filled in, so the group
        // already holds it if a later step throws.
        propGroup.addPropDef(result);
        
        // The extension's type is mapped to the domain type by name.
        PropDef.PropDefType convertedType = convertPropType(extension.getType().toString());
        result.setType(convertedType);
        result.setDefaultValue(extension.getDefaultValue());
        result.setLabel(extension.getLabel());
        
        result.setRequired(newProperty.isRequired());
        result.setHidden(extension.isHidden());
        result.setDescription(extension.getDescription());
        
        // Allowed values are copied only for SELECT and MULTI_SELECT. For any other type, values
        // listed in the descriptor are dropped.
        if (convertedType == PropDef.PropDefType.SELECT ||
            convertedType == PropDef.PropDefType.MULTI_SELECT) {
            for (SelectValue newVal : newProperty.getAllowedValues()) {
                result.addAllowedValue(newVal.getValue(), newVal.getLabel());
            }
        }
        
        return result;
    }

    @Override
    public PluginFactory<AutomationPlugin> getPluginFactory() {
        return getAutomationPluginFactory();
    }

    private AutomationPluginFactory getAutomationPluginFactory() {
        return FactoryLookup.getAutomationPluginFactory();
    }
}
