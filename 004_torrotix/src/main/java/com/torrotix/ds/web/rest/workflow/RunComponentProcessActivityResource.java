/*
 * Converts run-component-process workflow activities between their model objects and JSON for the
 * workflow REST layer, in three forms: a trace view, a basic editor view and an export view.
 * traceToJSON adds to the base trace JSON the linked component process request, the component
 * process, and either a version with its component or a resource, all read as the system user.
 * getBasicJSON nests full component, template and process JSON with unfilled property definitions,
 * while getExportJSON keeps only trimmed names and raw properties. The two fromJSON variants
 * rebuild an activity from those names: the graph-aware one only resolves existing entities, while
 * the other may create or restore them.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefTree;
import com.torrotix.air.property.web.rest.PropSheetDefTreeResource;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateFactory;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.workflow.activity.RunComponentProcessActivity;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.rest.config.ComponentProcessResource;
import com.torrotix.ds.web.rest.config.ComponentResource;
import com.torrotix.ds.web.rest.config.ComponentTemplateResource;
import com.torrotix.ds.web.rest.config.VersionResource;
import com.torrotix.ds.web.rest.resource.ResourceResource;
import com.torrotix.security.SecurityUser;

import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

public class RunComponentProcessActivityResource extends AbstractRunProcessActivityResource<RunComponentProcessActivity> {
    
    /**
     * Each call returns a new instance; the only state it holds is the factory field below.
     */
    public static RunComponentProcessActivityResource getInstance() {
        return new RunComponentProcessActivityResource();
    }
    
    private static final Logger log = Logger.getLogger(RunComponentProcessActivityResource.class);

    /**
     * Captured when the instance is created and used only by the graph-less fromJSON, to get or
     * create a ghosted component by name.
     */
    private final ComponentFactory componentFactory = FactoryLookup.getComponentFactory();
    /**
     * Builds run component process json, which consists of component process, component & version summary
     *
     * @return activity JSONObject
     */
    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject json = super.traceToJSON(activityTrace);
        
        // The caller's user is saved here and put back in the finally block, so the system-user
        // switch never outlives this method, even when a UUID parse or a restore throws.
        SecurityUser user = UserLookup.getUser();
        try {
            // Temporarily switch to the system user to give access to all entities.
            UserLookup.setUser(UserLookup.getSystemUser());
            
            // The request id is echoed into the JSON only when the runtime factory still finds
            // that request; a missing request is logged at debug level and the key is left out.
            String compReqId = activityTrace.getPropertyValue(
                    "activity.comp.request.id");
            if (compReqId != null) {
                ComponentProcessRequest request = FactoryLookup.getDeployRuntimeFactory()
                    .getComponentProcessRequest(UUID.fromString(compReqId));
                
                if (request != null) {
                    json.put("componentProcessRequestId", compReqId);
                }
                else if (log.isDebugEnabled()) {
                    log.debug("Component process request not found: " + compReqId);
                }
            }
            
            // Include the previously saved component process, if any.
            String componentProcessIdString = activityTrace.getPropertyValue(
                    "activity.componentProcess.id");
            if (componentProcessIdString != null) {
                UUID componentProcessId = UUID.fromString(componentProcessIdString);
                JSONObject componentProcessJson = ComponentProcessResource.getInstance()
                    .restoreToJSON(componentProcessId);
                json.put("componentProcess", componentProcessJson);
                // specialNameType is set only together with the componentProcess entry, marking
                // that this trace carries one.
                json.put("specialNameType", "componentProcess");
            }
            
            // Get a handle on the Version or Resource
            String versionIdString = activityTrace.getPropertyValue(
                    "activity.version.id");
            // Version and resource are exclusive here: when a version id is present the resource
            // id is never read, and the component id is only consulted alongside a version.
            if (versionIdString != null) {
                UUID versionId = UUID.fromString(versionIdString);
                JSONObject versionJson = VersionResource.getInstance().restoreToJSON(versionId);
                json.put("version", versionJson);
                
                String componentIdString = activityTrace.getPropertyValue(
                        "activity.component.id");
                if (componentIdString != null) {
                    UUID componentId = UUID.fromString(componentIdString);
                    JSONObject componentJson = ComponentResource.getInstance()
                        .restoreToJSON(componentId);
                    json.put("component", componentJson);
                }
            }
            else {
                String resourceIdString = activityTrace.getPropertyValue(
                        "activity.resource.id");
                if (resourceIdString != null) {
                    UUID resourceId = UUID.fromString(resourceIdString);
                    JSONObject resourceJson = ResourceResource.getInstance()
                        .restoreToJSON(resourceId);
                    json.put("resource", resourceJson);
                }
            }
        }
        finally {
            UserLookup.setUser(user);
        }
        
        return json;
    }

    @Override
    protected JSONObject getBasicJSON(final RunComponentProcessActivity target)
            throws Exception {
        // Basic JSON for the editor holds names plus nested objects for the selected process,
        // component and template.
        JSONObject result = new JSONObject();
        ComponentProcess componentProcess = target.getComponentProcess();
        ComponentTemplate template = target.getComponentTemplate();
        Component component = target.getComponent();
        // retain extra information about the component process if available
        if (componentProcess != null) {
            result.put("componentProcessName", componentProcess.getName());
            JSONObject componentProcessJson = ComponentProcessResource.getInstance()
                    .toJSON(componentProcess, JSONOutputType.BASIC);
            // The process's unfilled property definitions are flattened and attached inside the
            // nested componentProcess object, separately from the activity-level list added
            // further down.
            PropSheetDefTree processUnfilledProperties = componentProcess.getUnfilledProperties();
            componentProcessJson.put("unfilledProperties",
                    PropSheetDefTreeResource.getInstance().getFlatPropDefArray(processUnfilledProperties));
            result.put("componentProcess", componentProcessJson);
        }
        else {
            // With no linked process object, the name stored on the activity is used instead, so
            // componentProcessName is written on both branches.
            result.put("componentProcessName", target.getComponentProcessLatestVersionName());
        }
                
        if (component != null) {
            result.put("componentName", component.getName());
            result.put("component", ComponentResource.getInstance().toJSON(component,
                    JSONOutputType.BASIC, JSONOutputType.SECURITY));
        }

        if (template != null) {
            result.put("componentTemplateName", template.getName());
            result.put("componentTemplate", ComponentTemplateResource.getInstance().
                    toJSON(template, JSONOutputType.BASIC, JSONOutputType.SECURITY));
        }

        result.put("allowFailure", target.isAllowFailure());

        // Don't get user properties if the component or component template was not set
        if (component != null || template != null) {
            // getUnfilledProperties is called with null here; its result is flattened to an array
            // in the same way as the process-level list.
            PropSheetDefTree unfilledProperties = target.getUnfilledProperties(null);
            result.put("unfilledProperties",
                    PropSheetDefTreeResource.getInstance().getFlatPropDefArray(unfilledProperties));
        }

        JSONObject propertiesJson = new JSONObject();
        // Properties come from getSafeProperties, whereas the export form below copies
        // getRawProperties.
        for (Map.Entry<String, String> property : target.getSafeProperties().entrySet()) {
            propertiesJson.put(property.getKey(), property.getValue());
        }
        result.put("properties", propertiesJson);

        return result;
    }

    @Override
    protected JSONObject getExportJSON(RunComponentProcessActivity target) throws Exception {
        // Export keeps names rather than ids so fromJSON can resolve them by name on import; each
        // name passes through trimToEmpty, so a null name is written as an empty string.
        JSONObject result = new JSONObject();

        if (target.getComponentProcess() != null) {
            result.put("componentProcessName",
                    StringUtils.trimToEmpty(target.getComponentProcess().getName()));
        }
        else {
            result.put("componentProcessName", StringUtils.trimToEmpty(target.getComponentProcessLatestVersionName()));
        }
        if (target.getComponentTemplate() != null) {
            result.put("componentTemplateName",
                    StringUtils.trimToEmpty(target.getComponentTemplate().getName()));
        }
        if (target.getComponent() != null) {
            result.put("componentName", StringUtils.trimToEmpty(target.getComponent().getName()));
        }
        result.put("allowFailure", target.isAllowFailure());

        JSONObject propertiesJson = new JSONObject();
        for (Map.Entry<String, String> property : target.getRawProperties().entrySet()) {
            // These four keys are skipped: allowFailure is already written as a top-level field,
            // and the id keys are replaced by the names above. For example, raw properties
            // {allowFailure=true, activity.component.id=..., p:x=1} export as properties {p:x=1}.
            if (property.getKey().equals("allowFailure")
                    || property.getKey().equals("activity.component.id")
                    || property.getKey().equals("activity.component.template.id")
                    || property.getKey().equals("activity.componentProcess.id")) {
                continue;
            }
            propertiesJson.put(property.getKey(), property.getValue());
        }
        result.put("properties", propertiesJson);
        return result;
    }

    @Override
    protected String getSimpleType() {
        return "componentProcess";
    }

    /**
     * Resolves only existing entities. A template name takes precedence over a component name;
     * when neither is given, no lookup runs and the activity is built from the process name alone.
     */
    @Override
    protected RunComponentProcessActivity fromJSON(JSONObject activityJsonObject, ActivityGraph existingActivityGraph) {
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        String componentProcessName = JSONUtilities.getStringFromJsonObject(activityJsonObject,
                "componentProcessName");
        String componentTemplateName = JSONUtilities.getStringFromJsonObject(activityJsonObject,
                "componentTemplateName");
        String componentName = JSONUtilities.getStringFromJsonObject(activityJsonObject,
                "componentName");
        Component component = null;
        ComponentTemplate componentTemplate = null;
        ComponentProcess componentProcess = null;

        if (componentTemplateName != null) {
            componentTemplate = getComponentTemplateFactory()
                .getComponentTemplateForName(componentTemplateName);

            componentProcess = getComponentProcessFactory().getComponentProcessForName(
                    componentTemplate, componentProcessName);

            // A named template whose process can no longer be found aborts the save with a
            // translatable error naming that template.
            if (componentProcess == null) {
                throw new TranslatableException(
                        "Process not saved. The steps you attempted to save contain "
                                + "a component process from %s that no longer exists.",
                        new Object[] { componentTemplateName });
            }
        }
        else if (componentName != null) {
            // The component is resolved through ComponentParam, and its process is then looked up
            // by name under it.
            component = new ComponentParam(componentName).getValue();
            componentProcess = getComponentProcessFactory().getComponentProcessForName(component, componentProcessName);

            if (componentProcess == null) {
              throw new TranslatableException("Process not saved. The steps you attempted to save contain " +
                "a component process from %s that no longer exists.", new Object[]{componentName});
            }
        }

        // resolve property values
        Map<String,String> properties = resolvePropertyValuesFromJson(activityJsonObject, componentProcess,
                                                                      existingActivityGraph);

        // Boolean.TRUE.equals turns a missing or null allowFailure into false.
        Boolean allowFailure = Boolean.TRUE.equals(
                JSONUtilities.getBooleanFromJsonObject(activityJsonObject, "allowFailure"));

        // The constructor is chosen by which owner was resolved, in the same precedence as above:
        // template, then component, then process name only.
        RunComponentProcessActivity result = null;
        if (componentTemplate != null) {
            result = new RunComponentProcessActivity(
                    name, componentTemplate, componentProcess, allowFailure.booleanValue(), properties);
        }
        else if (component != null) {
            result = new RunComponentProcessActivity(
                    name, component, componentProcess, allowFailure.booleanValue(), properties);
        }
        else {
            result = new RunComponentProcessActivity(
                    name, componentProcessName, allowFailure.booleanValue(), properties);
        }

        // Each secure property name is registered with a p: prefix, the same prefix the graph-less
        // variant uses.
        for (String propertyName : getSecurePropertyNames(activityJsonObject, componentProcess)) {
            result.registerSecureProperty("p:" + propertyName);
        }

        return result;
    }


    /**
     * Used without an existing graph, this variant may create what is missing. Lookups run only
     * when a process name and at least one of component or template name are given; otherwise the
     * activity is built from the process name alone.
     */
    @Override
    protected RunComponentProcessActivity fromJSON(JSONObject activityJsonObject) throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        String processName = JSONUtilities.getStringFromJsonObject(activityJsonObject,
                    "componentProcessName");
        String compName = JSONUtilities.getStringFromJsonObject(activityJsonObject,
                "componentName");
        String compTempName = JSONUtilities.getStringFromJsonObject(activityJsonObject,
                "componentTemplateName");

        Component comp = null;
        ComponentTemplate compTemp = null;
        ComponentProcess componentProcess = null;
        boolean gotFromTemplate = false;

        if ( ( (compName != null) || (compTempName != null) ) && (processName != null) ) {
            if (compName != null) {
                // A component that does not exist is obtained as a ghosted component, and a
                // process missing on it is created by name.
                comp = componentFactory.getOrCreateGhostedComponent(compName);

                componentProcess = getComponentProcessFactory().getComponentProcessForName(
                                                                    comp, processName);
                if (componentProcess == null) {
                    componentProcess = getComponentProcessFactory().createComponentProcess(
                            comp, processName);
                }
            }

            // Reached only when the component path gave no process. A template not found by name
            // is restored by name, and the latest process with that name under it is taken.
            if (componentProcess == null && compTempName != null) {
                compTemp = getComponentTemplateFactory()
                            .getComponentTemplateForName(compTempName);

                if (compTemp == null) {
                    compTemp = getComponentTemplateFactory()
                            .restoreComponentTemplateForName(compTempName);
                }

                if (compTemp != null) {
                    componentProcess = getComponentProcessFactory()
                            .getLatestComponentProcessForName(compTemp,
                            processName);
                    // Set as soon as a template is found, before knowing whether the process
                    // lookup succeeded; a null process still ends in the exception below.
                    gotFromTemplate = true;
                }
            }

            // Last fallback: the process with the same name on the component's own template, after
            // which compTemp refers to that template.
            if (componentProcess == null && comp != null && comp.getComponentTemplate() != null) {
                // fall back to the component process of the component's template
                compTemp = comp.getComponentTemplate();
                getComponentProcessFactory().getComponentProcesses(compTemp);

                componentProcess = getComponentProcessFactory()
                        .getComponentProcessForName(compTemp, processName);
                gotFromTemplate = true;
            }

            // Thrown only when names were given and no path produced a process.
            if (componentProcess == null) {
                throw new TranslatableException(
                    "Could not find required component process %s.",new Object[] {
                                                                            processName } );
            }
        }

        Boolean allowFailure = JSONUtilities.getBooleanFromJsonObject(activityJsonObject,
                    "allowFailure");
        // A missing allowFailure defaults to false.
        if (allowFailure == null) {
            allowFailure = false;
        }

        // resolve property values
        Map<String,String> properties = resolvePropertyValuesFromJson(activityJsonObject, componentProcess, null);

        RunComponentProcessActivity result = null;

        // gotFromTemplate is checked before comp, so an activity whose process came from the
        // component's template is bound to that template rather than to the component.
        if (gotFromTemplate) {
            result = new RunComponentProcessActivity(name, compTemp,
                    componentProcess, allowFailure.booleanValue(), properties);
        }
        else if (comp != null){
            result = new RunComponentProcessActivity(name, comp, componentProcess,
                    allowFailure.booleanValue(), properties);
        }
        else {
            // Neither owner was resolved, so the activity keeps only the process name, which may
            // itself be null.
            result = new RunComponentProcessActivity(name, processName, allowFailure.booleanValue(), properties);
        }

        for (String securePropName : getSecurePropertyNames(activityJsonObject, componentProcess)) {
            result.registerSecureProperty("p:" + securePropName);
        }

        return result;
    }

    private ComponentTemplateFactory getComponentTemplateFactory() {
        return FactoryLookup.getComponentTemplateFactory();
    }

    private ComponentProcessFactory getComponentProcessFactory()  {
        return FactoryLookup.getComponentProcessFactory();
    }
}
