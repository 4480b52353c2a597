/*
 * Declares how secured persistent processes are created, copied, listed, checked for a valid name,
 * and fetched by handle, by name or by id with an optional version. It also pages through and
 * counts rows recording which processes use an automation plugin, deletes those rows for a
 * process, and saves activities from JSON. getInstance delegates to FactoryLookup, so callers get
 * whichever factory that lookup returns.
 */
package com.torrotix.ds.subsys.process;

import com.torrotix.air.vc.Handle;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.versioned.VCFactoryInterface;
import com.torrotix.ds.persistence.versioned.metadata.ProcessPluginUsageMetadata;
import com.torrotix.ds.plugin.automation.AutomationPlugin;
import com.torrotix.security.SecurityResource;

import java.util.List;
import java.util.UUID;

import org.codehaus.jettison.json.JSONObject;

public interface ProcessFactory extends VCFactoryInterface {

    public static ProcessFactory getInstance() {
        return FactoryLookup.getProcessFactory();
    }

    public SecuredPersistentProcess copySecuredPersistentProcess(String name,
                                                              SecuredPersistentProcess sourceProcess,
                                                              SecurityResource securityResource);

    public SecuredPersistentProcess createSecuredPersistentProcess(String processName, SecurityResource securityResource);

    public List<SecuredPersistentProcess> getAllProcesses();

    public SecuredPersistentProcess getProcess(Handle processHandle);

    public SecuredPersistentProcess getProcess(String name);

    public SecuredPersistentProcess getProcessByNameWithMetadata(String name);

    public SecuredPersistentProcess getProcess(UUID processId);

    /**
     * version is a boxed Integer, so callers can pass null.
     */
    public SecuredPersistentProcess getProcess(UUID processId, Integer version);

    /**
     * Returns one page of usage rows: page counts from 1 and pagesize rows make a page. Each of
     * componentName, processName and stepName that is not null narrows the rows.
     */
    public List<ProcessPluginUsageMetadata> getProcessPluginUsageMetadata(AutomationPlugin plugin,
        int page, int pagesize, String componentName, String processName,
        String stepName);
    
    /**
     * Takes the same filters as the paged query but no page arguments, so the count can be used to
     * size the pages.
     */
    public Long getProcessPluginUsageMetadataTotalRecords(AutomationPlugin plugin, 
        String componentName, String processName, String stepName);

    public void validateProcessName(String name, SecuredPersistentProcess ignoreProcess);

    public void saveActivities(PersistentProcess process, JSONObject submittedJson, String comment) throws Exception;

    public void deleteUnwantedPluginProcessUsageMetadata(UUID processId);

    public List<SecuredPersistentProcess> getProcessesUsingPlugin(AutomationPlugin plugin);
}
