/*
 * Rewrites stored processes so that their plugin steps point at the commands and property names of
 * a newly loaded plugin version. The upgrade rules are either handed in by the caller or read from
 * the upgrade document inside the plugin's zip. upgradeProcesses runs as the system user and
 * collects every component process and generic process that uses the plugin. migrateProcess then
 * walks each graph's plugin-command and resource-discovery activities.
 * getCommandUpgradesForCommand chains renames across the version migrations, getUpgradedCommand
 * resolves the final name in the new plugin, and upgradeStepProperties carries values over;
 * changed processes are flagged dirty rather than saved here.
 */
package com.torrotix.ds.plugin.automation;

import com.torrotix.air.plugin_command.upgrade.CommandUpgrade;
import com.torrotix.air.plugin_command.upgrade.PluginUpgrade;
import com.torrotix.air.plugin_command.upgrade.PluginVersionMigration;
import com.torrotix.air.plugin_command.upgrade.PropertyUpgrade;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.workflow.activity.PluginCommandActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.ResourceDiscoveryActivity;
import com.torrotix.ds.subsys.process.PersistentProcess;
import com.torrotix.ds.subsys.process.ProcessFactory;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.util.file.FileFactory;
import com.torrotix.security.SecurityUser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipFile;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class AutomationPluginMigrator {
    
    private static final Logger log = Logger.getLogger(AutomationPluginMigrator.class);
    
    /**
     * The plugin version being migrated to: its id limits which commands are touched, and its
     * version is the upper bound of the migrations looked up.
     */
    private AutomationPlugin newPlugin;
    /**
     * Version-to-version rename rules, set by either constructor and read only by
     * getCommandUpgradesForCommand.
     */
    private PluginUpgrade upgradeData;
    
    public AutomationPluginMigrator(AutomationPlugin newPlugin, PluginUpgrade upgradeData) {
        this.newPlugin = newPlugin;
        this.upgradeData = upgradeData;
    }
    
    /**
     * Reads the upgrade rules from the plugin's own zip. Any exception from opening the zip or
     * reading the document is wrapped in a RuntimeException that names the plugin.
     */
    public AutomationPluginMigrator(AutomationPlugin newPlugin) {
        this.newPlugin = newPlugin;
        
        try {
            File pluginFile = newPlugin.getPluginZip();
            AutomationPluginLoader loader = new AutomationPluginLoader(pluginFile);
            
            ZipFile pluginZip = getFileFactory().createZipFile(pluginFile);
            // The zip is closed in finally so that a parse failure does not leave it open; an
            // exception from close itself is wrapped by the outer catch.
            try {
                Document upgradeDocument = loader.getUpgradeDocument(pluginZip);
                
                upgradeData = loader.readUpgradeData(upgradeDocument);
            }
            finally {
                pluginZip.close();
            }
        }
        catch (Exception e) {
            throw new RuntimeException("Failed to create plugin migrator for " + newPlugin, e);
        }
    }
    
    public void upgradeProcesses() {
        // The caller's user is saved and restored in finally, even when a migration throws,
        // because the lookups and edits below run as the system user.
        SecurityUser user = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            List<ComponentProcess> processes =
                    getComponentProcessFactory().getAllComponentProcessesUsingPlugin(newPlugin);
            List<SecuredPersistentProcess> genericProcs = 
                    getProcessFactory().getProcessesUsingPlugin(newPlugin);
            
            for (ComponentProcess process : processes) {
                // A process with no template is still migrated; only processes whose template is
                // marked deleted are skipped.
                ComponentTemplate compTemp = process.getComponentTemplate();
                // don't touch deleted rev history
                if (compTemp != null 
                        && compTemp.getPersistenceData().isDeleted()) {
                    continue;
                }
                if (log.isTraceEnabled()) {
                    log.trace("Checking component process " 
                            + process.getPersistenceData().getPath() 
                            + " # " + process.getPersistenceData().getRelativeVersion());
                }
                migrateProcess(process);
            }
            // Generic processes have no template check, so each one returned is migrated.
            for (PersistentProcess process : genericProcs) {
                if (log.isTraceEnabled()) {
                    log.trace("Checking generic process " 
                            + process.getPersistenceData().getPath() 
                            + " # " + process.getPersistenceData().getRelativeVersion());
                }
                migrateProcess(process);
            }
        }
        finally {
            UserLookup.setUser(user);
        }
    }
    
    /**
     * Upgrades every plugin-command and resource-discovery activity below the graph's root. The
     * process is marked dirty if at least one command was replaced, and a graph with no root is
     * left alone.
     */
    private void migrateProcess(PersistentProcess process) {
        ActivityGraph graph = process.getActivityGraph();
        Activity rootActivity = graph.getRootActivity();
        
        if (rootActivity != null) {
            boolean changed = false;
            
            List<Activity> rawPluginChildren = 
                    rootActivity.getDescendantsWithClass(PluginCommandActivity.class);
            for (Activity rawPluginChild : rawPluginChildren) {
                log.trace("Upgrading activity " + rawPluginChild.getName());
                PluginCommandActivity pluginChild = (PluginCommandActivity) rawPluginChild;
                
                // check things that can be upgraded
                Command existingCommand = pluginChild.getPluginCommand();
                if (existingCommand != null) {
                    // stepChanged is computed on its own line so that every step is migrated even
                    // after changed is true; folding the call into changed || ... would
                    // short-circuit and skip it.
                    boolean stepChanged = migratePluginStep(pluginChild, existingCommand);
                    changed = changed || stepChanged;
                }
            }
            
            List<Activity> discActs = 
                    rootActivity.getDescendantsWithClass(ResourceDiscoveryActivity.class);
            for (Activity disc : discActs) {
                log.trace("Upgrading resource discovery activity : " + disc.getName());
                ResourceDiscoveryActivity act = (ResourceDiscoveryActivity) disc;
                Command existingCommand = act.getCommand();
                if (existingCommand != null) {
                    // Discovery activities only receive the new command id; unlike plugin-command
                    // steps, their property values are not carried over.
                    Command upgradedCommand = getUpgradedCommand(existingCommand);
                    if (upgradedCommand != null) {
                        act.setCommandId(upgradedCommand.getId());
                        changed = true;
                    }
                }
            }
            if (changed) {
                if (log.isTraceEnabled()) {
                    log.trace("Upgrading process " + process.getPersistenceData().getPath() 
                        + " # " + process.getPersistenceData().getRelativeVersion());
                }
                // Only the dirty flag is set here; the process object itself has already been
                // edited in place.
                process.getPersistenceData().setDirty(true);
            }
        }
    }
    
    /**
     * Returns false and leaves the step untouched when the command belongs to another plugin or
     * has no counterpart in the new plugin. Otherwise it swaps in the new command first and then
     * moves property values, using both the old and the new definitions.
     */
    public boolean migratePluginStep(PluginCommandActivity pluginChild, Command existingCommand) {
        boolean changed = false;
        Command upgradedCommand = getUpgradedCommand(existingCommand);
        if (upgradedCommand != null) {
            changed = true;
            pluginChild.setPluginCommand(upgradedCommand);
            upgradeStepProperties(pluginChild, existingCommand, upgradedCommand);
        }
        return changed;
    }
    
    /**
     * Works in two passes. The first renames the old command's properties and resets any still at
     * the old default to the new default; the second fills in properties that only the new command
     * defines. Example: old "timeout" with default "30" is renamed to "limit" with default "60"; a
     * step holding "30" ends with limit=60 and timeout cleared, while one holding "45" ends with
     * limit=45.
     */
    public void upgradeStepProperties(PluginCommandActivity pluginChild, 
            Command existingCommand, Command upgradedCommand) {
        
        // first, check the existing fields
        Set<String> coveredPropertyNames = new HashSet<String>();
        PropSheetDef newPropSheetDef = upgradedCommand.getPropSheetDef();
        for (PropDef propDef : existingCommand.getPropSheetDef().getPropDefList()) {
            String propName = propDef.getName();
            String existingValue = pluginChild.getPluginPropertyValue(propName);
            // A missing value counts as empty, so an unset property matches an old default of "".
            if (existingValue == null) {
                existingValue = "";
            }
            
            // compare the existing with the default in the old plugin
            // save default status for later
            final boolean usingDefault = 
                    StringUtils.equals(existingValue, propDef.getDefaultValue());
            
            List<PropertyUpgrade> propertyUpgrades = getPropertyUpgrades(
                    existingCommand, propName);
            if (!propertyUpgrades.isEmpty()) {
                // Only the last entry matters, because getPropertyUpgrades has already followed
                // the rename chain across versions.
                PropertyUpgrade lastPropertyUpgrade = propertyUpgrades.get(
                        propertyUpgrades.size() - 1);
                String newName = lastPropertyUpgrade.getName();
                // An entry that keeps the same name changes nothing; a real rename clears the old
                // key and writes the value under the final name.
                if (!StringUtils.equals(newName, propName)) {
                    pluginChild.setPluginPropertyValue(propName, null);
                    pluginChild.setPluginPropertyValue(newName, existingValue);
                    propName = newName;
                }
            }
            
            if (usingDefault) {
                // If the new command does not define the property, the carried-over value stays as
                // it is.
                PropDef newPropDef = newPropSheetDef.getPropDef(propName);
                if (newPropDef != null) {
                    // update to use new default so that plugin output properties still work
                    pluginChild.setPluginPropertyValue(propName, newPropDef.getDefaultValue());
                }
            }
            // The final name is recorded so that the second pass does not overwrite a value
            // carried over under its new name.
            coveredPropertyNames.add(propName);
        }
        
        // now check if any new fields have come in
        for (PropDef propDef : newPropSheetDef.getPropDefList()) {
            String propDefName = propDef.getName();
            String existingValue = pluginChild.getPluginPropertyValue(propDefName);
            // A new property is filled only when the step has no value for it, so values already
            // present on the step are kept.
            if (!coveredPropertyNames.contains(propDefName) && existingValue == null) {
                // save new default for this plugin
                pluginChild.setPluginPropertyValue(
                        propDefName, propDef.getDefaultValue());
            }
        }
    }
    
    /**
     * Returns null for commands of other plugins. Otherwise it takes the last name in the rename
     * chain (or the current name when there are no upgrades) and looks it up in the new plugin,
     * which can also give null.
     */
    public Command getUpgradedCommand(Command command) {
        Command result = null;
        if (command.getPlugin().getPluginId().equals(newPlugin.getPluginId())) {
            String finalName = command.getName();
            List<CommandUpgrade> upgrades = getCommandUpgradesForCommand(command);
            if (!upgrades.isEmpty()) {
                finalName = upgrades.get(upgrades.size() - 1).getName();
            }
            
            result = newPlugin.getCommandByName(finalName);
        }
        return result;
    }
    
    /**
     * Builds the ordered chain of renames for a command across the migrations between the old and
     * new plugin versions, taking at most one match per migration. An entry matches when its
     * oldName equals the current name, or when it has no oldName and its name equals the current
     * name. After a match, the current name becomes the entry's name. Example: a->b in one
     * migration and b->c in the next returns both entries, ending at c.
     */
    public List<CommandUpgrade> getCommandUpgradesForCommand(Command command) {
        List<CommandUpgrade> result = new ArrayList<CommandUpgrade>();
        
        final AutomationPlugin existingPlugin = command.getPlugin();
        
        String commandName = command.getName();
        
        if (StringUtils.equals(existingPlugin.getPluginId(), newPlugin.getPluginId())) {
            List<PluginVersionMigration> pluginMigrations = 
                    upgradeData.getMigrationsForVersions(
                            existingPlugin.getPluginVersion(), newPlugin.getPluginVersion());
            for (PluginVersionMigration migration : pluginMigrations) {
                for (CommandUpgrade commandUpgrade : migration.getCommandUpgradeList()) {
                    // newname or oldname == commandname
                    if ((StringUtils.equals(commandUpgrade.getName(), commandName)
                            && commandUpgrade.getOldName() == null)
                            || 
                            (StringUtils.equals(commandUpgrade.getOldName(), commandName))) {
                        commandName = commandUpgrade.getName();
                        result.add(commandUpgrade);
                        // Stopping at the first match keeps one migration from renaming the same
                        // command twice.
                        break;
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * Follows the same chain for a single property: for each command upgrade in order, the first
     * matching property entry is taken and the name advanced. An empty list means the property
     * keeps its name.
     */
    public List<PropertyUpgrade> getPropertyUpgrades(Command command, String propertyName) {
        List<PropertyUpgrade> result = new ArrayList<PropertyUpgrade>();
        
        for (CommandUpgrade commandUpgrade : getCommandUpgradesForCommand(command)) {
            for (PropertyUpgrade propertyUpgrade : commandUpgrade.getPropertyUpgradeList()) {
                if ((StringUtils.equals(propertyUpgrade.getName(), propertyName)
                        && propertyUpgrade.getOldName() == null)
                        || 
                        (StringUtils.equals(propertyUpgrade.getOldName(), propertyName))) {
                    propertyName = propertyUpgrade.getName();
                    result.add(propertyUpgrade);
                    break;
                }
            }
        }
        
        return result;
    }
    
    private ComponentProcessFactory getComponentProcessFactory() {
        return FactoryLookup.getComponentProcessFactory();
    }
    
    private FileFactory getFileFactory() {
        return FactoryLookup.getFileFactory();
    }
    
    private ProcessFactory getProcessFactory() {
        return FactoryLookup.getProcessFactory();
    }
    
}
