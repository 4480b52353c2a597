package com.torrotix.ds.subsys.deploy.config.component_process;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.vc.Commit;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.PersistentRecord;
import com.torrotix.air.vc.metadata.RecordMetadataCondition;
import com.torrotix.ds.Features;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.persistence.versioned.metadata.ProcessMetadataGenerator;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.plugin.automation.AutomationPlugin;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.HasComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.inventory.InventoryChange;
import com.torrotix.ds.subsys.process.AbstractProcessVCFactory;
import com.torrotix.ds.subsys.process.PersistentProcess;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.Query;

public class ComponentProcessFactory extends AbstractProcessVCFactory {
    private static final Logger log = Logger.getLogger(ComponentProcessFactory.class);
    /**
     * This is an eager singleton; the private constructor keeps getInstance the only source.
     */
    private static ComponentProcessFactory instance =
        new ComponentProcessFactory();

    public static ComponentProcessFactory getInstance() {
        return instance;
    }

    private ComponentProcessFactory() {
        super();
    }

    /**
     * Creates a new ComponentProcess for an associated ComponentTemplate
     * @param componentTemplate the component template for which to create the process
     * @param name the unique name of the component process
     * @return a new ComponentProcess
     */
    public ComponentProcess createComponentProcess(ComponentTemplate componentTemplate,
            String name) throws Exception {
        PromotedComponentProcess result = new PromotedComponentProcess(componentTemplate, name);

        // look at all components on the template, and search for a non-deleted process
        // with the same name

        // impersonate the admin user so we have permission to read all persistence on the system
        SecurityUser currentUser = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getAdminUser());

        // The try opens right after the switch to the admin user, so the finally puts the caller's
        // user back even when the duplicate-name exception is thrown.
        try {
            List<Component> templateComponents =
                DeployConfigFactory.getInstance().getAllComponentsForLatestTemplate(
                    componentTemplate);
            for (Component component : templateComponents) {
                for (ComponentProcess componentProcess : component.getComponentProcessList()) {
                    // The name match is exact and case-sensitive, and a deleted process never
                    // blocks the name. The lookup methods in this class compare names ignoring
                    // case.
                    if (componentProcess.getName().equals(name)
                            && !componentProcess.getPersistenceData().isDeleted()) {
                        // This throws before saveOrUpdate, so nothing is persisted when the name
                        // is already taken.
                        throw new TranslatableException("The component %s already contains"
                                + " a process named %s.", new Object[]{component.getName(), name});
                    }
                }
            }
        }
        finally {
            // change the security context back to the current user
            UserLookup.setUser(currentUser);
        }

        saveNewProcess(result);

