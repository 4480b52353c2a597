/*
 * Builds a whole application in one request from the JSON a setup wizard submits, and offers two
 * read-only checks that the wizard can call first. createApplicationFromWizard saves components,
 * then the application, then environments with their resource tree, then component processes and
 * their designs. After that it attaches the components and saves application processes and their
 * designs. The wizard names objects by its own integer ids, and each create helper returns a map
 * from those ids to the saved objects. Later steps resolve cross-references such as parentObjId
 * through those maps, so the order of these calls matters.
 */
package com.torrotix.ds.web.rest.config;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.workflow.Activity;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.Features;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.source.SourceConfigExecutionRecordFactory;
import com.torrotix.ds.plugin.source.SourceConfigPlugin;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.deploy.config.component_process.DraftComponentProcess;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.workflow.VersionedActivityGraph;
import com.torrotix.ds.subsys.deploy.workflow.activity.RootActivityValidator;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.rest.workflow.ActivityResource;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * REST API for the "First Day" wizard.
 * Calls to this API save the entire Application from the "First Day" wizard.
 *
 */
@Path("/deploy/firstDay")
public class FirstDayWizardResource extends ApplicationResource {
    
    private static final Logger log = Logger.getLogger(FirstDayWizardResource.class);

    /**
     * Selects which entity's name rule isValidName applies; the {type} path segment is converted
     * to one of these two constants.
     */
    public static enum AutomationType {COMPONENT, APPLICATION,}
    
    /**
     * Reports whether a name would pass the entity's own name check. The create permission for
     * that type is checked with assertUserCanCreate before any name is tested. A null type skips
     * both branches and answers false.
     */
    @GET
    @Path("/isValidName/{type}/{name}")
    @Produces("application/json")
    public JSONObject isValidName(@PathParam("type") AutomationType type,
            @PathParam("name") String name) throws Exception {

        JSONObject jsonObject = new JSONObject();
        // Stays false unless a nameCheck call returns without throwing.
        boolean isNameValid = false;
        
        if (AutomationType.APPLICATION.equals(type)) {
            SecuritySchemaHelper.getInstance().assertUserCanCreate(Application.class);

            // The no-argument constructor is fetched reflectively and made accessible so an
            // instance can be built whatever its visibility; this throwaway Application is never
            // saved and only serves to run nameCheck.
            Constructor<Application> constructor = Application.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            Application application = constructor.newInstance();

            try {
                // nameCheck reports a bad name by throwing TranslatableException, which is turned
                // into a false result; any other exception type still propagates out of the
                // request.
                application.nameCheck(name);
                isNameValid = true;
            }
            catch (TranslatableException e) {
                // name is not valid
            }
        }
        else if (AutomationType.COMPONENT.equals(type)) {
            SecuritySchemaHelper.getInstance().assertUserCanCreate(Component.class);

            // Same reflective throwaway-instance approach as the Application branch, here for
            // Component's name rule.
            Constructor<Component> constructor = Component.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            Component component = constructor.newInstance();

            try {
                component.nameCheck(name);
                isNameValid = true;
            }
            catch (TranslatableException e) {
                // name is not valid
            }
        }
        
        // The response is always a single boolean, for example {"result": false} for a name that
        // nameCheck rejects.
        jsonObject.put("result", isNameValid);
        
        return jsonObject;
    }
    
    @GET
    @Path("/userHavePerms")
    @Produces("application/json")
    public JSONObject userHavePerms() throws Exception {
        JSONObject jsonObject = new JSONObject();
        
        // The answer is true only when the user holds the create action for Application, Component
        // and Resource, the three kinds the wizard creates; each later check runs only if the
        // earlier ones passed, so the first missing action decides.
        boolean canUse = SecuritySchemaHelper.getInstance().hasAction(
                SecuritySchemaHelper.getInstance().getCreateActionForSecuredClass(Application.class));
        if (canUse) {
            canUse = SecuritySchemaHelper.getInstance().hasAction(
                    SecuritySchemaHelper.getInstance().getCreateActionForSecuredClass(Component.class));
        }
        if (canUse) {
            canUse = SecuritySchemaHelper.getInstance().hasAction(
                    SecuritySchemaHelper.getInstance().getCreateActionForSecuredClass(Resource.class));
        }
        
        jsonObject.put("result", canUse);
        
        return jsonObject;
    }

