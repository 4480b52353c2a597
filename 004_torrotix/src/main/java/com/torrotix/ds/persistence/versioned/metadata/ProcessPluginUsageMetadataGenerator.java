/*
 * Rebuilds the plugin-command usage rows for a process record: it walks the process's activity
 * graph, collects the distinct plugin command ids, resolves each through the automation plugin
 * factory and emits one ProcessPluginUsageMetadata per command found. Component processes are
 * tagged COMPONENT and carry their component and template; secured processes are tagged GENERIC
 * with those fields null. Unless the caller asks to skip removal, existing usage rows for the
 * process id are deleted through the process factory before new ones are built, and a deleted
 * record gets none. Filters limit it to process records whose path segments are UUID-shaped.
 */
package com.torrotix.ds.persistence.versioned.metadata;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.PersistentRecord;
import com.torrotix.air.vc.metadata.PreStartRecordMetadataGenerator;
import com.torrotix.air.vc.metadata.RecordMetadata;
import com.torrotix.air.workflow.Activity;
import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.automation.AutomationPluginFactory;
import com.torrotix.ds.plugin.automation.Command;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.workflow.VersionedActivityGraph;
import com.torrotix.ds.subsys.deploy.workflow.activity.PluginCommandActivity;
import com.torrotix.ds.subsys.process.PersistentProcess;
import com.torrotix.ds.subsys.process.ProcessFactory;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class ProcessPluginUsageMetadataGenerator implements PreStartRecordMetadataGenerator {
    
    private static final String COMPONENT_TYPE = "COMPONENT";
    private static final String GENERIC_TYPE = "GENERIC";
    
    private final static Logger log = Logger.getLogger(ProcessPluginUsageMetadataGenerator.class);
    
    @Override
    public Collection<RecordMetadata> generateMetadata(PersistentRecord record, Persistent obj) {
        // The two-argument form always performs removal first, passing skipMetadataRemoval as
        // false.
        return this.generateMetadata(record, obj, false);
    }

    
    @Override
    public Collection<RecordMetadata> generateMetadata(
            PersistentRecord rec, Persistent obj, boolean skipMetadataRemoval) {
        Set<RecordMetadata> meta = new HashSet<RecordMetadata>();
        
        // ComponentProcess is tested first, so an object that is both a ComponentProcess and a
        // SecuredPersistentProcess is labelled COMPONENT; anything else returns the empty set
        // unchanged.
        if (obj instanceof ComponentProcess) {
            ComponentProcess comp = (ComponentProcess) obj;
            meta = generateMetadata(rec, comp, COMPONENT_TYPE, skipMetadataRemoval);
        }
        else if (obj instanceof SecuredPersistentProcess) {
            SecuredPersistentProcess proc = (SecuredPersistentProcess)obj;
            meta = generateMetadata(rec, proc, GENERIC_TYPE, skipMetadataRemoval);
        }
        
        return meta;
    }


    @Override
    public Collection<GeneratorFilter> getFilters() {
        Set<GeneratorFilter> filters = new HashSet<GeneratorFilter>();
        // Each underscore matches exactly one character, so each id slot accepts only a
        // 36-character segment grouped 8-4-4-4-12 with hyphens; a path such as
        // components/x/processes/y with short segments is not matched.
        filters.add(new GeneratorFilter(GeneratorFilterField.PATH,
                    GeneratorFilterComparison.LIKE,
                    "components/________-____-____-____-____________/processes/________-____-____-____-____________")); //$NON-NLS$
        filters.add(new GeneratorFilter(GeneratorFilterField.PATH,
                    GeneratorFilterComparison.LIKE,
                    "componentTemplates/________-____-____-____-____________/processes/________-____-____-____-____________")); //$NON-NLS$
        filters.add(new GeneratorFilter(GeneratorFilterField.PATH,
                    GeneratorFilterComparison.LIKE,
                    "processes/________-____-____-____-____________")); //$NON-NLS$
         return filters;
    }


    @Override
    public String getGeneratorDisplayName() {
        return TranslateUtil.i18n("Process Plugin Usage Metadata Generator"); //$NON-NLS$
    }

    @Override
    public int getGeneratorVersion() {
        return 1;
    }

    /**
     * Indicate the name of the metadata table used for the records.
     * @return The table name used by the generator.
     */
    public String getMetadataTableName() {
        // Returns the entity's simple class name, not the ds_plugin_usage_metadata name given in
        // its @Table annotation.
        return "ProcessPluginUsageMetadata";
    }

    
    private Set<RecordMetadata> generateMetadata(PersistentRecord rec, PersistentProcess process,
                                    String type, boolean skipMetadataRemoval) {
        Set<RecordMetadata> meta = new HashSet<RecordMetadata>();
        
        // Example: with skipMetadataRemoval false and a record marked deleted, old rows for the
        // process id are removed and an empty set is returned; with it true, neither the delete
        // nor the deleted check runs and rows are always built.
        if (!skipMetadataRemoval) {
            // remove the unwanted metadata for the process
            getProcessFactory().deleteUnwantedPluginProcessUsageMetadata(process.getId());
            if (!process.getPersistenceData().isDeleted()){
                // add the metadata for the process
                meta = getMetadata(rec, process, type);
            }
        }
        else {
            // add the metadata for the process
            meta = getMetadata(rec, process, type);
        }
        
        return meta;
    }
    
    
    private Set<RecordMetadata> getMetadata(PersistentRecord rec, PersistentProcess process, String type) {
        Set<RecordMetadata> meta = new HashSet<RecordMetadata>();
        
        // get a list of all of the command IDs
        Set<UUID> commandIds = getCommandIds(process);
        // Ids come from a Set, so a command used by three activities in one graph still produces a
        // single row.
        for (UUID commandId : commandIds) {
            Command command = getAutomationPluginFactory().getCommandForId(commandId);
            // A command id the factory cannot resolve is logged with the process name, id and
            // relative version, and left out rather than failing the whole record.
            if (command != null) {
                // create a new metadata object for the command ID
                String name = process.getName();
                Component component = null;
                String componentTemplateName = null;
                UUID componentTemplateId = null;
                
                if (type.equals(COMPONENT_TYPE)) {
                    // The cast holds because COMPONENT is passed only from the ComponentProcess
                    // branch above; the component template is optional, leaving its name and id
                    // null when absent.
                    ComponentProcess componentProc = (ComponentProcess)process;
                    component = componentProc.getComponent();
                    ComponentTemplate ct = componentProc.getComponentTemplate();
                    if (ct != null) {
                        componentTemplateName = ct.getName();
                        componentTemplateId = ct.getId();
                    }
                }
                RecordMetadata usageMetadata = new ProcessPluginUsageMetadata(rec, command, component, componentTemplateName, 
                        componentTemplateId, name, process.getId(), type);
                
                // add the metadata object to a list
                meta.add(usageMetadata);
            } else {
                // Missing command from deploy workflow, don't add metadata
                log.warn("command with id " + commandId.toString() 
                     +  " is missing for process: " 
                     + process.getName() + " (" + process.getId() 
                     + " at version " + process.getPersistenceData().getRelativeVersion() + ")");
            }
        }
        
        return meta;
    }
    
    
    private Set<UUID> getCommandIds(PersistentProcess process) {
        Set<UUID> commandIds = new HashSet<UUID>();
        // The graph must be a VersionedActivityGraph, as it is cast unconditionally.
        VersionedActivityGraph graph = (VersionedActivityGraph) process.getActivityGraph();
        
        // walk the graph to get the command IDs for all of the PluginCommandActivitys
        Activity rootActivity = graph.getRootActivity();
        
        // A graph with no root activity yields an empty id set, and so no usage rows.
        if (rootActivity != null) {
            List<Activity> allChildren = rootActivity.getDescendantsWithClass(PluginCommandActivity.class);
            for (Activity child : allChildren) {
                PluginCommandActivity cmdActivity = (PluginCommandActivity) child;
                UUID commandId = cmdActivity.getPluginCommandId();
                commandIds.add(commandId);
            }
        }
        return commandIds;
    }
    

    
    /**
     * Factories are looked up through FactoryLookup on every call rather than held in fields.
     */
    private AutomationPluginFactory getAutomationPluginFactory() {
        return FactoryLookup.getAutomationPluginFactory();
    }
    
    private ProcessFactory getProcessFactory() {
        return FactoryLookup.getProcessFactory();
    }

    @Override
    public UUID getLockId() {
        return ServerConstants.PROCESS_PLUGIN_USAGE_META_LOCK;
    }
}