        return result;
    }


    /**
     * This is used for creating a Component Process based on a copy
     * @param componentTemplate the component template for which to create the process
     * @param source the source component process of which to clone
     * @return a new ComponentProcess
     */
    public ComponentProcess createComponentProcess(ComponentTemplate componentTemplate, ComponentProcess source) {

        // The name must be unique among the template's processes and the processes of every
        // component using the template.
        String componentProcessName =
            getInstance().getUniqueProcessName(componentTemplate, source.getName());

        PromotedComponentProcess result = new PromotedComponentProcess(componentTemplate, componentProcessName);

        // Values are copied before the save so the first stored version already holds them.
        setValuesFromCopy(result, source);

        saveNewProcess(result);

        return result;
    }

    /**
     * Creates a new ComponentProcess for the associated Component.
     * @param component the Component for which to create the ComponentProcess
     * @param name the unique name of the new ComponentProcess
     * @return a new ComponentProcess
     */
    public ComponentProcess createComponentProcess(Component component, String name) {
        // The permission check runs before the process is built or saved.
        component.assertAction("Manage Processes");

        PromotedComponentProcess result = new PromotedComponentProcess(component, name);
        saveNewProcess(result);

        return result;
    }

    /**
     * This is used for creating a Component Process based on a copy
     * @param component the component for which to create the process name on
     * @param source the source component process of which to clone
     * @return a new ComponentProcess
     */
    public ComponentProcess createComponentProcess(Component component, ComponentProcess source) {
        component.assertAction("Manage Processes");

        String originalName = source.getName();
        String componentProcessName = originalName;
        // getComponentProcessForName ignores case and also searches the component's template, so a
        // name that clashes only by case, or only with a template process, counts as taken.
        ComponentProcess existingProcess = getInstance().getComponentProcessForName(
            component, componentProcessName);
        boolean exists = (existingProcess != null);

        // Candidates run "Deploy", "Deploy (copy)", "Deploy (copy 2)", "Deploy (copy 3)" and so
        // on. The count starts at 1 for the bare "(copy)" form and is 2 by the time the numbered
        // form is first used.
        int copyCount = 1;
        while (exists) {
            if (copyCount == 1) {
                componentProcessName = TranslateUtil.getInstance().getValue(
                    "%s (copy)", new Object[] { originalName });
            }
            else {
                componentProcessName = TranslateUtil.getInstance().getValue("%s (copy %s)",
                    new Object[] { originalName, copyCount });
            }

            ComponentProcess existingCopy = getInstance().getComponentProcessForName(
                component, componentProcessName);
            // Each candidate costs a fresh lookup that reloads the component's and the template's
            // processes. The loop stops at the first candidate that neither holds.
            exists = (existingCopy != null);
            copyCount++;
        }

        PromotedComponentProcess result = new PromotedComponentProcess(component, componentProcessName);

        setValuesFromCopy(result, source);

        saveNewProcess(result);

        return result;
    }


    /**
     * Copies values from a source component process into a target component process
     * @param target the target component process
     * @param source the source component process
     */
    private void setValuesFromCopy(ComponentProcess target, ComponentProcess source) {

        target.setDescription(source.getDescription());
        target.setTakesVersion(source.isTakesVersion());
        // Only the root activity is transferred. The target keeps the activity graph object it was
        // constructed with.
        target.getActivityGraph().setRootActivity(source.getActivityGraph().getRootActivity());
        target.setPropSheetDef(source.getPropSheetDef());
        target.setDefaultWorkingDir(source.getDefaultWorkingDir());
        target.setInventoryActionType(source.getInventoryActionType());
        target.setStatus(source.getStatus());
        target.setRequiredRoleId(source.getRequiredRoleId());
    }



    /**
     * Returns all of the ComponentProcesses.
     * @return all of the ComponentProcesses
     */
    public List<ComponentProcess> getAllComponentProcesses() {
        List<ComponentProcess> result = new ArrayList<ComponentProcess>();

        // The % signs are LIKE wildcards, so both component-owned and template-owned process paths
        // match.
        result.addAll(restoreAllLikePath(ComponentProcess.class,
                "component%process%"));

        // The result is sorted by ComponentProcess's natural ordering.
        Collections.sort(result);

        return result;
    }

    /**
     * Gets the ComponentProcesses of a Component.
     * @param component the Component of interest
     * @return the ComponentProcesses of a Component
     */
    public List<ComponentProcess> getComponentProcesses(Component component) {
        List<ComponentProcess> result = new ArrayList<ComponentProcess>();

        result.addAll(restoreAllInPath(
                ComponentProcess.class, "components/" + component.getId()
                        + "/processes"));

        Collections.sort(result);

        return result;
    }

    /**
     * Gets the ComponentProcesses of a user specified ComponentTemplate.
     * @param componentTemplate the ComponentTemplate for which to retrieve the ComponentProcesses
     * @return the ComponentProcesses of the specified ComponentTemplate
     */
    public List<ComponentProcess> getComponentProcesses(ComponentTemplate
    		componentTemplate) {
        List<ComponentProcess> result = new ArrayList<ComponentProcess>();

        // A commit of 0 reads the latest processes. Any other commit reads the processes as they
        // stood at the template's commit.
        if (componentTemplate.getPersistenceData().getCommit() == 0) {
            result.addAll(restoreAllInPath(
                    ComponentProcess.class, "componentTemplates/" + componentTemplate.getId()
                    + "/processes"));
        } else {
            result.addAll(restoreAllInPathForCommit(
            ComponentProcess.class, "componentTemplates/" + componentTemplate.getId()
                    + "/processes", Long.valueOf(componentTemplate.getPersistenceData().getCommit())));
        }

        Collections.sort(result);

        return result;
    }

    /**
     * This always reads the latest processes, whatever commit the template carries, and leaves the
     * result unsorted.
     */
    public List<ComponentProcess> getLatestComponentProcesses(ComponentTemplate
            componentTemplate) {

        return restoreAllInPath(ComponentProcess.class,
            "componentTemplates/" + componentTemplate.getId() + "/processes");
    }

    /**
     * Gets the ComponentProcess for the given name.  First checks on the
     * Component, then checks on the associated ComponentTemplate
     * @param component the Component in which to look
     * @param name the name of the ComponentProcess in the Component
     * @return the ComponentProcess for the name
     */
    public ComponentProcess getComponentProcessForName(Component component,
            String name) {
        // Processes on the component are searched before those on its template, so the component's
        // own process shadows a template process with the same name. The first case-insensitive
        // match is used, and null is returned when neither has one.
        ComponentProcess result = null;

        List<ComponentProcess> componentProcesses = getComponentProcesses(component);
        for (ComponentProcess componentProcess : componentProcesses) {
            if (componentProcess.getName().equalsIgnoreCase(name)) {
                result = componentProcess;
                break;
            }
        }

        if (result == null) {
            ComponentTemplate template = component.getComponentTemplate();
            if (template != null) {
                List<ComponentProcess> templateProcesses = getComponentProcesses(template);

                for (ComponentProcess componentProcess : templateProcesses) {
                    if (componentProcess.getName().equalsIgnoreCase(name)) {
                        result = componentProcess;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Gets the ComponentProcess for the given name.
     * @param component the Component in which to look
     * @param name the name of the ComponentProcess in the Component
     * @return the ComponentProcess for the name
     */
    public ComponentProcess getComponentProcessForNameByMetadata(
                                                    Component component,
                                                    String name) {
        RecordMetadataCondition condition = new RecordMetadataCondition(ProcessMetadataGenerator.class,
                "name", name,
                RecordMetadataCondition.MetadataComparison.EQ);

        UUID componentId = component.getId();
        UUID templateId = null;
        if (component.getComponentTemplate() != null) {
            templateId = component.getComponentTemplate().getId();
        }

        List<Persistent> latestPersistent = VCUtil.getInstance().getSession()
            .getLatestPersistentsWithAllMetadata(condition);

        ComponentProcess result = null;
        for (Persistent p : latestPersistent) {
            if (p instanceof ComponentProcess) {
                if (!p.getPersistenceData().isDeleted()) {
                    // Only a non-deleted process owned by this component, or by the component's
                    // template, is returned. With no template, templateId is null and only the
                    // component id can match.
                    result = (ComponentProcess) p;
                    UUID resultTemplateId = result.getComponentTemplateId();
                    UUID resultComponentId = result.getComponentId();
                    // process must belong to either the component or the template
                    // the component belongs to
                    if ((resultTemplateId != null && resultTemplateId.equals(templateId))
                            || (resultComponentId != null && resultComponentId.equals(componentId))) {
                        return result;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Creates a map of the componentID to its associated component process, searches both components on the component
     * templates as well as if the componentId had a component process directly assocated with the componentId.
     *
     * @param components the Component in which to look
     * @param name the name of the ComponentProcess in the Component
     * @return the ComponentProcess for the name
     */
    public Map<UUID, ComponentProcess> getComponentProcessForComponentsByName(List<Component> components, String name) {
        //create map of id to componentProcess
        Map<UUID, ComponentProcess> uuid2process = getComponentProcessMapForName(name);
        Map<UUID, ComponentProcess> componentId2Process = new HashMap<UUID, ComponentProcess>();

        for (Component component : components) {
            UUID componentId = component.getId();
            UUID templateId = component.getTemplateId();
            ComponentProcess process = null;
            // The template's process wins over one owned by the component itself, which is the
            // reverse of getComponentProcessForName. A component with no match gets no entry in
            // the returned map, not a null value.
            if(uuid2process.containsKey(templateId)){
                process = uuid2process.get(templateId);
            } else if(uuid2process.containsKey(componentId)){
                process = uuid2process.get(componentId);
            }
            if(process != null) {
                componentId2Process.put(componentId, process);
            }
        }

        return componentId2Process;
    }

    /**
     * Generates a map of id to ComponentProcess for the Component Processes with a given name.
     *
     * @param name the name of the ComponentProcess
     * @return a map of the owning component and component template ids to their component processes
     */
    private Map<UUID, ComponentProcess> getComponentProcessMapForName(String name) {
        RecordMetadataCondition condition = new RecordMetadataCondition(ProcessMetadataGenerator.class,
                "name", name,
                RecordMetadataCondition.MetadataComparison.EQ);

        Map<UUID, ComponentProcess> uuid2Process = new HashMap<UUID, ComponentProcess>();

        List<Persistent> latestPersistent = VCUtil.getInstance().getSession()
                .getLatestPersistentsWithAllMetadata(condition);

        // Every latest ComponentProcess record with this name is kept unless it is marked
        // deleted. When two records share an owner id, the later one in the list replaces the
        // earlier.
        ComponentProcess result = null;
        for (Persistent p : latestPersistent) {
            if (p instanceof ComponentProcess && !p.getPersistenceData().isDeleted()) {
                result = (ComponentProcess) p;
                UUID resultTemplateId = result.getComponentTemplateId();
                UUID resultComponentId = result.getComponentId();
                if(resultTemplateId != null) {
                    uuid2Process.put(resultTemplateId, result);
                }
                if(resultComponentId != null) {
                    uuid2Process.put(resultComponentId, result);
                }
            }
        }

        return uuid2Process;
    }

    /**
     * Return a process name that doesn't currently exist
     * @param componentTemplate The component template to add the process to
     * @param processName the name to start with, to ensure uniqueness
     * @return unique process name
     */
    public String getUniqueProcessName(ComponentTemplate componentTemplate, String processName) {
        String result = processName;
        // The set compares names exactly, so a name differing only by case is not treated as taken
        // here.
        Set<String> processNames = new HashSet<String>();

        // The template's processes are read at the template's own commit, or the latest when that
        // commit is 0.
        List<ComponentProcess> componentProcessList =
            getComponentProcesses(componentTemplate);

        // Populate the set with processes already set directly on the template
        for (ComponentProcess componentProcess : componentProcessList) {
            processNames.add(componentProcess.getName());
        }

        // Add the processes set directly on all components using the template
        List<Component> componentsUsingTemplate =
            DeployConfigFactory.getInstance().getAllComponentsForTemplate(
                componentTemplate);
        for (Component component : componentsUsingTemplate) {

            List<ComponentProcess> processes = getComponentProcesses(component);
            for (ComponentProcess process : processes) {
                processNames.add(process.getName());
            }
        }

        int copyCount = 1;
        // Each pass yields a new distinct candidate, so the loop ends once one is absent from the
        // finite set.
        while (processNames.contains(result)) {
            if (copyCount == 1) {
                result = TranslateUtil.getInstance().getValue(
                    "%s (copy)", new Object[] { processName });
            }
            else {
                result = TranslateUtil.getInstance().getValue("%s (copy %s)",
                    new Object[] { processName, copyCount });
            }
            copyCount++;
        }

        return result;
    }


    /**
     * Checks if the given process name collides with any other component processes defined
     * on the given component template, and optionally any components using the same template
     * @param componentTemplate the component template for which to check process names
     * @param thisProcess the process being checked
     * @param name the name in question
     * @param checkLinkedComponents check for collisions with process on linked components
     * @return the template or the component holding the colliding process; null if none collides
     */
    public HasComponentProcess findObjectWithCollidingProcess(ComponentTemplate componentTemplate,
            ComponentProcess thisProcess, String name, boolean checkLinkedComponents) {

        List<ComponentProcess> componentProcessList =
            getComponentProcesses(componentTemplate);

        // first check amongst the template's processes
        for (ComponentProcess componentProcess : componentProcessList) {
            // A process on the template other than thisProcess collides on an exact,
            // case-sensitive name match.
            if (componentProcess.getName().equals(name) && !thisProcess.equals(componentProcess)) {
                return componentTemplate;
            }
        }

        if (checkLinkedComponents) {
            List<Component> componentsUsingTemplate =
                DeployConfigFactory.getInstance().getAllComponentsForTemplate(componentTemplate);
            // These timings only feed the debug log lines and do not affect the result.
            long start = System.currentTimeMillis();
            for (Component component : componentsUsingTemplate) {
                long begin = System.currentTimeMillis();
                List<ComponentProcess> processes = getComponentProcesses(component);
                // Processes on linked components are not compared with thisProcess; any exact name
                // match counts as a collision.
                for (ComponentProcess process : processes) {
                    if (process.getName().equals(name)) {
                        return component;
                    }
                }
                log.debug(String.format("Checking component %s took: %d miliseconds",
                        component.getName(), (System.currentTimeMillis() - begin)));
            }
            log.debug(String.format("Searching %d components for processes named %s "
                    + "took %d miliseconds", componentsUsingTemplate.size(), name,
                    (System.currentTimeMillis() - start)));
        }

        return null;
    }

    /**
     * Gets the ComponentProcess for a ComponentTemplate with the given
     * name.
     * @param componentTemplate the ComponentTemplate for which to retrieve the
     *        named ComponentProcess
     * @param name the name of the ComponentProcess for the ComponentTemplate
     * @return the ComponentProcess for the given ComponentTemplate with the
     *         given name
     */
    public ComponentProcess getComponentProcessForName(
    		ComponentTemplate componentTemplate, String name) {
        ComponentProcess result = null;

        List<ComponentProcess> componentProcesses = getComponentProcesses(componentTemplate);
        for (ComponentProcess componentProcess : componentProcesses) {
            if (componentProcess.getName().equalsIgnoreCase(name)) {
                result = componentProcess;
                break;
            }
        }

        return result;
    }

    /**
     * Gets the ComponentProcess with the given id.  The ComponentProcess will
     * be the latest version.
     * @param componentProcessId the id of the ComponentProcess to retrieve
     * @return the latest version of the ComponentProcess with the given id
     */
    public ComponentProcess getComponentProcessForId(UUID componentProcessId) {
        List<Persistent> latestPersistents = VCUtil.getInstance().getSession()
                .getLatestPersistentsWithAllMetadata(
                        new RecordMetadataCondition(ProcessMetadataGenerator.class,
                                "id", componentProcessId.toString(),
                                RecordMetadataCondition.MetadataComparison.EQ));

        ComponentProcess result = null;
        // Exactly one non-draft record must match the id. With none or several, null is returned.
        for (Persistent persistent : latestPersistents) {
            if (!(persistent instanceof DraftComponentProcess)) {
                if (result != null) {
                    return null;
                }
                result = (ComponentProcess) persistent;
            }
        }

        return result;
    }

    /**
     * Gets the ComponentProcess with the given id with the base commit of
     * the associated component template.  If the base commit of the component
     * template is greater than the given component process, then the given
     * component process is used.
     * @param template the ComponentTemplate from which to get the component
     *        process id
     * @param componentProcessId the id of the ComponentProcess to retrieve
     * @return the ComponentProcess of the appropriate version
     */
    public ComponentProcess getComponentProcessForId(
        ComponentTemplate template, UUID componentProcessId) {

        ComponentProcess result =
            getComponentProcessForId(componentProcessId);
        // Only template-owned processes are pinned to the template's commit. A process owned by a
        // component is always returned at its latest version.
        if (result != null && template != null
            && result.getComponentTemplateId() != null) {

            long templateCommit = template.getPersistenceData().getCommit();

            // A process newer than the template's commit is reloaded as it stood at that commit.
            // For example, with a template at commit 40 and a process last changed at 55, the
            // process is read at 40. A process last changed at 30 is returned as is.
            if (result.getPersistenceData().getCommit() > templateCommit) {
                String path = result.getPersistenceData().getPath();
                result = restoreForCommit(
                    ComponentProcess.class, path, templateCommit);
            }
        }

        return result;
    }

    /**
     * Gets the ComponentProcess with the given id and version.  If the version
     * is -1, then the latest version of the ComponentProcess is returned.
     * @param componentProcessId the id of the ComponentProcess to retrieve
     * @param version the version of the ComponentProcess to retrieve
     * @return the ComponentProcess with the given id and version
     */

    public ComponentProcess getComponentProcessForId(
            UUID componentProcessId, Integer version) {
        ComponentProcess result = getComponentProcessForId(componentProcessId);

        if (result != null) {
            int latestVersion =
                result.getPersistenceData().getRelativeVersion();
            // A version of -1 means latest. The version must not be null, because intValue is
            // called on it. The process is reloaded only when the requested version differs from
            // the latest.
            if (version.intValue() != -1 && latestVersion != version.intValue()) {
                String path = result.getPersistenceData().getPath();
                result = restore(ComponentProcess.class, path, version);
            }
        }

        return result;
    }

    /**
     * Gets the ComponentProcess with the given id and commit.
     * @param componentProcessId the id of the ComponentProcess to retrieve
     * @param commit the commit of the ComponentProcess to retrieve
     * @return the ComponentProcess with the given id and commit
     */
    public ComponentProcess getComponentProcessForCommit(
            UUID componentProcessId, Long commit) {
        ComponentProcess result = getComponentProcessForId(componentProcessId);

        if (result != null) {
            long latestCommit =
                result.getPersistenceData().getCommit();
            // The commit must not be null. The process is reloaded at that commit only when it
            // differs from the latest commit.
            if (latestCommit != commit.longValue()) {
                String path = result.getPersistenceData().getPath();
                result = restoreForCommit(ComponentProcess.class, path, commit);
            }
        }

        return result;
    }

    public ComponentProcess getComponentProcessForPath(
            String path, Integer version) {
        return restore(ComponentProcess.class, path, version);
    }


    /**
     * Gets the ComponentProcess whose name matches (ignoring case) among the latest processes of a
     * ComponentTemplate, whatever commit the template carries.
     */
    public ComponentProcess getLatestComponentProcessForName(ComponentTemplate componentTemplate,
            String name) {
        ComponentProcess result = null;

        for (ComponentProcess componentProcess : getLatestComponentProcesses(componentTemplate)) {
            if (componentProcess.getName().equalsIgnoreCase(name)) {
                result = componentProcess;
                break;
            }
        }

        return result;
    }

    /**
     * Gets every component process (at each stored version) that has a step of the given plugin.
     * Like the generic process lookup, the results are not filtered by read permission.
     */
    public List<ComponentProcess> getAllComponentProcessesUsingPlugin(AutomationPlugin plugin) {
        List<ComponentProcess> result = new ArrayList<ComponentProcess>();

        Query query = UDTxManagerLookup.get().getSession()
                .createQuery("   select record "
                        + " from PersistentRecord record "
                        + "where record.id in ("
                        + "   select distinct ppum.record.id "
                        + "   from ProcessPluginUsageMetadata ppum "
                        + "   where "
                        + "       ppum.command.automationPlugin.pluginId = :pluginId "
                        + "   and "
                        + "       ppum.type = 'COMPONENT' "
                        + ")");
        query.setParameter("pluginId", plugin.getPluginId());

        List<PersistentRecord> records = query.list();
        for (PersistentRecord record : records) {
            result.add((ComponentProcess) getSession().getPersistentForRecord(record));
        }

        return result;
    }

    /**
     * Gets the draft of the ComponentProcess with the given id, at its latest version.
     * @return the draft, or null if the process has none
     */
    public DraftComponentProcess getDraftComponentProcessForId(UUID componentProcessId) {
        return getComponentProcessForId(componentProcessId, DraftComponentProcess.class);
    }

    /**
     * Gets the draft of the ComponentProcess with the given id and version. If the version is -1,
     * the latest version of the draft is returned.
     */
    public DraftComponentProcess getDraftComponentProcessForId(UUID componentProcessId,
            Integer version) {
        DraftComponentProcess result = getDraftComponentProcessForId(componentProcessId);

        if (result != null && version.intValue() != -1
                && result.getPersistenceData().getRelativeVersion() != version.intValue()) {
            result = restore(DraftComponentProcess.class, result.getPersistenceData().getPath(), version);
        }

        return result;
    }

    /**
     * Creates and saves the draft of a promoted process, holding the same values.
     */
    public DraftComponentProcess createDraftComponentProcess(PromotedComponentProcess promoted) {
        DraftComponentProcess draft = new DraftComponentProcess(promoted);
        copyPromotedProcessToDraft(promoted, draft);
        getSession().saveOrUpdate(draft);

        return draft;
    }

    /**
     * Copies the values of a promoted process into its draft. The caller saves the draft.
     */
    public void copyPromotedProcessToDraft(PromotedComponentProcess promoted, DraftComponentProcess draft) {
        copyProcessValues(promoted, draft);
    }

    /**
     * Makes a draft the published process: its values are copied into the promoted process with
     * the same id, which is saved.
     */
    public void promoteDraft(DraftComponentProcess draft) {
        PromotedComponentProcess promoted =
                getComponentProcessForId(draft.getId(), PromotedComponentProcess.class);
        if (promoted == null) {
            throw new TranslatableException("No published process exists for the draft %s.", draft.getName());
        }

        copyProcessValues(draft, promoted);
        promoted.getPersistenceData().setDirty(true);
        getSession().saveOrUpdate(promoted);
    }

    /**
     * Sets the values of a process that a user edits in the process's settings.
     */
    public void updateComponentProcess(ComponentProcess componentProcess, String name,
            String description, String defaultWorkingDir, Boolean takesVersion,
            String requiredRoleId, InventoryChange.ChangeType inventoryActionType, String status,
            InventoryChange.ChangeType configActionType) {
        componentProcess.setName(name);
        componentProcess.setDescription(description);
        componentProcess.setDefaultWorkingDir(defaultWorkingDir);
        componentProcess.setTakesVersion(takesVersion);
        componentProcess.setRequiredRoleId(requiredRoleId);
        componentProcess.setInventoryActionType(inventoryActionType);
        componentProcess.setStatus(status);
        componentProcess.setConfigActionType(configActionType);
    }

    @Override
    protected PersistentProcess getPersistentProcessForId(UUID processId) {
        return getComponentProcessForId(processId);
    }

    /**
     * A draft and its promoted process share their id, so the id metadata matches both; the
     * class tells them apart.
     */
    private <T extends ComponentProcess> T getComponentProcessForId(UUID componentProcessId, Class<T> type) {
        List<Persistent> latestPersistents = VCUtil.getInstance().getSession()
                .getLatestPersistentsWithAllMetadata(
                        new RecordMetadataCondition(ProcessMetadataGenerator.class,
                                "id", componentProcessId.toString(),
                                RecordMetadataCondition.MetadataComparison.EQ));

        T result = null;
        for (Persistent persistent : latestPersistents) {
            if (type.isInstance(persistent)) {
                result = type.cast(persistent);
            }
        }

        return result;
    }

    /**
     * Copies the stored values of one process into another with the same id (draft and promoted).
     */
    private void copyProcessValues(ComponentProcess source, ComponentProcess target) {
        setValuesFromCopy(target, source);
        target.setName(source.getName());
        target.setActive(source.isActive());
        target.setConfigActionType(source.getConfigActionType());
    }

    /**
     * Saves a new process. With safe edit on, every process has a draft, made here as well.
     */
    private void saveNewProcess(PromotedComponentProcess process) {
        getSession().saveOrUpdate(process);
        if (Features.isSafeEditEnabled()) {
            createDraftComponentProcess(process);
        }
    }

    public List<Commit> getCommits(ComponentProcess componentProcess) {
        return super.getCommits(componentProcess);
    }

    public void deleteComponentProcess(ComponentProcess componentProcess) {

        // This only flags the process as deleted. Lookups that check isDeleted skip it afterwards.
        componentProcess.getPersistenceData().setDeleted(true);
    }
}