    /**
     * Expects one JSON object holding "application" plus arrays for components, environments,
     * component processes and designs, and application processes and designs, all tied together by
     * wizard-local integer ids.
     */
    @Override
    @PUT
    @Path("/createFromWizard")
    @Produces("application/json")
    public JSONObject createApplicationFromWizard(String input) throws Exception {
        //Original JSON
        JSONObject json = new JSONObject(input);
        
        //Components to add to the application
        Set<Component> componentsToAdd = new HashSet<Component>();

        //Put the original JSONS in individual variables
        JSONObject appJson = JSONUtilities.getJsonObjectFromJsonObject(json, "application");
        JSONArray compJsonArray = JSONUtilities.getJsonArrayFromJsonObject(json, "components");
        
        JSONArray envsJson = JSONUtilities.getJsonArrayFromJsonObject(json, "environments");
        JSONArray componentProcessesJson = JSONUtilities.getJsonArrayFromJsonObject(json, "componentProcesses");
        JSONArray componentProcessDesignsJson = JSONUtilities.getJsonArrayFromJsonObject(json, "componentProcessDesigns");
        JSONArray applicationProcessesJson = JSONUtilities.getJsonArrayFromJsonObject(json, "applicationProcesses");
        JSONArray applicationProcessesDesignsJson = JSONUtilities.getJsonArrayFromJsonObject(json, "applicationProcessDesigns");
        // Holds at most three messages, one per category, because each of the checks below stops
        // after its first hit.
        JSONArray alertsJson = new JSONArray();
        
        // Create Components with the CRUD method
        Map<Integer, Component> componentMap = createComponentsForWizard(compJsonArray);
        // The components are saved here but only attached to the application further down, after
        // the component processes exist.
        componentsToAdd.addAll(componentMap.values());

        //Create application with CRUD method
        Application application = saveAndGetApplicationForWizard(appJson);

        //Create Environments
        Map<Integer, Environment> environmentMap = createEnvironmentsAndResourcesForWizard(appJson, envsJson, application, componentMap);

        //Create Component Processes
        Map<Integer, ComponentProcess> componentProcessMap = createComponentProcessesForWizard(componentProcessesJson, componentMap);
        //Set the activity graph design for each component process
        createComponentProcessesDesignForWizard(componentProcessDesignsJson, componentProcessMap);
        
        //Add components to application
        for (Component component : componentsToAdd) {
            // The application is already saved at this point; attaching happens before application
            // processes are created for it.
            application.addComponent(component);
        }
        
        //Create Application Processes
        Map<Integer, ApplicationProcess> applicationProcessMap = createApplicationProcessesForWizard(applicationProcessesJson, application);
        //Set the activity graph design for each application process
        createApplicationProcessesDesignForWizard(applicationProcessesDesignsJson, applicationProcessMap);
        
        //Build the result
        JSONObject jsonObject = toJSON(application, JSONOutputType.BASIC);
        
        //Collect alerts for the "Next Steps" section
        for (ApplicationProcess applicationProcess : applicationProcessMap.values()) {
            // A process counts as undesigned when it has no graph or a graph without a root
            // activity; break keeps the message from repeating for every such process.
            if (applicationProcess.getActivityGraph() == null || applicationProcess.getActivityGraph().getRootActivity() == null) {
                alertsJson.put(TranslateUtil.i18n("Design a process for the application. At least one application process does not have a design.", new Object[0]));
                break;
            }
        }
        // Same undesigned test for component processes, again adding its message at most once.
        for (ComponentProcess componentProcess : componentProcessMap.values()) {
            if (componentProcess.getActivityGraph() == null || componentProcess.getActivityGraph().getRootActivity() == null) {
                alertsJson.put(TranslateUtil.i18n("Design a process for each component. At least one component process does not have a design.", new Object[0]));
                break;
            }
        }

        
        // The label lets the innermost break leave all three nested loops at the first agent
        // problem, so the offline-agent alert appears only once.
        forLoop:
            for (Environment environment : environmentMap.values()) {
               for (Resource resource : environment.getBaseResources()) {
                   // Walks each environment's base resource down to every lower-level resource
                   // that carries an agent, which includes the per-agent resources built in
                   // createEnvironmentsAndResourcesForWizard.
                   List<Resource> agentResources = FactoryLookup.getResourceFactory().getAllLowerLevelResourcesWithAgents(resource);
                   for (Resource agentResource : agentResources) {
                       // A resource with no agent is treated the same as one whose agent is
                       // offline.
                       if (agentResource.getAgent() == null || agentResource.getAgent().isOnline() == false) {
                           alertsJson.put(TranslateUtil.i18n("Bring the deploy target agents online. At least one target agent is offline.", new Object[0]));
                           break forLoop;
                       }
                    } 
                }
            }
        
        // The "alerts" key is present only when there is something to report, so clients must
        // treat its absence as no alerts.
        if (alertsJson.length() > 0) {
            jsonObject.put("alerts", alertsJson);
        }

        return jsonObject;
    }
    
