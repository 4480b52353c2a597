/*
 * Provisions a deployment environment from a resource template onto a cloud connection, either by
 * running embedded Ruby weaver scripts in a background job (classic pattern) or by posting a JSON
 * model over HTTP (next pattern). provision is the entry point: it resolves the connection id and
 * pattern data, merges an environment profile or cloud group into the node properties, turns each
 * logical node of the template into placeholder resources with agents, then branches on pattern
 * type and finally syncs the environment's base resources. Agent names come from application,
 * environment and node names, and the next path can rename them from submitted properties. Each
 * instance lazily builds one Ruby ScriptingContainer and caches timeout, log level and log
 * directory from server properties; setupDeployLogging runs scripts on that container, so the
 * container must exist before it is called.
 */
package com.torrotix.ds.web.rest.config;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.util.crypto.FIPSHelper;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.resource.domain.CloudConnection;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.subsys.resource.domain.ResourceSyncService;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.ds.subsys.resource.domain.VirtualResourceFactory;
import com.torrotix.ds.web.jobs.Job;
import com.torrotix.ds.web.jobs.JobManager;
import com.torrotix.ds.web.jobs.JobStatus;
import com.torrotix.ds.web.rest.integration.vsys.VsysHelper;
import com.torrotix.ds.web.rest.resource.CloudConnectionResource;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.jruby.CompatVersion;
import org.jruby.embed.LocalContextScope;
import org.jruby.embed.LocalVariableBehavior;
import org.jruby.embed.PathType;
import org.jruby.embed.ScriptingContainer;

/**
 * Instances come from getInstance, which builds a new helper on each call, so the cached container
 * and cloud settings below last only as long as one instance.
 */
public class CloudEnvironmentHelper {
    private final static Logger log = Logger.getLogger(CloudEnvironmentHelper.class);

    /** Default number of seconds to give for all cloud requests, including deployment (2 hours) */
    private static final int DEFAULT_CLOUD_REQUEST_TIMEOUT = 2 * 60 * 60;

    /**
     * Regex that matches any character other than an ASCII letter, digit or underscore;
     * computeCloudAgentName replaces each match with an underscore, hyphens included.
     */
    private static final String INVALID_AGENT_NAME_CHARS = "[^a-zA-Z0-9_]";

    /**
     * Created lazily by getScriptingContainer under the instance lock and then reused by every
     * provisioning job this instance submits.
     */
    private ScriptingContainer container;
    /**
     * Resolved once from the cloud.logDir server property, falling back to the working directory.
     */
    private File deployLogDir;
    /**
     * Stays null until the first setupDeployLogging call reads cloud.logLevel; it is then passed
     * as the last argument to each weaver script call.
     */
    private String cloudLogLevel;

    /**
     * Returns a fresh helper on each call, so nothing cached here is shared between callers.
     */
    public static CloudEnvironmentHelper getInstance() {
        return new CloudEnvironmentHelper();
    }

    /**
     * A value of -1 means not yet read; setupDeployLogging replaces it with the configured number
     * of seconds or the 7200-second default before any deploy script receives it.
     */
    private int cloudRequestTimeout = -1;

