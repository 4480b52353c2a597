/*
 * Creates, copies, looks up and lists processes kept under the "processes/" path of the versioned
 * session, and runs Hibernate queries over process plugin usage metadata. Creating a process
 * checks the "Create Processes" action, then validateProcessName, which calls getProcess(String),
 * which scans getAllProcesses. The name lookups switch the user held by UserLookup to the system
 * user and put the caller back in a finally block, so that user is shared state across these
 * calls. The plugin usage list and count queries share one HQL builder, and each caller must bind
 * exactly the optional parameters the builder added.
 */
package com.torrotix.ds.subsys.process;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.PersistentRecord;
import com.torrotix.air.vc.metadata.RecordMetadataCondition;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.versioned.metadata.ProcessMetadataGenerator;
import com.torrotix.ds.persistence.versioned.metadata.ProcessPluginUsageMetadata;
import com.torrotix.ds.plugin.automation.AutomationPlugin;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.web.rest.security.VCMappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.VCUnmappedSecurityResourceRetriever;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.rest.resourcerole.ResourceRoleParam;
import com.torrotix.security.rest.team.TeamParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.ObjectUtils;
import org.hibernate.Query;

public class VCProcessFactory
        extends AbstractProcessVCFactory
        implements ProcessFactory {

    public static ProcessFactory getInstance() {
        return FactoryLookup.getProcessFactory();
    }

    public SecuredPersistentProcess createSecuredPersistentProcess(String name, SecurityResource resource) {
        String resIdString = resource.getId();
        SecuredPersistentProcess result = new SecuredPersistentProcess(resIdString);

        // The action check runs first, before the name check and before anything is saved.
        result.assertAction("Create Processes");

        // The new, unsaved process is passed as processToTest, so any stored process with the same
        // name, compared case-insensitively, counts as a conflict.
        validateProcessName(name, result);

        result.setName(name);
        // The path is built from the generated id, using the same "processes/" prefix that
        // getAllProcesses and getProcess(UUID) read from.
        result.getPersistenceData().setPath("processes/" + result.getId());
        getSession().saveOrUpdate(result);
        return result;
    }

    public SecuredPersistentProcess copySecuredPersistentProcess(String name, SecuredPersistentProcess sourceProcess,
            SecurityResource resource) {
        // Copying goes through createSecuredPersistentProcess, so the copy gets the same action
        // check and name validation and is saved before the graph and properties are filled in.
        // The source's root activity object is handed to the new graph as is.
        SecuredPersistentProcess result = createSecuredPersistentProcess(name, resource);
        result.getActivityGraph().setRootActivity(sourceProcess.getActivityGraph().getRootActivity());

        PropSheetDef propSheetDef = result.getPropSheetDef();
        PropSheetDef sourcePropSheetDef = sourceProcess.getPropSheetDef();
        for (PropDef propDef : sourcePropSheetDef.getPropDefList()) {
            // Each definition is rebuilt with the new sheet definition as its owner, so the copy's
            // definitions belong to the copy's sheet.
            PropDef propDefCopy = new PropDef(propSheetDef, propDef);
            propSheetDef.addPropDef(propDefCopy);
        }

        PropSheet propSheet = result.getPropSheet();
        PropSheet sourcePropSheet = sourceProcess.getPropSheet();
        for (PropValue propValue : sourcePropSheet.getPropValueList()) {
            PropValue propValueCopy = new PropValue(propValue);
            propSheet.addPropValue(propValueCopy);
        }

        return result;
    }

    public List<SecuredPersistentProcess> getAllProcesses() {

        // Every stored process under the prefix is restored, and processes the current user cannot
        // read are then dropped. The rest are sorted by the natural order of
        // SecuredPersistentProcess.
        List<SecuredPersistentProcess> allProcesses = getSession().restoreAllInPath(SecuredPersistentProcess.class, "processes");
        List<SecuredPersistentProcess> finalResult = new ArrayList<SecuredPersistentProcess>();

        for (SecuredPersistentProcess process : allProcesses) {
            if (process.hasRead()) {
                finalResult.add(process);
            }
        }

        Collections.sort(finalResult);
        return finalResult;
    }

    @Override
    protected PersistentProcess getPersistentProcessForId(UUID id) {
        return getProcess(id);
    }

    public SecuredPersistentProcess getProcess(Handle handle) {
        return (SecuredPersistentProcess) getSession().restore(handle);
    }

    public SecuredPersistentProcess getProcess(UUID id) {
        // The handle uses the same "processes/<id>" path as creation, with version -1, where the
        // overload below takes a caller-given version.
        return getProcess(new Handle("processes/" + id, Integer.valueOf(-1)));
    }

    public SecuredPersistentProcess getProcess(UUID id, Integer version) {
        return getProcess(new Handle("processes/" + id, version));
    }

    @Override
    public SecuredPersistentProcess getProcessByNameWithMetadata(String name) {
        // The name must match exactly through the EQ metadata condition, unlike
        // getProcess(String), which compares case-insensitively. The "processes/%" path pattern
        // limits the search to process records.
        RecordMetadataCondition nameCondition = new RecordMetadataCondition(ProcessMetadataGenerator.class, "name",
                name, RecordMetadataCondition.MetadataComparison.EQ);
        return (SecuredPersistentProcess) getSession().getLatestPersistentWithAllMetadataInPath(
                "processes/%", false, new RecordMetadataCondition[] { nameCondition });
    }

    public SecuredPersistentProcess getProcess(String name) {
        SecuredPersistentProcess result = null;

        SecurityUser user = UserLookup.getUser();
        // Running as the system user stops the hasRead filter in getAllProcesses from hiding
        // processes. The caller's own read permission is applied afterwards by assertRead.
        UserLookup.setUser(UserLookup.getSystemUser());

        try {
            for (SecuredPersistentProcess process : getAllProcesses()) {
                // The first match in sorted order wins, so with two names differing only in case,
                // the earlier one is returned. A null name never matches and yields null.
                if (process.getName().equalsIgnoreCase(name)) {
                    result = process;
                    break;
                }
            }
        }
        finally {
            // The caller is restored even if the scan throws, so the switched identity does not
            // leak out of this method.
            UserLookup.setUser(user);
        }

        if (result != null) {
            result.assertRead();
        }
        return result;
    }

    public void validateProcessName(String name, SecuredPersistentProcess processToTest) {
        SecuredPersistentProcess existingNamedProcess = null;
        SecurityUser user = UserLookup.getUser();
        // getProcess(String) switches users again inside this block and restores the system user
        // on exit. This outer switch makes its final assertRead run as the system user, so a
        // conflicting process the caller cannot read still blocks the name.
        UserLookup.setUser(UserLookup.getSystemUser());

        try {
            existingNamedProcess = getProcess(name);
        }
        finally {
            UserLookup.setUser(user);
        }

        // ObjectUtils.equals accepts nulls. Finding the process being tested, such as when a
        // process keeps its own name, is not a conflict.
        if (existingNamedProcess != null && !ObjectUtils.equals(existingNamedProcess, processToTest)) {
            throw new TranslatableException(
                    "An existing process already uses the process name: %s",
                    new Object[] { name });
        }
    }

    @Override
    public Map<SecurityResource, Set<SecurityResourceRole>> getMappedSecurityResources(TeamParam teamParam) {
        // Resources are retrieved by the "Process" type string, the same one the unmapped lookup
        // below uses.
        return new VCMappedSecurityResourceRetriever("Process")
                        .retrieveMappedSecurityResources(teamParam);
    }

    @Override
    public List<SecurityResource> getUnmappedSecurityResources(
            TeamParam team, ResourceRoleParam role, String nameFilterString) {
        return new VCUnmappedSecurityResourceRetriever("Process")
                        .retrieveUnmappedSecurityResources(team, role, nameFilterString);
    }

    @Override
    public List<ProcessPluginUsageMetadata> getProcessPluginUsageMetadata(AutomationPlugin plugin,
                                                                          int page, int pagesize,
                                                                          String componentName,
                                                                          String processName,
                                                                          String stepName)
    {
        // Passing false selects whole metadata rows. The ordering is added only here, because the
        // count query cannot use it.
        String queryString = generateBasePluginUsageQuery(plugin, componentName, processName, stepName, false);
        queryString += " order by comp.name, ppum.componentTemplateName, ppum.processName, command.name asc";

        Query query = UDTxManagerLookup.get().getSession().createQuery(queryString);

        query.setParameter("plugin", plugin);
        if (componentName != null) {
            // The value is wrapped in % for a substring LIKE match. It is bound only under the
            // same null test the builder used to add the clause, so the parameters and the query
            // text stay in step.
            query.setParameter("componentName", "%" + componentName + "%");
        }
        if (processName != null) {
            query.setParameter("processName", "%" + processName + "%");
        }
        if (stepName != null) {
            query.setParameter("stepName", "%" + stepName + "%");
        }

        query.setMaxResults(pagesize);
        // Pages start at 1. For example, page 3 with pagesize 20 skips 40 rows and returns up to
        // 20.
        query.setFirstResult(pagesize * (page - 1));
        return query.list();
    }

    @Override
    public Long getProcessPluginUsageMetadataTotalRecords(AutomationPlugin plugin,
                                                          String componentName,
                                                          String processName,
                                                          String stepName) {
        // The count query uses the same filters as the list query, so the total agrees with the
        // pages.
        String queryString = generateBasePluginUsageQuery(plugin, componentName, processName, stepName, true);

        Query query = UDTxManagerLookup.get().getSession().createQuery(queryString);

        query.setParameter("plugin", plugin);
        if (componentName != null) {
            query.setParameter("componentName", "%" + componentName + "%");
        }
        if (processName != null) {
            query.setParameter("processName", "%" + processName + "%");
        }
        if (stepName != null) {
            query.setParameter("stepName", "%" + stepName + "%");
        }

        // A count projection returns a single Long.
        return (Long) query.uniqueResult();
    }

    @Override
    public void deleteUnwantedPluginProcessUsageMetadata(UUID processId) {
        // Removes every usage metadata row for the given process id as one bulk HQL delete.
        String queryString = " delete from ProcessPluginUsageMetadata where "
                                            + "  processId = :processId";

        Query query = UDTxManagerLookup.get().getSession().createQuery(queryString);

        query.setParameter("processId", processId);

        query.executeUpdate();
    }

    @Override
    public List<SecuredPersistentProcess> getProcessesUsingPlugin(AutomationPlugin plugin) {
        List<SecuredPersistentProcess> result = new ArrayList<SecuredPersistentProcess>();

        // The subquery collects distinct record ids whose usage rows are of type GENERIC and point
        // to this plugin's id. The outer query loads those records, and each one is then turned
        // back into a process through the versioned session.
        Query query = UDTxManagerLookup.get().getSession()
                .createQuery("   select record "
                        + " from PersistentRecord record "
                        + "where record.id in ("
                        + "   select distinct ppum.record.id "
                        + "   from ProcessPluginUsageMetadata ppum "
                        + "   where "
                        + "       ppum.command.automationPlugin.pluginId = :pluginId "
                        + "   and "
                        + "       ppum.type = 'GENERIC' "
                        + ")");
        query.setParameter("pluginId", plugin.getPluginId());

        List<PersistentRecord> records = query.list();
        for (PersistentRecord record : records) {
            SecuredPersistentProcess process = (SecuredPersistentProcess) getSession().getPersistentForRecord(record);
            result.add(process);
        }

        return result;
    }

    private String generateBasePluginUsageQuery(AutomationPlugin plugin, String componentName,
                                                String processName, String stepName,
                                                boolean getCount)
    {
        String queryString;
        // getCount only changes the projection. The joins and filters below are the same in both
        // modes.
        if (getCount) {
            queryString = " select    count(ppum)";
        }
        else {
            queryString = " select   ppum";
        }
        queryString +=  " from   ProcessPluginUsageMetadata ppum "
                        + "  left join ppum.component as comp "
                        + "  left join ppum.command as command "
                        + "where command.automationPlugin = :plugin";

        if (componentName != null) {
            // A component filter matches either the component's name or the stored template name,
            // both against the same bound pattern.
            queryString += " and (comp.name like :componentName "
                                            + "   or ppum.componentTemplateName like :componentName)";
        }

        if (processName != null) {
            queryString += " and ppum.processName like :processName";
        }

        if (stepName != null) {
            queryString += " and command.name like :stepName";
        }

        return queryString;
    }
}