    /**
     * Applies each design to the application process named by its parentObjId, a wizard id
     * resolved through applicationProcessMap; designs without a numeric parentObjId or with an
     * unknown one are skipped without error.
     */
    private void createApplicationProcessesDesignForWizard(JSONArray applicationProcessesDesignsJson, Map<Integer, ApplicationProcess> applicationProcessMap) throws Exception{
        for (int i = 0; i < applicationProcessesDesignsJson.length(); i++) {
            JSONObject designJson = applicationProcessesDesignsJson.getJSONObject(i);
            
            String applicationProcessIdString = JSONUtilities.getStringFromJsonObject(designJson, "parentObjId");
            // Entries with no parentObjId or a non-numeric one are passed over rather than
            // raising.
            if (applicationProcessIdString != null && NumberUtils.isNumber(applicationProcessIdString)) {
                Integer appProcessId = Integer.valueOf(applicationProcessIdString);
                ApplicationProcess applicationProcess = applicationProcessMap.get(appProcessId);
                if (applicationProcess != null) {
                    String comment = JSONUtilities.getStringFromJsonObject(designJson, "comment");
                    
                    // The design is parsed against the process's existing graph, which this cast
                    // requires to be a VersionedActivityGraph.
                    VersionedActivityGraph existingActivityGraph = (VersionedActivityGraph) applicationProcess.getActivityGraph();
                    Activity rootActivity = ActivityResource.getInstance().fromJSON(designJson, existingActivityGraph);
                    
                    // Validation runs before setRootActivity, so a design that fails assertValid
                    // raises before the graph is changed.
                    new RootActivityValidator(rootActivity).assertValid();
                    applicationProcess.getActivityGraph().setRootActivity(rootActivity);
                    
                    // Marking the process dirty is what makes persistence write the new root
                    // activity; the design's comment is set as the version-control commit comment.
                    applicationProcess.getPersistenceData().setDirty(true);
                    FactoryLookup.getApplicationProcessFactory().setTransactionCommentForVCCommit(comment);
                }
            }
        }
    }
    