    /**
     * Provision an environment, as a Rest call
     * @param environment
     * @param template
     * @param submittedJson
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    void provision(Environment environment, ResourceTemplate template, JSONObject submittedJson) throws Exception {
        // Template properties supply the fallback cloudId and the patternType, patternId and model
        // values used below.
        PropSheet templateProperties = template.getPropSheet();

        // determine the cloud connection info present on object
        String cloudId = JSONUtilities.getStringFromJsonObject(submittedJson, "connection");
        // A "connection" value in the submitted JSON takes precedence over the cloudId stored on
        // the template.
        if(cloudId == null) {
            cloudId = templateProperties.getPropValue("cloudId");
        }
        UUID connectionId = null;
        if (cloudId != null) {
            // UUID.fromString throws IllegalArgumentException when the string is not a valid UUID,
            // which aborts provisioning before any resource is created.
            connectionId = UUID.fromString(cloudId);
        }
        // A null patternType is treated as the classic pattern further down.
        String patternType = templateProperties.getPropValue("patternType");
        String patternId = templateProperties.getPropValue("patternId");

        // determine nodeProperties submitted on the object
        JSONObject nodeProperties = JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "nodeProperties");
        // An absent nodeProperties object is replaced with an empty one so the puts made by
        // addEnvProfileAndCloudGroupToNodeProps have a target.
        if(nodeProperties == null) {
            nodeProperties = new JSONObject();
        }
        // Mutates nodeProperties in place, adding either cloud_group or environment_profile.
        this.addEnvProfileAndCloudGroupToNodeProps(submittedJson, nodeProperties, connectionId, patternType);

        // grab all the logical node resources for this deployment
        // and keep track of them and their corresponding new/updated agent
        List<Resource> logicalNodes = this.findLogicalNodes(template);
        // Keyed by logical node name and filled only for cloud logical nodes;
        // reconfigureNextProperties looks agents up here by link target to rename them.
        Map<String, Agent> nodesToAgents = new HashMap<String, Agent>();
        for (Resource node : logicalNodes) {
            ResourceRole logicalNodeRole = node.getRole();
            // Placeholder nodes never get an entry in nodesToAgents, whichever branch runs.
            if(logicalNodeRole.getName().equals("Agent Placeholder")) {
                // user added agent placeholder resource role to the model
                if(this.shouldCreateAgentPrototype(node, submittedJson)) {
                    // user created agent prototype
                    this.handlePlaceholderLogicalNode(node, environment);
                } // else user chose specific agents from their inventory, so creation isn't necessary
            } else {
                // user added cloud logical nodes to the model
                Agent agent = this.handleCloudLogicalNode(node, environment, logicalNodeRole);
                // The stored agent can be null when the environment has no base resources, because
                // handleCloudLogicalNode then creates nothing.
                nodesToAgents.put(node.getName(), agent);
            }
        }

        // provision the environment from the user selected deploy pattern
        if(VirtualResourceFactory.PatternType.CLASSIC.name().equals(patternType) || patternType == null) {
            // Only when the submitted JSON carries nodeProperties are its indexed extra_ip_groups
            // keys collapsed to a single value.
            JSONObject nodeProps = JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "nodeProperties");
            if(nodeProps != null) {
                parseIPGroupsForClassicPattern(nodeProps);
            }
            // Without a connection the classic branch only logs a warning, but the resource sync
            // below still runs.
            if (connectionId != null) {
                this.provisionEnvironmentFromClassicPattern(template, patternId, connectionId, environment, nodeProperties);
            } else {
                log.warn("Could not provision environment due to missing connection ID.");
            }
        } else if(VirtualResourceFactory.PatternType.NEXT.name().equals(patternType)) {
            // The template's "model" property holds the next-pattern topology; its nodes are
            // rewritten in place before being posted.
            JSONObject modelJson = new JSONObject(templateProperties.getPropValue("model"));
            // Builds a fresh property object and renames the agents held in nodesToAgents before
            // the model is sent.
            JSONObject reconfiguredNodeProperties = this.reconfigureNextProperties(template, nodeProperties, environment, nodesToAgents);
            provisionEnvironmentFromNextPattern(environment.getApplication(), template, patternId, connectionId, environment, reconfiguredNodeProperties, modelJson);
        }

        // Runs after either branch, so the placeholder resources created above are synced even
        // when no provisioning request was made.
        ResourceSyncService.getInstance().syncResources(environment.getBaseResources());
    }

    /**
     * Copies at most one grouping value into nodeProperties: cloud_group when submitted, otherwise
     * environment_profile; for the next pattern a profile id can be looked up by profile name.
     */
    protected void addEnvProfileAndCloudGroupToNodeProps(JSONObject submittedJson, JSONObject nodeProperties, UUID connectionId, String patternType)
            throws JSONException, GeneralSecurityException {
        // look to see if there is cloud_group for classic pattern type, or environment_profile for next pattern type
        String cloudGroup = JSONUtilities.getStringFromJsonObject(submittedJson, "cloud_group");
        String environmentProfile = JSONUtilities.getStringFromJsonObject(submittedJson, "environment_profile");
        String environmentProfileName = JSONUtilities.getStringFromJsonObject(submittedJson, "envProfileName");
        // The name lookup needs four things together: no profile id, a non-empty profile name, a
        // known connection, and the NEXT pattern type. configureProperties passes a null
        // connection, so it never looks a profile up.
        if (StringUtil.isEmpty(environmentProfile) && !StringUtil.isEmpty(environmentProfileName) && connectionId != null) {
            if(VirtualResourceFactory.PatternType.NEXT.name().equals(patternType)) {
                // look for environment name, and if its given, pull the env profile from it
                CloudConnection cloudConnection = this.getVirtualResourceFactory().getCloudConnectionForId(connectionId);
                VsysHelper helper = new VsysHelper(cloudConnection);
                CloudConnectionResource resource = new CloudConnectionResource();
                JSONObject envProfile = resource.getCloudEnvironmentProfileForVsysNextByName(helper, environmentProfileName);
                // When no profile matches the name, environmentProfile keeps its submitted value,
                // which may be empty or null.
                if (envProfile != null) {
                    environmentProfile = JSONUtilities.getStringFromJsonObject(envProfile, "id");
                }
            }
        }
        // If both values are present, cloud_group wins and environment_profile is not written at
        // all.
        if (cloudGroup != null) {
            nodeProperties.put("cloud_group", cloudGroup);
        } else if (environmentProfile != null) {
            nodeProperties.put("environment_profile", environmentProfile);
        }
    }

    /**
     * @param template environment template
     * @return logical (e.g. smart cloud / ip auto scaling) nodes within the env template
     */
    public List<Resource> findLogicalNodes(ResourceTemplate template) {
        // Order of the result is SmartCloud nodes, then IPAS nodes, then agent placeholders;
        // provision processes them in that order.
        List<Resource> result = new ArrayList<Resource>();

        ResourceFactory resFactory = getResourceFactory();

        ResourceRole smartCloudRole = resFactory.getResourceRoleForName("SmartCloud Logical Node", true);
        result.addAll(resFactory.getLowerLevelResourcesWithRoleInTemplate(template, smartCloudRole));

        ResourceRole ipasRole = resFactory.getResourceRoleForName("IPAS Logical Node", true);
        result.addAll(resFactory.getLowerLevelResourcesWithRoleInTemplate(template, ipasRole));

        ResourceRole placeHolderRole = resFactory.getResourceRoleForName("Agent Placeholder");
        List<Resource> placeHolderResources = resFactory.getLowerLevelResourcesWithRoleInTemplate(template, placeHolderRole);
        result.addAll(placeHolderResources);

        return result;
    }