    /**
     * Maps Integer from the id given in the partial application to Application Process Objects
     * @param applicationProcessesJson
     * @param application
     * @return map of wizard ids to the saved application processes
     * @throws Exception
     */
    private Map<Integer, ApplicationProcess> createApplicationProcessesForWizard(JSONArray applicationProcessesJson, Application application) throws Exception{
        // Saves each application process that has a numeric wizard id and returns the saved
        // entities keyed by that id, so designs can find them later.
        Map<Integer, ApplicationProcess> result = new HashMap<Integer, ApplicationProcess>();
        for (int i = 0; i < applicationProcessesJson.length(); i++) {
            JSONObject processJson = applicationProcessesJson.getJSONObject(i);
            String processIdString = JSONUtilities.getStringFromJsonObject(processJson, "id");
            if (processIdString != null && NumberUtils.isNumber(processIdString)) {
                Integer wizardId = Integer.valueOf(processIdString);
                
                // The wizard's number is replaced in both "id" and "existingId" before saving;
                // wizardId keeps it as the map key.
                JSONUtilities.changeValue("id", wizardId, "", processJson);
                JSONUtilities.changeValue("existingId", wizardId, "", processJson);
                
                // Every wizard process is bound to the new application's id and forced to
                // AUTOMATIC inventory management; put returns the same object, so the reassignment
                // changes nothing.
                processJson = processJson.put("applicationId", application.getId().toString());
                processJson = processJson.put("inventoryManagementType", "AUTOMATIC");
                
                // Saving goes through the application-process REST resource's internal method,
                // which returns the persisted entity.
                ApplicationProcess applicationProcess = ApplicationProcessResource.getInstance().saveApplicationProcessInternal(processJson.toString());
                // If two entries share a wizard id, both are saved but the map keeps only the
                // later one.
                result.put(wizardId, applicationProcess);
            }
        }
        
        return result;
    }
    
    /**
     * Maps Integer from the id given in the partial application to Component Process Objects
     * @param compProcessesJson
     * @param componentMap
     * @return map of wizard ids to the saved component processes
     * @throws Exception
     */
    private Map<Integer, ComponentProcess> createComponentProcessesForWizard(JSONArray compProcessesJson, Map<Integer, Component> componentMap) throws Exception{
        // Works like createApplicationProcessesForWizard, except each process is bound to a
        // component instead of the application.
        Map<Integer, ComponentProcess> result = new HashMap<Integer, ComponentProcess>();
        for (int i = 0; i < compProcessesJson.length(); i++) {
            JSONObject processJson = compProcessesJson.getJSONObject(i);
            String processIdString = JSONUtilities.getStringFromJsonObject(processJson, "id");
            if (processIdString != null && NumberUtils.isNumber(processIdString)) {
                Integer wizardId = Integer.valueOf(processIdString);
                
                JSONUtilities.changeValue("id", wizardId, "", processJson);
                JSONUtilities.changeValue("existingId", wizardId, "", processJson);
                
                // parentObjId is the wizard id of the owning component; a process whose component
                // is missing from componentMap is neither saved nor put in the result.
                String componentIdString = JSONUtilities.getStringFromJsonObject(processJson, "parentObjId");
                if (componentIdString != null && NumberUtils.isNumber(componentIdString)) {
                    Integer compId = Integer.valueOf(componentIdString);
                    Component component = componentMap.get(compId);
                    if (component != null) {
                        // The wizard id is swapped for the saved component's real id before the
                        // process is saved.
                        processJson = processJson.put("componentId", component.getId().toString());
                        
                        ComponentProcess componentProcess = ComponentProcessResource.getInstance().saveComponentProcessInternal(processJson.toString());
                        
                        result.put(wizardId, componentProcess);
                    }
                }
            }
        }
        
        return result;
    }

    /**
     * Checks for wizardId making sure the "parentObjId" is not null and that the ComponentProcess design is added
     * @param compProcessesDesignsJson
     * @param componentProcessMap
     * @throws Exception
     */
    private void createComponentProcessesDesignForWizard(JSONArray compProcessesDesignsJson, Map<Integer, ComponentProcess> componentProcessMap) throws Exception{
        // Applies designs to component processes exactly as the application-process variant does,
        // and also copies the root activity into the draft when SafeEdit is on.
        for (int i = 0; i < compProcessesDesignsJson.length(); i++) {
            JSONObject designJson = compProcessesDesignsJson.getJSONObject(i);
            
            String componentProcessIdString = JSONUtilities.getStringFromJsonObject(designJson, "parentObjId");
            if (componentProcessIdString != null && NumberUtils.isNumber(componentProcessIdString)) {
                Integer compProcessId = Integer.valueOf(componentProcessIdString);
                ComponentProcess componentProcess = componentProcessMap.get(compProcessId);
                if (componentProcess != null) {
                    String comment = JSONUtilities.getStringFromJsonObject(designJson, "comment");
                        
                    VersionedActivityGraph existingActivityGraph = (VersionedActivityGraph) componentProcess.getActivityGraph();
                    
                    Activity rootActivity = ActivityResource.getInstance().fromJSON(designJson, existingActivityGraph);
                    
                    new RootActivityValidator(rootActivity).assertValid();
                    componentProcess.getActivityGraph().setRootActivity(rootActivity);
                    componentProcess.getPersistenceData().setDirty(true);
                    
                    // Save rootActivity to draft, too, when SafeEdit is enabled
                    if (Features.isSafeEditEnabled()) {
                        // The draft is looked up by the saved process's id and receives the same
                        // root activity object as the process itself.
                        DraftComponentProcess draft = getComponentProcessFactory()
                                .getDraftComponentProcessForId(componentProcess.getId());
                        draft.getActivityGraph().setRootActivity(rootActivity);
                        // The draft is marked dirty separately, since flagging the process does
                        // not flag its draft.
                        draft.getPersistenceData().setDirty(true);
                    }
                    
                    // The comment is set on the component-process factory, while the
                    // application-process variant sets it on the application-process factory.
                    getComponentProcessFactory().setTransactionCommentForVCCommit(comment);
                }
            }
        }
    }
    
    /**
     * Saves each component that has a numeric wizard id through the component REST resource,
     * reloads the entity by the id in the response, and maps the wizard id to it.
     */
    private Map<Integer, Component> createComponentsForWizard(JSONArray compsJson) throws Exception {
        Map<Integer, Component> result = new HashMap<Integer, Component>();
        for (int i = 0; i < compsJson.length(); i++) {
            JSONObject origCompJson = compsJson.getJSONObject(i);
            String compIdString = JSONUtilities.getStringFromJsonObject(origCompJson, "id");
            if (compIdString != null && NumberUtils.isNumber(compIdString)) {
                Integer wizardId = Integer.valueOf(compIdString);
                
                //Replace the wizard id before saving
                JSONUtilities.changeValue("id", wizardId, "", origCompJson);
                
                //Save through the component REST resource
                JSONObject compJson = ComponentResource.getInstance().saveComponent(origCompJson.toString());
                
                // The saved component's JSON carries its real UUID, which is used to fetch the
                // Component entity.
                UUID compId = JSONUtilities.getUUIDFromJsonObject(compJson, "id");
                Component component = FactoryLookup.getComponentFactory().getComponentForId(compId);
                
                result.put(wizardId, component);
                
                // Only components with a source config plugin run an import, and for those the
                // original JSON must contain "importProperties", because Jettison's getJSONObject
                // throws when the key is absent.
                SourceConfigPlugin sourceConfigPlugin = component.getSourceConfigPlugin();
                if (sourceConfigPlugin != null) {
                    JSONObject properties = origCompJson.getJSONObject("importProperties");
                    ComponentParam componentParam = new ComponentParam(component);
                    // The integration runs right after the save, using the wizard-supplied import
                    // properties as a JSON string.
                    ComponentResource.getInstance().runComponentIntegration(componentParam, properties.toString());
                }
            }
        }
        
        return result;
    }
    