    /**
     * Massages the parsed JSON for a next deploy and writes new attr values
     * on to the model's nodes json.
     */
    @SuppressWarnings("unchecked")
    private void updateModel(JSONArray nodes, String nodePath, Map<String, Object> props) throws JSONException {
        // Only the last path segment is matched against node ids, for example "/app/web" matches
        // the node whose id is "web".
        String[] nodeSplit = nodePath.split("/");
        String nodeId = nodeSplit[nodeSplit.length - 1];
        // Every node whose id matches receives the properties, not just the first one found.
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            if (nodeId.equals(JSONUtilities.getStringFromJsonObject(node, "id"))) {
                // Writes go into the node's existing attributes object, so the change lands in the
                // model array the caller passed in.
                JSONObject attributes = JSONUtilities.getJsonObjectFromJsonObject(node, "attributes");
                for (String key : props.keySet()) {
                    attributes.put(key, props.get(key));
                }
            }
        }
    }

    /**
     * Decides if something is a string, int, or bool.
     */
    private Object inferType(String propValue, String nodePath, String attrName, PropSheet resourceTemplatePropSheet) {
        // The declared type is read from "<nodePath>/<attrName>_type"; for nodePath "/web" and
        // attribute "port" that is "/web/port_type", and a value of "Integer" turns "8080" into
        // 8080.
        Object result = propValue;
        String propName = nodePath + "/" + attrName + "_type";
        String type = resourceTemplatePropSheet.getPropValue(propName);
        // Integer.parseInt throws NumberFormatException on non-numeric text; Boolean.parseBoolean
        // returns false for anything except "true" in any case; any other or missing type keeps
        // the string.
        if ("Integer".equals(type)) {
            result = Integer.parseInt(propValue);
        } else if ("Boolean".equals(type)) {
            result = Boolean.parseBoolean(propValue);
        }
        return result;
    }

    /**
     * Finds the parent for the node.
     */
    protected Resource getParentResource(Resource node, Environment environment) {
        // Uses the first base resource as the real root, so the list must be non-empty; both
        // callers check this before calling.
        List<Resource> baseResources = environment.getBaseResources();

        String baseRealPath = baseResources.get(0).getPath();
        // remove the first element of the logical path for relative matching
        // "/<agent placeholder name>/..." -> "/..."
        String[] nodePathSegments = node.getPath().split("/");
        // For a node path "/proto/web/node1" the split gives "", "proto", "web", "node1", so the
        // logical base becomes "/proto".
        String baseLogicalPath = "/" + nodePathSegments[1];

        return this.findMatchingParentResource(node, baseResources, baseRealPath, baseLogicalPath);
    }

    /**
     * Creates a placeholder resource and handles assigning the provisioned agent to it.
     */
    protected Agent handleCloudLogicalNode(Resource node, Environment environment, ResourceRole logicalNodeRole) {
        // Stays null when the environment has no base resources, because then no resource or agent
        // is created.
        Agent agent = null;
        if (!environment.getBaseResources().isEmpty()) {
            Resource parent = this.getParentResource(node, environment);

            // create agent placeholder resource
            SecurityResource resourceSecResource = getResourceFactory().createResourceForSecured(Resource.class,
                    node.getName());
            // The new resource takes the logical node's name and sits under the real resource
            // whose relative path matches the logical node's parent.
            Resource agentPlaceHolderResource = getResourceFactory().createResource(node.getName(), parent,
                    resourceSecResource);
            agentPlaceHolderResource.setInheritTeam(true);
            // Default children are created right away here, unlike the placeholder path, which
            // creates them only after every agent is assigned.
            agentPlaceHolderResource.createDefaultChildren();

            // get agent name
            String agentName = this.computeCloudAgentName(environment, node);

            // assign role to agent placeholder resource
            PropSheet propertiesForRole = node.getPropertiesForRole();
            // The new resource receives the logical node's role together with a copy of that
            // node's role property map.
            agentPlaceHolderResource.setResourceRole(logicalNodeRole, propertiesForRole.getPropMap());

            // get/create the agent
            agent = this.getOrCreateProvisionedAgent(agentName, agentPlaceHolderResource, true, environment);
            // Syncs the new resource immediately after the agent is attached to it.
            ResourceSyncService.getInstance().syncResource(agentPlaceHolderResource);
        }

        return agent;
    }

    /**
     * Creates a placeholder resource and handles assigning the provisioned agents to it.
     */
    protected void handlePlaceholderLogicalNode(Resource node, Environment environment) {
        if (!environment.getBaseResources().isEmpty()) {
            Resource parent = this.getParentResource(node, environment);
            // Only reached after shouldCreateAgentPrototype found agentNamePatterns non-empty,
            // so the value is present here.
            String[] agentNames = node.getPropertiesForRole().getPropValue("agentNamePatterns").split("\n");
            Set<Resource> createdResources = new HashSet<Resource>();
            for(String rawAgentName : agentNames) {
                if(!StringUtil.isEmpty(rawAgentName)) {
                    // The pattern's environment and application tokens are substituted, and the
                    // result names both the resource and the agent.
                    String agentName = computePlaceholderAgentName(environment, rawAgentName);
                    String agentPlaceholderResourceName = agentName;
                    // Created without teams; team membership then comes from the setInheritTeam
                    // and applyInheritance calls below.
                    SecurityResource resourceSecResource = getResourceFactory().createResourceForSecuredWithoutTeams(Resource.class,
                            agentPlaceholderResourceName);

                    // create resource
                    Resource agentPlaceHolderResource = getResourceFactory().createResource(agentPlaceholderResourceName, parent,
                            resourceSecResource);
                    agentPlaceHolderResource.setInheritTeam(true);
                    agentPlaceHolderResource.applyInheritance();
                    createdResources.add(agentPlaceHolderResource);

                    // create/onboard agent
                    this.getOrCreateProvisionedAgent(agentName, agentPlaceHolderResource, false, environment);
                    ResourceSyncService.getInstance().syncResource(agentPlaceHolderResource);
                }
            }

            // Default children are created in a second pass, after every placeholder resource has
            // its agent.
            for(Resource res : createdResources) {
                res.createDefaultChildren();
            }
        }
    }

    /**
     * Finds the parent resource for the logical node resource.
     */
    protected Resource findMatchingParentResource(Resource logicalResource, List<Resource> realResources, String baseRealPath, String baseLogicalPath) {
        Resource result = null;
        // For parent "/proto/web" and base "/proto" this gives "/web"; a node placed directly
        // under "/proto" gives "", which matches the real root itself.
        String logicalPath = logicalResource.getParent().getPath().substring(baseLogicalPath.length());
        for (Resource realResource : realResources) {
            // For real root "/env" this gives "" for the root and "/web" for its child "/env/web".
            String realPath = realResource.getPath().substring(baseRealPath.length());
            if (logicalPath.equals(realPath)) {
                result = realResource;
                break;
            }
            // When this resource doesn't match, its children are searched before its remaining
            // siblings.
            result = findMatchingParentResource(logicalResource, realResource.getChildren(), baseRealPath, baseLogicalPath);
            if(result != null) {
                break;
            }
        }
        return result;
    }


    /**
     * Creates an agent if 'force create' (aka requireNew) is true or it doesnt exist, otherwise returns the provisioned agent for this setup
     */
    protected Agent getOrCreateProvisionedAgent(String agentName, Resource agentPlaceHolderResource, boolean requireNew, Environment environment) {
        Agent agent = null;
        boolean isNew = false;

        // The name lookup runs as the system user, and the finally block restores the caller's
        // user even if the lookup throws.
        SecurityUser currentUser = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            if(!requireNew) {
                agent = getAgentFactory().getAgentForName(agentName);
            }
        } finally {
            UserLookup.setUser(currentUser);
        }

        // Creation runs as the restored caller; an agent found by name must pass a read check for
        // that caller.
        if(agent == null) {
            agent = getAgentFactory().createAgent(agentName, null);
            isNew = true;
        } else {
            agent.assertRead();
        }

        // if the agent is new, add it to all the teams the environment is a part of
        SecurityUser user = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            if(isNew) {
                // Each environment team the new agent isn't already in gets the agent added, and
                // this only applies to newly created agents.
                List<TeamSpace> teams = environment.getSecurityResource().getTeamSpaces();
                List<TeamSpace> curTeams = agent.getSecurityResource().getTeamSpaces();
                teams.removeAll(curTeams);
                for (TeamSpace team : teams) {
                    team.addResource(null, agent.getSecurityResource());
                }
            }
        } finally {
            UserLookup.setUser(user);
        }

        // Both new and reused agents are attached to the placeholder resource.
        agentPlaceHolderResource.setAgent(agent);

        return agent;
    }

    /**
     * Massages the json into what the weaver next deploy requires.
     *
     * @param nodeProperties
     * @param nodes
     * @param resourceTemplate
     * @throws JSONException
     */
    @SuppressWarnings("unchecked")
    void parseNodeProperties(JSONObject nodeProperties, JSONArray nodes, ResourceTemplate resourceTemplate) throws JSONException {
        // Keys are node paths; entries for which no JSON object is found are skipped.
        for (String nodeName: keys(nodeProperties)) {
            JSONObject propsForNode = JSONUtilities.getJsonObjectFromJsonObject(nodeProperties, nodeName);
            if (propsForNode != null) {
                Map<String, Object> nodePropMap = new HashMap<String, Object>();

                for (String attrName : keys(propsForNode)) {
                    // Every attribute value is read as a string, then converted by inferType using
                    // the template's declared types.
                    String value = propsForNode.getString(attrName);
                    Object toPut = this.inferType(value, nodeName, attrName, resourceTemplate.getPropSheet());
                    nodePropMap.put(attrName, toPut);
                }
                // Applies the converted values to the matching nodes of the model array in place.
                this.updateModel(nodes, nodeName, nodePropMap);
            }
        }
    }

    /**
     * Provision an environment with a Classic DeployPattern.
     */
    protected void provisionEnvironmentFromClassicPattern(final ResourceTemplate template, final String patternId, final UUID connectionId,
                                                          final Environment environment, final JSONObject nodeProperties) throws JSONException, GeneralSecurityException {

        // Rejected before any lookup or job submission while the server runs in FIPS mode.
        if (FIPSHelper.isFipsRequested()) {
            throw new UnsupportedOperationException("The cloud integration is not currently supported while running the server in FIPS-compliant mode.");
        }

        // The connection and the property JSON are resolved on the calling thread; the job only
        // captures these final values.
        final CloudConnection connection = getVirtualResourceFactory().getCloudConnectionForId(connectionId);

        final JSONObject propsJson = configureProperties(environment, template, nodeProperties);

        // The job label combines the connection id and template id, and the per-job deploy log is
        // named from that label.
        JobManager.getInstance().submit(new Job("PROVISION-" + connectionId + "-" + template.getId()) {
            @Override
            public JobStatus call() {
                File tempFile = null;
                try {
                    // Every job from this instance shares one container; the first call creates it
                    // and writes cloud-deploy-init.log.
                    ScriptingContainer sessionContainer = getScriptingContainer();
                    // Points the weaver logger at "<label>-<job id>.log" in the deploy log
                    // directory before the script runs.
                    setupDeployLogging(getLabel() + "-" + getId() + ".log");
                    // A temporary topology file path is handed to the deploy script and deleted in
                    // the finally block.
                    tempFile = File.createTempFile("deployed_topology_", ".topology");

                    // Loads weaver_api.rb from the classpath; the value it returns is the receiver
                    // for the method calls below.
                    Object receiver = sessionContainer.runScriptlet(PathType.CLASSPATH, "weaver_api.rb");

                    // Argument order must match the Ruby method: URL, user name, decrypted
                    // password, pattern id, environment id, environment name, properties JSON,
                    // false, timeout, temp file path and log level. Decryption errors reach the
                    // GeneralSecurityException handler.
                    Object newEnv = sessionContainer.newObjectAdapter().callMethod(receiver, "weaver_api_deploy_resources",
                            new Object[] { connection.getUrl(), connection.getUsername(), CryptStringUtil.decrypt(connection.getPassword()),
                            patternId, computeEnvironmentId(environment), computeEnvironmentName(environment), propsJson.toString(), false,
                            cloudRequestTimeout, tempFile.getCanonicalPath(), cloudLogLevel});

                    // Converts the Ruby environment object returned by the deploy call into a JSON
                    // string.
                    Object result = sessionContainer.newObjectAdapter().callMethod(receiver, "weaver_api_to_json",
                            new Object[] { newEnv, cloudLogLevel});

                    // A result that can't be parsed or read is only logged, and the job still ends
                    // with OK status.
                    String instanceId = null;
                    try {
                        JSONObject newEnvJSONObject = new JSONObject(result.toString());
                        instanceId = JSONUtilities.getStringFromJsonObject(newEnvJSONObject, "instance_id");
                    } catch (NumberFormatException e) {
                        log.warn("Could not read instance id for deployment request.", e);
                    } catch (JSONException e){
                        log.warn("Could not read instance id for deployment request.", e);
                    }
                    if (instanceId != null) {
                        // The instance id is stored only when the deploy result contains
                        // instance_id.
                        writeInstanceId(environment, instanceId);
                    }
                    else{
                        log.warn("Instance ID could not be found. The instance might have been created, but TorroTix Deploy cannot find it.");
                    }
                } catch (IOException e) {
                    String msg = "Could not provision cloud environment due to "+e.getMessage();
                    log.error(msg, e);
                    // IO failures, including temp file creation and log setup, end the job with an
                    // ERROR status carrying the exception.
                    return new JobStatus(JobStatus.Severity.ERROR, msg, e);
                }
                catch(GeneralSecurityException e) {
                    String msg = "Could not provision cloud environment due to "+e.getMessage();
                    log.error(msg, e);
                    return new JobStatus(JobStatus.Severity.ERROR, msg, e);
                }
                finally {
                    if (tempFile != null) {
                        tempFile.delete();
                    }
                }
                // Returned also when no instance id was found, since that case only logs a
                // warning.
                return JobStatus.OK_STATUS;
            }

            // Runs in its own forced transaction as the system user and reloads the environment by
            // id, writing the instance id to the reloaded object rather than to the captured one.
            protected void writeInstanceId(Environment environment, String instanceId) {
                TxManager txman = UDTxManagerLookup.get();
                txman.forceBegin();
                try {
                    UserLookup.setUser(UserLookup.getSystemUser());
                    try {
                        Environment currentEnv = getEnvironmentFactory().getEnvironmentForId(environment.getId());
                        currentEnv.setInstanceId(instanceId);
                        txman.commit();
                    }
                    finally {
                        UserLookup.setUser(null);
                    }
                }
                finally {
                    // forceEnd runs even when the lookup or commit throws, so the forced
                    // transaction is always closed.
                    txman.forceEnd();
                }
            }
        });
    }

    /**
     * Configures properties for a deployment.
     */
    protected JSONObject configureProperties(Environment environment, ResourceTemplate template, JSONObject submittedNodeProperties)
            throws JSONException, GeneralSecurityException {
        JSONObject propsJson = new JSONObject();
        // A null input is replaced with an empty object so both helpers below can read from it.
        if (submittedNodeProperties == null) {
            submittedNodeProperties = new JSONObject();
        }

        // Called with the submitted properties as the source and the new propsJson as the target,
        // a null connection and the classic type, so it only copies cloud_group or
        // environment_profile; for example {"cloud_group":"g1"} yields propsJson
        // {"cloud_group":"g1"}.
        addEnvProfileAndCloudGroupToNodeProps(submittedNodeProperties, propsJson, null, VirtualResourceFactory.PatternType.CLASSIC.name());
        // Adds one entry per logical node that has a partId, keyed by that partId.
        internalConfigureProperties(environment, template, propsJson, submittedNodeProperties);

        if(log.isDebugEnabled()) {
            log.debug("Configured properties for "+environment.getName()+":\n\t"+propsJson);
        }

        return propsJson;
    }

    /**
     * Configures properties for a deployment.
     */
    protected void internalConfigureProperties(Environment environment, ResourceTemplate template, JSONObject propsJson,
                                               JSONObject submittedNodeProperties) throws JSONException {
        List<Resource> logicalNodeResources = this.findLogicalNodes(template);

        EnvironmentResource envResource = EnvironmentResource.getInstance();
        // Hostname and the server.jms.port value are read once and shared by every node below.
        String udeployHostname = envResource.getUCDHostName();
        String udeployPort = envResource.getUDeployServer().getProps().getProperty("server.jms.port");
        for (Resource logicalNode : logicalNodeResources) {
            PropSheet propertiesForRole = logicalNode.getPropertiesForRole();
            String partId = propertiesForRole.getPropValue("partId");
            // Nodes without a non-blank partId contribute nothing, because the output is keyed by
            // partId.
            if (partId != null && partId.trim().length() > 0) {
                // Submitted properties for a node are keyed by the node's resource path.
                JSONObject resourcePropsJson = JSONUtilities.getJsonObjectFromJsonObject(submittedNodeProperties, logicalNode.getPath());
                if (resourcePropsJson == null) {
                    resourcePropsJson = new JSONObject();
                }

                PropSheetDef propSheetDef = logicalNode.getPropSheetDef();
                if (propSheetDef != null) {
                    for (PropDef propDef : propSheetDef.getPropDefList()) {
                        String propName = propDef.getName();

                        // Tries the short property name first, then the path-qualified form, for
                        // example "/web/node1" + "/" + "password".
                        String propValue = JSONUtilities.getStringFromJsonObject(resourcePropsJson, propName);
                        if (propValue == null) {
                            String fullPropName = logicalNode.getPath() + '/' + propName;
                            propValue = JSONUtilities.getStringFromJsonObject(resourcePropsJson, fullPropName);
                        }
                        // A missing value, or the masked "****" on a secure property, falls back
                        // to the definition's default value.
                        if (propValue == null || (propDef.isSecure() && "****".equals(propValue))) {
                            propValue = propDef.getDefaultValue();
                        }
                        // Names ending in these suffixes are always overwritten, whatever was
                        // submitted, with the computed agent name or the server hostname and port.
                        if (propName.endsWith("ucd_agent_name")) {
                            propValue = computeCloudAgentName(environment, logicalNode);
                        }
                        else if (propName.endsWith("ucd_hostname")) {
                            propValue = udeployHostname;
                        }
                        else if (propName.endsWith("ucd_port")) {
                            propValue = udeployPort;
                        }
                        resourcePropsJson.put(propName, propValue);
                    }
                }

                propsJson.put(partId, resourcePropsJson);
            }
        }
    }

    /**
     * Synchronized so concurrent callers on one instance cannot build two containers.
     */
    protected synchronized ScriptingContainer getScriptingContainer() throws IOException {
        if(this.container == null) {
        	this.container = new ScriptingContainer(LocalContextScope.THREADSAFE,LocalVariableBehavior.TRANSIENT, true);
        	// The compatibility version is set before the gem requires run, so the weaver gem
        	// loads under Ruby 1.9 semantics.
        	this.container.setCompatVersion(CompatVersion.RUBY1_9);
            this.container.runScriptlet("require 'rubygems'");
		    this.container.runScriptlet("require 'weaver'");

            // The container field is assigned before this call because setupDeployLogging runs its
            // script on that field.
            this.setupDeployLogging("cloud-deploy-init.log");
        }
        return this.container;
    }

    protected void setupDeployLogging(String sessionLog) throws IOException {
        EnvironmentResource envResource = EnvironmentResource.getInstance();
        // The timeout is resolved once per instance; "600" becomes 600, while an absent or
        // unparseable value becomes 7200.
        if (cloudRequestTimeout < 0) {
            String cloudRequestTimeoutParam = envResource.getUDeployServer().getProps().getProperty("cloud.requestTimeout");
            if (cloudRequestTimeoutParam != null) {
                try {
                    cloudRequestTimeout = Integer.parseInt(cloudRequestTimeoutParam);
                }
                catch (NumberFormatException nfe) {
                    cloudRequestTimeout = DEFAULT_CLOUD_REQUEST_TIMEOUT;
                }
            }
            else {
                cloudRequestTimeout = DEFAULT_CLOUD_REQUEST_TIMEOUT;
            }
            log.info("Using Cloud Request Timeout=\"" + cloudRequestTimeout + "\". Set this property using cloud.requestTimeout=\"<integer>\" in installed.properties, specified in seconds.");
        }

        // The logging script is rebuilt on each call; only the logger target changes between
        // sessions.
        StringBuilder code = new StringBuilder("require 'logger'\n");
        code.append("require 'weaver/core/logging'\n");

        // The level is read and applied only on the first call, since later calls find
        // cloudLogLevel already set.
        if (cloudLogLevel == null) {
            cloudLogLevel = envResource.getUDeployServer().getProps().getProperty("cloud.logLevel");
            if (cloudLogLevel == null) {
                cloudLogLevel = "FATAL";
            }
            log.info("Using Cloud Log Level=\"" + cloudLogLevel + "\". Set this property using cloud.logLevel=\"[DEBUG|INFO|WARN|FATAL]\" in installed.properties.");

            // The configured level is upper-cased into a Logger constant, for example "debug"
            // becomes Logger::DEBUG.
            code.append("Weaver::Core::Logging.set_level(Logger::" + cloudLogLevel.toUpperCase() + ")\n");
        }

        if(this.deployLogDir == null) {
            String cloudLogDir = envResource.getUDeployServer().getProps().getProperty("cloud.logDir");
            if(cloudLogDir == null) {
                deployLogDir = new File(".");
            } else {
                deployLogDir = new File(cloudLogDir);
            }
        }
        // The log path is embedded in a single-quoted Ruby string, for example "/var/log/cloud" +
        // separator + "cloud-deploy-init.log".
        code.append("Weaver::Core::Logging.set_logger(Logger.new('"+deployLogDir.getCanonicalPath()+File.separator+sessionLog+"'))\n");
        // Uses the container field directly, so callers must have created the container first.
        container.runScriptlet(code.toString());
    }

    // compute the agent name used for our cloud driven agents
    protected String computeCloudAgentName(Environment environment, Resource logicalNode) {
        // For application "My App", environment "Dev" and node "web.1" this builds "My
        // App-Dev-web.1", which becomes "My_App_Dev_web_1".
        String baseName = environment.getApplication().getName() + '-' + environment.getName() + '-'
                + logicalNode.getName();
        return baseName.replaceAll(INVALID_AGENT_NAME_CHARS, "_");
    }

    // compute the agent name used for logical nodes of type agent placeholders
    protected String computePlaceholderAgentName(Environment environment, String pattern) {
        String result = pattern;
        // perform known token replacements
        result = result.replace("${p:environment.name}", environment.getName());
        result = result.replace("${p:application.name}", environment.getApplication().getName());
        return result;
    }

    protected String computeEnvironmentId(Environment environmentToProvision) {
        // Hyphens become underscores in both parts, so application "my-app" gives "my_app_"
        // followed by the environment UUID with underscores in place of hyphens.
        return environmentToProvision.getApplication().getName().replace('-','_') + '_' +
                environmentToProvision.getId().toString().replace('-','_');
    }

    protected String computeEnvironmentName(Environment environmentToProvision) {
        // Hyphens are kept here; this has the same "application-environment" form as the
        // next-pattern deployment_name.
        return environmentToProvision.getApplication().getName() + '-' + environmentToProvision.getName();
    }

    /**
     * Returns the default secure value for a given property by looking it up based on the resource path of the node
     * and the property path relative to the node. If it can't be found, return empty string.
     */
    String getDefaultValueForSecureNodeProperty(ResourceTemplate template, String nodePath, String nodeNamePropString) {
        String result = "";

        // Definitions are keyed by node path, and the property is looked up by the full
        // "node/prop" key as submitted.
        PropSheetDef propSheetDef = template.getResourcePropSheetDefs().get(nodePath);
        if(propSheetDef != null) {
            PropDef propDef = propSheetDef.getPropDef(nodeNamePropString);
            if(propDef != null) {
                result = propDef.getDefaultValue();
            }
        }

        // Only logs when no usable default is found; the value is returned unchanged.
        if(StringUtils.isEmpty(result)) {
            if(log.isDebugEnabled()) {
             log.debug("Could not find default value for property name: " + nodeNamePropString);
            }
        }

        return result;
    }

    void parseIPGroupsForClassicPattern(JSONObject nodeProps) throws JSONException {
        // For a node holding {"extra_ip_groups[0]":3,"extra_ip_groups[1]":7} the result is
        // {"extra_ip_groups":3}; entries whose value isn't a JSON object are left alone.
        for(String key : keys(nodeProps)) {
            Object rawNode = nodeProps.get(key);
            if(rawNode instanceof JSONObject) {
                JSONObject node = (JSONObject) rawNode;

                // deal with extra ip groups
                // the indexed keys are collected and removed, and only the first one is kept
                JSONArray extraIpGroups = new JSONArray();
                // Collection stops at the first missing index, so "[0]" and "[2]" without "[1]"
                // keeps only "[0]" and leaves "[2]" in place; getInt throws when a value isn't an
                // integer.
                for(int i = 0; node.has("extra_ip_groups["+i+"]"); i++) {
                    extraIpGroups.put(node.getInt("extra_ip_groups["+i+"]"));
                    node.remove("extra_ip_groups["+i+"]");
                }
                if(extraIpGroups.length() > 0) {
                    node.put("extra_ip_groups", extraIpGroups.get(0));
                }
            }
        }
    }

    /**
     * Provisions an environment, using virtual system patterns.
     *
     * @param application
     * @param template
     * @param patternId
     * @param connectionId
     * @param environment
     * @param nodeProperties
     * @param model
     * @return
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    protected HttpResponse provisionEnvironmentFromNextPattern(Application application, ResourceTemplate template, String patternId,
                                                               UUID connectionId, Environment environment, JSONObject nodeProperties, JSONObject model) throws Exception {
        // Rejected before any request is made while the server runs in FIPS mode.
        if (FIPSHelper.isFipsRequested()) {
            throw new UnsupportedOperationException("The cloud integration is not currently supported while running the server in FIPS-compliant mode.");
        }
        CloudConnection connection = getVirtualResourceFactory().getCloudConnectionForId(connectionId);

        // Writes the typed submitted values into the model's nodes before the model is serialized
        // below.
        parseNodeProperties(nodeProperties, JSONUtilities.getJsonArrayFromJsonObject(model, "nodes"), template);

        VsysHelper helper = new VsysHelper(connection);
        JSONObject jsonToSend = new JSONObject();
        jsonToSend.put("model", model);
        jsonToSend.put("deployment_name", application.getName() + '-' + environment.getName());
        // Sent even when no profile id is present in nodeProperties.
        jsonToSend.put("environment_profile_id", JSONUtilities.getStringFromJsonObject(nodeProperties, "environment_profile"));
        String cloudGroup = JSONUtilities.getStringFromJsonObject(nodeProperties, "cloud_group");
        // cloud_group and ip_group are included only when they are non-empty.
        if (!StringUtils.isEmpty(cloudGroup)) {
            jsonToSend.put("cloud_group", cloudGroup);
        }
        String ipGroup = JSONUtilities.getStringFromJsonObject(nodeProperties, "ip_group");
        if (!StringUtils.isEmpty(ipGroup)) {
            jsonToSend.put("ip_group", ipGroup);
        }
        // Posts a new virtual system instance for the chosen pattern to the connection's REST
        // endpoint.
        HttpResponse response = helper.post("/resources/virtualSystemPatterns/" + patternId + "/virtualSystemInstances", jsonToSend.toString());
        if (helper.isOk(response)) {
            JSONObject responseJSON = new JSONObject(helper.getBody(response));
            // deployment_id from the response becomes the environment's instance id.
            environment.setInstanceId(JSONUtilities.getStringFromJsonObject(responseJSON, "deployment_id"));
            return response;
        }

        // Any non-OK response is raised as a plain Exception carrying the response body.
        throw new Exception("The environment could not be provisioned. Response: " + helper.getBody(response));
    }

    /**
     * Reconfigures properties by compiling a new JSON object that combines
     * the users submitted configurations and the template
     * definitions for secured property values.
     *
     * <p>This is also where agent naming happens and the ucd properties are fixed
     * in regard to pointing to the UCD server.
     *
     * @param template
     * @param nodeProperties
     * @param environment
     * @param nodesToAgents Map of node name to provisioned Agent
     * @return new and improved prop sheet
     * @throws JSONException
     */
    @SuppressWarnings("unchecked")
    JSONObject reconfigureNextProperties(ResourceTemplate template,  JSONObject nodeProperties, Environment environment,
                                         Map<String, Agent> nodesToAgents) throws JSONException {
        // Starts with the two top-level grouping values; group values found inside a node entry
        // later overwrite these.
        JSONObject result = new JSONObject()
                .put("environment_profile", JSONUtilities.getStringFromJsonObject(nodeProperties, "environment_profile"))
                .put("cloud_group", JSONUtilities.getStringFromJsonObject(nodeProperties, "cloud_group"));

        Map<String, String> sourceToTargetLinks = this.getSourceToTargetLinks(template);

        // Every other top-level key is a node path whose value must be a JSON object, or
        // getJSONObject throws.
        for (String nodePath:keys(nodeProperties)) {
            if (!"environment_profile".equals(nodePath) && !"cloud_group".equals(nodePath)) {
                String[] nodePathSplit = nodePath.split("/");
                // The last path segment names the source node, for example "/app/web" gives "web",
                // and it replaces "${node}" in agent names.
                String sourceNodeName = nodePathSplit[nodePathSplit.length - 1];
                JSONObject oldProps = nodeProperties.getJSONObject(nodePath);
                for (String nodeNamePropString:keys(oldProps)) {
                    if ("cloud_group".equals(nodeNamePropString)) {
                        result.put("cloud_group", JSONUtilities.getStringFromJsonObject(oldProps, "cloud_group"));
                    }
                    if ("ip_group".equals(nodeNamePropString)) {
                        result.put("ip_group", JSONUtilities.getStringFromJsonObject(oldProps, "ip_group"));
                    }
                    // Only keys of the form "node/prop" are copied; for example
                    // "db/ucd_agent_name" gives nodeName "db" and propName "ucd_agent_name", and
                    // other keys are dropped.
                    String[] splitNodeNamePropString = nodeNamePropString.split("/");
                    if (splitNodeNamePropString.length == 2) {
                        String nodeName = splitNodeNamePropString[0];
                        String propName = splitNodeNamePropString[1];
                        String propValue = "";

                        if ("ucd_agent_name".equalsIgnoreCase(propName)) {
                            propValue = oldProps.getString(nodeNamePropString);
                            propValue = propValue.replace("${node}", sourceNodeName);
                            // The link map turns the node name into the linked target node, whose
                            // name is also a key in nodesToAgents.
                            String target = sourceToTargetLinks.get(nodeName);

                            // generate/infer name
                            if ("ibm-ucdagent".equals(propValue) || StringUtils.isEmpty(propValue)) {
                                propValue = environment.getApplication().getName() + '_' + environment.getName() + '_'
                                        + target;
                            }
                            // Application and environment tokens are substituted after the
                            // generated name, so they also work inside submitted names.
                            propValue = propValue.replace("${application}", environment.getApplication().getName());
                            propValue = propValue.replace("${environment}", environment.getName());

                            // update agent for onboarding
                            Agent associatedAgent = nodesToAgents.get(target);
                            // The agent made for the target logical node takes the final name,
                            // which ties onboarding to the name sent to the cloud.
                            if(associatedAgent != null) {
                                associatedAgent.setName(propValue);
                            }
                        } else if ("ucd_hostname".equalsIgnoreCase(propName)) {
                            // infer hostname
                            propValue = oldProps.getString(nodeNamePropString);
                            // An empty hostname falls back to the server's own hostname.
                            if (StringUtils.isEmpty(propValue)) {
                                propValue = EnvironmentResource.getInstance().getUCDHostName();
                            }
                        } else {
                            propValue = oldProps.getString(nodeNamePropString);
                        }

                        // match security defined in template
                        if ("****".equals(propValue)) {
                            propValue = this.getDefaultValueForSecureNodeProperty(template, nodePath, nodeNamePropString);
                        }

                        // Properties from several source paths that share a nodeName are merged
                        // into one object.
                        JSONObject propsForNode = JSONUtilities.getJsonObjectFromJsonObject(result, nodeName);
                        if (propsForNode == null) {
                            propsForNode = new JSONObject();
                        }

                        propsForNode.put(propName, propValue);
                        result.put(nodeName, propsForNode);
                    }
                }

            }
        }
        return result;
    }

    /**
     * Build a map describing the connections between the nodes.
     *
     * @return a map where the source node is the KEY and target node is the VALUE
     */
    Map<String, String> getSourceToTargetLinks(ResourceTemplate template) throws JSONException {
        Map<String, String> result = new HashMap<String, String>();
        // Reads the template's "model" JSON again and maps each link's source to its target.
        JSONObject modelJson = new JSONObject(template.getPropSheet().getPropValue("model"));
        JSONArray links = JSONUtilities.getJsonArrayFromJsonObject(modelJson, "links");
        for (int i = 0; i < links.length(); i++) {
            JSONObject link = links.getJSONObject(i);
            String source = JSONUtilities.getStringFromJsonObject(link, "source");
            String target = JSONUtilities.getStringFromJsonObject(link, "target");
            // A source that appears in several links keeps only the target of the last one.
            result.put(source, target);
        }

        return result;
    }


    /**
     * Asserts that if the agent placeholder role was supplied on the model that the user didnt
     * choose specific agents from their inventory, in which case this is acceptable and there
     * is no point in creating the prototype agent
     */
    private boolean shouldCreateAgentPrototype(Resource resource, JSONObject submittedJson) throws Exception {
        // For example, non-empty patterns with an empty "resources" array return true; any listed
        // resource returns false.
        boolean isPrototype = !StringUtil.isEmpty(resource.getPropertiesForRole().getPropValue("agentNamePatterns"));
        boolean hasManuallyAssignedAgents = submittedJson.has("resources")
                && submittedJson.getJSONArray("resources").length() > 0;
        return isPrototype && !hasManuallyAssignedAgents;
    }

    /**
     * Copies the keys into a list, so callers can add or remove JSON entries while looping over
     * the result.
     */
    private List<String> keys(JSONObject json) {
        List<String> result = new ArrayList<String>();
        Iterator<String> it = json.keys();
        while(it.hasNext()) {
            result.add(it.next());
        }
        return result;
    }

    /**
     * These factory accessors look the factory up on every call instead of holding it in a field.
     */
    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }

    private EnvironmentFactory getEnvironmentFactory() {
        return FactoryLookup.getEnvironmentFactory();
    }

    private VirtualResourceFactory getVirtualResourceFactory() {
        return FactoryLookup.getVirtualResourceFactory();
    }

    private AgentFactory getAgentFactory() {
        return FactoryLookup.getAgentFactory();
    }
}