    /**
     * Builds a resource tree with one top resource named after the application, one base resource
     * per environment, one resource per agent and one per component role. Each environment is then
     * saved, reloaded and given its base resource.
     */
    private Map<Integer, Environment> createEnvironmentsAndResourcesForWizard(JSONObject appJson, JSONArray envsJson, Application application, Map<Integer, Component> componentMap) throws Exception{
    	//Create Top Level Application Resource
        Resource topResource = createTopLevelAppResourceForWizard(application.getName());
        
    	Map<Integer, Environment> result = new HashMap<Integer, Environment>();
        for (int i = 0; i < envsJson.length(); i++) {
            JSONObject envJson = envsJson.getJSONObject(i);
            
            String envIdString = JSONUtilities.getStringFromJsonObject(envJson, "id");
            if (envIdString != null && NumberUtils.isNumber(envIdString)) {
                //Create Resource with Environment Name
                String envName = JSONUtilities.getStringFromJsonObject(envJson, "name");
                Resource baseResource = createNewResourceForWizard(envName, topResource);
                
                // In the wizard tree an environment's "children" are agents, and each agent's
                // "children" are components.
                JSONArray agentsJson = JSONUtilities.getJsonArrayFromJsonObject(envJson, "children");

                for (int j = 0; j < agentsJson.length(); j++) {
                    JSONObject agentJson = agentsJson.getJSONObject(j);
                    
                    UUID agentId = null;
                    Agent agent = null;
                    
                    // Agent ids are optional in the wizard, so if no id is
                    // given, look the agent up by name.
                    agentId = JSONUtilities.getUUIDFromJsonObject(agentJson, "id");
                    // An explicit agent id wins; the name is consulted only when no id is given.
                    if (agentId != null) {
                        agent = FactoryLookup.getAgentFactory().getAgentForId(agentId);
                    }
                    else {
                        String agentName = JSONUtilities.getStringFromJsonObject(agentJson, "name");
                        agent = FactoryLookup.getAgentFactory().getAgentForName(agentName);
                    }
                    // An agent found by neither id nor name is skipped together with its component
                    // children, and no resource is created for it.
                    if (agent != null) {
                        //Create Resource with Agent name
                        Resource agentResource = createNewResourceForWizard(agent.getName(), baseResource);
                        // Binding the agent here is what the offline-agent check in
                        // createApplicationFromWizard later reads.
                        agentResource.setAgent(agent);
    
                        //Iterate through Components
                        JSONArray compsJson = JSONUtilities.getJsonArrayFromJsonObject(agentJson, "children");
                        for (int x = 0; x < compsJson.length(); x++) {
                            JSONObject compJson = compsJson.getJSONObject(x);
    
                            // The component child's id is a wizard id, resolved through
                            // componentMap to a component saved earlier; this is why components
                            // are created before environments.
                            Integer compId = JSONUtilities.getIntegerFromJsonObject(compJson, "id");
                            Component component = componentMap.get(compId);
    
                            //Creates a resource and sets the resource role id
                            Resource compResource = createNewResourceForWizard(component.getName(), agentResource);
                            // The resource takes the component's resource role, so deployments can
                            // match it to that component.
                            compResource.setResourceRole(component.getResourceRole(), null);
                        }
                    }
                }

                // Save Environment and Resource Group:
                Integer wizardId = Integer.valueOf(envIdString);
                
                // As with processes, the wizard number is replaced in "id" and "existingId" and
                // kept in wizardId for the map.
                JSONUtilities.changeValue("id", wizardId, "", envJson);
                JSONUtilities.changeValue("existingId", wizardId, "", envJson);
                
                // The environment is tied to the saved application and to the base resource built
                // above before it is saved.
                envJson.put("applicationId", application.getId());
                envJson.put("baseResourceId", baseResource.getId());
                
                // The saved environment's JSON supplies the UUID used to reload the entity.
                envJson = EnvironmentResource.getInstance().saveEnvironment(envJson.toString());
                
                UUID envId = JSONUtilities.getUUIDFromJsonObject(envJson, "id");
                Environment environment = FactoryLookup.getEnvironmentFactory().getEnvironmentForId(envId);
                
                // The base resource is attached to the reloaded environment, and the agent check
                // in createApplicationFromWizard reads it back via getBaseResources.
                environment.addBaseResource(baseResource);
                result.put(wizardId, environment);
            }
        }
        
        return result;
    }
    
    /**
     * This accessor simply delegates to FactoryLookup, and a subclass can override it to supply a
     * different factory.
     */
    protected ComponentProcessFactory getComponentProcessFactory() {
        return FactoryLookup.getComponentProcessFactory();
    }

    protected SourceConfigExecutionRecordFactory getSourceConfigExecutionRecordFactory() {
        return FactoryLookup.getSourceConfigExecutionRecordFactory();
    }

}
