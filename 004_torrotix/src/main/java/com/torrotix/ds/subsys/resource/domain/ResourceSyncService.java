package com.torrotix.ds.subsys.resource.domain;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.FlushMode;
import org.hibernate.Session;

/**
 * ResourceSyncService is singleton to provide services on resource templates.
 */
public class ResourceSyncService extends Thread {
    private static final Logger log = Logger.getLogger(ResourceSyncService.class);
    /**
     * Created when the class loads. The constructor does not start the thread.
     */
    private static ResourceSyncService instance = new ResourceSyncService();
    
    public static final String DYNAMIC_GROUP_ROLE_NAME = "Dynamic Group";
    public static final String DYNAMIC_GROUP_RULES_PROP_NAME = "rules";
    public static final String AGENT_PLACEHOLDER_ROLE_NAME = "Agent Placeholder";
    public static final String AGENT_NAME_PATTERNS_PROP_NAME = "agentNamePatterns";
    public static final String SYNC_INTERVAL = "com.torrotix.resource.sync.interval";
    /**
     * In minutes; see the sleep in ResourceSyncRunnable.
     */
    public static final Integer SYNC_INTERVAL_DEFAULT = 5;

    private final ResourceFactory resourceFactory;
    private final AgentFactory agentFactory = FactoryLookup.getAgentFactory();

    
    /**
     * @return a singleton instance of ResourceSyncService.
     */
    public static ResourceSyncService getInstance() {
        return instance;
    }

    private static class ResourceSyncRunnable implements Runnable {
        @Override
        public void run() {
            // We default to 5 minutes...
            String runIntervalString = System.getProperty(SYNC_INTERVAL, SYNC_INTERVAL_DEFAULT.toString());
            int runInterval;
            try {
                // A value that is not an integer falls back to SYNC_INTERVAL_DEFAULT, 5 minutes.
                runInterval = Integer.parseInt(runIntervalString);
            } catch (NumberFormatException e) {
                log.warn("Value of " + ResourceSyncService.SYNC_INTERVAL + ": " + runIntervalString + "is not a valid integer. Using default...");
                runInterval = ResourceSyncService.SYNC_INTERVAL_DEFAULT;
            }

            while (true) {
                try {
                    TxManager txman = UDTxManagerLookup.get();
                    // Each pass runs in its own forced transaction. forceEnd in the finally block
                    // closes it even when the sync throws before commit.
                    txman.forceBegin();
                    try {
                        // we need to run this as the system so the sync is not blocked by missing perms.
                        UserLookup.setUser(UserLookup.getSystemUser());
                        try {
                            getInstance().runFullSyncForBackgroundThread();
                            txman.commit();
                        }
                        finally {
                            // Clears the system user so the thread holds no identity between
                            // passes.
                            UserLookup.setUser(null);
                        }
                    }
                    finally {
                        txman.forceEnd();
                    }
                }
                catch (Throwable t) {
                    // This allows for the thread to resume if it sees an error
                    log.error("Error while syncing resources: " + t.getMessage(), t);
                }
                try {
                    // Converts minutes to milliseconds: 5 gives 300000. The product is an int, so
                    // values above 35791 overflow.
                    Thread.sleep(60000 * runInterval);
                }
                catch (InterruptedException e) {
                    // An interrupt ends the background thread.
                    return;
                }
            }
        }
    }
    
    /**
     * Constructor
     */
    protected ResourceSyncService() {
        // A daemon thread, so it does not keep the JVM alive. The loop lives in
        // ResourceSyncRunnable.
        super(new ResourceSyncRunnable());
        setName("ResourceSyncService-background-sync");
        setDaemon(true);
        
        resourceFactory = FactoryLookup.getResourceFactory();
    }
    
    /**
     * Runs a full sync.
     */
    public void runFullSync() {
    	// Not background: an invalid dynamic group rule is thrown to the caller instead of being
    	// skipped.
    	runFullSync(false);
    }
    
    /**
     * Runs a full sync. Only for use by the backgrounds thread in this
     * class. Do not use directly.
     */
    public void runFullSyncForBackgroundThread() {
    	// Background: invalid dynamic group rules are logged and that group is skipped.
    	runFullSync(true);
    }

    private void runFullSync(boolean background) {
        long start = System.currentTimeMillis();
        TxManager txman = UDTxManagerLookup.get();
        Session session = txman.getSession();
        FlushMode savedFlushMode = session.getFlushMode();
        // COMMIT mode stops the queries made during the sync from flushing changes early. The
        // saved mode is put back before the final commit.
        session.setFlushMode(FlushMode.COMMIT);
        boolean modified = false;
        // Read once, before any intermediate commit in this method.
        Map<Environment, List<Resource>> baseResourceMap = getEnvironmentFactory().getEnvironmentBaseResourceMap();

        ResourceRole dynamicResourceRole = resourceFactory.getDynamicGroupResourceRole();
        List<Resource> dynamicResources = resourceFactory.getResourcesWithRole(dynamicResourceRole);
        // Dynamic groups are processed before template sync, and each group that changed is
        // committed on its own.
        for (Resource resource : dynamicResources) {
        	modified = getInstance().processDynamicGroup(resource, background);
        	if (modified) {
        		modified = false;
        		txman.commitAndBegin();
        	}
        }

        // The syncing is done as the system user
        SecurityUser savedUser = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
	        // Sync state with resource templates that are in environments
	        for (Environment environment : baseResourceMap.keySet()) {
	        	ResourceTemplate template = environment.getResourceTemplate();
	        	if (template != null && !environment.isDeleted()) {
	        		try {
	        			Resource templateResource = template.getResource();
	        			if (templateResource != null) {
	        				for (Resource baseResource : baseResourceMap.get(environment)) {
	        					if (log.isTraceEnabled()) {
	        						log.trace("Syncing resource " + baseResource.getPath() + " in environment " + environment.getName());
	        					}
	
	        					// Changes build up across all base resources of one environment
	        					// and are committed once per environment.
	        					modified |= getInstance().syncResourceWithTemplate(baseResource, template, null);
	        				}
	        			}
	        			else {
	        				if (log.isDebugEnabled()) {
	        					log.debug(String.format("Resource template or blueprint %s had a null resource. "
	        							+ "Skipping sync for environment %s in application %s",
	        							template.getName(), environment.getName(), environment.getApplication().getName()));
	        				}
	        			}
	        		}
	        		catch (RuntimeException re) {
	        			log.warn(String.format("There was an error syncing resource %s for environment %s",
	        					template.getResource().getPath(), environment.getName()));
	        			// Rethrown, so one failing environment stops the rest of the full sync.
	        			throw re;
	        		}
	        	}
	
	        	if (modified) {
	        		modified = false;
	        		txman.commitAndBegin();
	        	}
	        }
	        
	        session.setFlushMode(savedFlushMode);
	        // Commits the remaining work after the saved flush mode is restored.
	        txman.commitAndBegin();
        }
        finally {
	        // restore the user and the flush mode
	        UserLookup.setUser(savedUser);
	        session.setFlushMode(savedFlushMode);
        }
        
        if (log.isDebugEnabled()) {
        	long duration = System.currentTimeMillis() - start;
        	log.debug("Full resource sync took " + duration + "ms");
        }
    }

    /**
     * Synchronize the {@link Resource Resources} specified
     * @param resources to sync
     */
    public void syncResources(List<Resource> resources) {
        Session session = UDTxManagerLookup.get().getSession();
        
        // Pending changes are flushed under the current mode before switching to COMMIT.
        session.flush();

        FlushMode curMode = session.getFlushMode();

        try {
            session.setFlushMode(FlushMode.COMMIT);

            Map<Environment, Set<Resource>> baseResourceToSyncMap = null;
            List<Resource> dynamicGroupResources = new ArrayList<Resource>();
            SecurityUser currentUser = UserLookup.getUser();

            try {
                UserLookup.setUser(UserLookup.getSystemUser());

                // The lookup runs as the system user, so it is not narrowed by the caller's
                // permissions.
                baseResourceToSyncMap = getBaseResourceToEnvironmentMapForSync(resources);
                for (Resource resource : resources) {
                    ResourceRole role = resource.getRole();
                    if (role != null) {
	                    ResourceRole.ResourceRoleSpecialType specialType = role.getSpecialType();
	                    if (specialType != null && specialType == ResourceRole.ResourceRoleSpecialType.DYNAMIC_GROUP) {
	                        dynamicGroupResources.add(resource);
	                    }
                    }
                }

                // && binds tighter than ||, so the map test groups on its own.
                if (!dynamicGroupResources.isEmpty() || baseResourceToSyncMap != null && !baseResourceToSyncMap.isEmpty()) {
                    // Restore the user to what it was before
                    UserLookup.setUser(currentUser);

                    // Locks the singleton, so concurrent syncResources calls process one at a
                    // time.
                    synchronized (this) {
                        for (Resource resource : dynamicGroupResources) {
                            processDynamicGroup(resource, false);
                        }

                        for (Environment environment : baseResourceToSyncMap.keySet()) {
                            ResourceTemplate template = null;

                            try {
                                template = environment.getResourceTemplate();
                                if (template != null && !environment.isDeleted()) {
                                    for (Resource baseResource : baseResourceToSyncMap.get(environment)) {
                                        syncResourceWithTemplate(baseResource, template, null);
                                    }
                                }
                            }
                            catch (SecurityException se) {
                                StringBuilder builder = new StringBuilder();
                                builder.append("Error syncing template to environment: [");
                                builder.append("resourceTemplate: [").append(template == null ? "null" : template.toString()).append("], ");
                                builder.append("environment: [").append(environment.toString()).append("]");
                                builder.append("]");

                                log.error(builder.toString(), se);
                            }
                        }

                        // flush the changes as the system user
                        UserLookup.setUser(UserLookup.getSystemUser());

                        // The flush happens as the system user, inside the lock.
                        session.flush();
                    }
                }
            }
            finally {
                UserLookup.setUser(currentUser);
            }
        }
        finally {
            // Restores the caller's flush mode on every path.
            session.setFlushMode(curMode);
        }
    }

    /**
     * Maps each environment with a template to those of its base resources whose path equals a
     * given resource's path or one of its ancestors' paths. For /a/b/c, an environment whose base
     * resource is /a is included.
     */
    protected Map<Environment, Set<Resource>> getBaseResourceToEnvironmentMapForSync(List<Resource> resources) {
        Map<Environment, Set<Resource>> result = new HashMap<Environment, Set<Resource>>();
        
        // Get the expanded set of resources that includes all of the parents, 
        // as the mapping from the base resources is based on paths and not direct resource references.
        TreeMap<String, Resource> pathToResource = new TreeMap<String, Resource>();
        for (Resource resource : resources) {
            // Resources sharing a path collapse to the last one given.
            pathToResource.put(resource.getPath(), resource);
        }
        // Expand the list of resources to all levels
        formFullResourceTree(pathToResource);
        
        List<UUID> ids = new ArrayList<UUID>();
        for (Resource res : pathToResource.values()) {
            ids.add(res.getId());
        }
        
        // This will catch the environments that will need an update
        List<Environment> envs = this.getEnvironmentFactory().getEnvironmentsContainingBaseResources(ids);
        
         for(Environment environment : envs) {
            // Only consider environments with templates
            if (environment.getResourceTemplate() != null) {
                for (Resource baseResource : environment.getBaseResources()) {
                    // We know this resource needs to be synced, find all of the environments that it matches
                    if (pathToResource.containsKey(baseResource.getPath())) {
                        Set<Resource> resourcesToSync = result.get(environment);
                        if (resourcesToSync == null) {
                            resourcesToSync = new HashSet<Resource>();
                            result.put(environment, resourcesToSync);
                        }
                        resourcesToSync.add(baseResource);
                    }
                }
            }
        }
        return result;
    }
    
    private void formFullResourceTree (TreeMap<String, Resource> map) {
        // Walks up parent links until each branch reaches a resource whose parent path is "" or
        // "/". Those top-level parents are never added.
        Stack<Resource> resourcesWithMissingParents = new Stack<Resource>();
        
        // Seed this with the resources that do not have parents in the map
        for (Resource res : map.values()) {
            String parentPath = res.getParentPath();
            // Resources directly under the root, or with no parent path, need no expansion and are
            // not pushed.
            if (parentPath != null && !parentPath.equals("") &&
                    !parentPath.equals("/") && !map.containsKey(parentPath)) {
                resourcesWithMissingParents.push(res);
            }
        }
        
        while (resourcesWithMissingParents.size() > 0) {
            Resource curRes = resourcesWithMissingParents.pop();
            // sanity check to make sure there isn't a set of parents that was already taken care of
            if (!map.containsKey(curRes.getParentPath())) {
                Resource parent = curRes.getParent();
                // This will never add a root resource because the while loop takes care of
                // not adding things when the parent is a root resource
                map.put(parent.getPath(), parent);
                
                // Add anything to the stack that also doesn't have a parent in the map
                String parentPath = parent.getParentPath();
                if (!map.containsKey(parentPath) && !parentPath.equals("") &&
                        !parentPath.equals("/")) {
                    resourcesWithMissingParents.push(parent);
                }
            }
        }
    }

    /**
     * Synchronize the {@link Resource} specified with its template
     * @param resource to sync
     */
    public void syncResource(Resource resource) {
        ArrayList<Resource> resourceList = new ArrayList<Resource>();
        resourceList.add(resource);
        
        syncResources(resourceList);
    }

    /**
     * Process the given dynamic group resource. Agents in the group's teams
     * that match the rules defined on the group get a child resource, and
     * children for agents that no longer match are deleted.
     * @param resource a resource of DYNAMIC_GROUP
     * @param background whether invalid rules are logged and skipped instead of thrown
     * @return true if resources were created or deleted
     */
    private boolean processDynamicGroup(Resource resource, boolean background) {
        boolean modified = false;
        
        if (log.isTraceEnabled()) {
            log.trace("Current user is: " + UserLookup.getUser());
            log.trace("Processing dynamic group: " + resource.getPath());
        }
        
        List<ResourceCondition> conditions = new ArrayList<ResourceCondition>();
        try {
	        PropSheet roleProperties = resource.getPropertiesForRole();
	        if (roleProperties != null) {
	        	String rawRules = roleProperties.getPropValue(DYNAMIC_GROUP_RULES_PROP_NAME);
	        	if (!StringUtils.isEmpty(rawRules)) {
	        		JSONArray rulesJson = new JSONArray(rawRules);
	        		for (int i = 0; i < rulesJson.length(); i++) {
	        			JSONObject ruleJson = rulesJson.getJSONObject(i);
	        			conditions.add(ResourceCondition.fromJSON(ruleJson));
	        		}
	        	}
	        }
        }
        catch (TranslatableException te) {
        	log.error(String.format("Dynamic group has invalid condition: group=%s, reason=%s",
        					resource.getPath(), te.getMessage()), te);
        	if (background) {
        		if (log.isDebugEnabled()) {
        			log.debug("Stack trace for previous error:", te);
        		}
        		log.warn("Skipping that dynamic group");
        		return false;
        	}
        	throw te;
        }
        catch (JSONException je) {
        	String message = String.format("Dynamic group has invalid condition: group=%s, reason=%s",
                    					resource.getPath(), je.getMessage());
        	if (background) {
        		log.error(message);
        		if (log.isDebugEnabled()) {
        			log.debug("Stack trace for previous error:", je);
        		}
        		log.warn("Skipping that dynamic group");
        		return false;
        	}
        	// The checked JSONException is wrapped so callers outside the background thread see an
        	// unchecked failure.
        	throw new RuntimeException(message, je);
        }
        
        List<TeamSpace> dynamicRoleTeams = resource.getSecurityResource().getTeamSpaces();
        // Skip the team with this fixed id so the dynamic group does not match agents through it.
        Iterator<TeamSpace> it = dynamicRoleTeams.iterator();
        while(it.hasNext()) {
        	TeamSpace team = it.next();
        	if ("20000000000000000000000100000000".equals(team.getId())) {
        		it.remove();
        	}
        }
        
        // Candidates are the agents in the group's remaining teams. Those failing any condition
        // are removed next.
        Set<Agent> desiredAgents = agentFactory.getAgentsInTeams(dynamicRoleTeams);

        Iterator<Agent> agentItr = desiredAgents.iterator();
        while (agentItr.hasNext()) {
        	Agent agent = agentItr.next();
        	boolean match = ResourceCondition.allConditionsMatch(conditions, agent);
        	if (!match) {
        		agentItr.remove();
        	}
        }

        // Synchronize the list of current and desired agents
        List<Resource> currentResources = resourceFactory.getChildren(resource);
        Set<Agent> currentAgents = new HashSet<Agent>();
        for (Resource child : currentResources) {
            Agent agent = child.getAgent();
            if (agent != null) {
                currentAgents.add(agent);
                if (!desiredAgents.contains(agent)) {
                        // If we're here, we have a current agent that is
                        // not in the desired list.  Delete the group's
                        // children for that agent.
	                    for (Resource childResource : resource.getChildrenByAgent(agent)) {
	                        resourceFactory.deleteResource(childResource);
	                        modified = true;
	                    }
                }
            }
        }
        
        // Add agents that are desired but are not in the list
        Set<Resource> createdResources = new HashSet<Resource>();
        for (Agent desiredAgent : desiredAgents) {
            if (!currentAgents.contains(desiredAgent)) {
                // A second check by agent, so a child is never created when one already exists for
                // that agent.
                List<Resource> childResources = resource.getChildrenByAgent(desiredAgent);
                if (childResources.isEmpty()) {
                    // The secured resource is created first and is named after the agent, like the
                    // child resource.
                    SecurityResource resourceSecResource = resourceFactory.createResourceForSecured(Resource.class, desiredAgent.getName());
                    Resource newChild = resourceFactory.createResource(desiredAgent.getName(), resource, resourceSecResource);
                    // inherit the teams of the dynamic group
                    newChild.setInheritTeam(true);
                    // Runs after inheritance is switched on, so the new child takes the group's
                    // teams.
                    newChild.applyInheritance();
                    newChild.setAgent(desiredAgent);
                    createdResources.add(newChild);
                    modified = true;
                }
            }
        }
        // Default children are built only after each new child has its agent and inherited teams
        // set.
        for (Resource res : createdResources) {
            res.createDefaultChildren();
        }

        return modified;
    }
    
    /**
     * Create a {@link Resource} from a {@link ResourceTemplate}.
     * 
     * @param name to create the resource with
     * @param parent of the new {@link Resource}
     * @param resTemp to create resource from
     * @param propertyContext the property context to use for property lookup
     */
    public void createResourceFromTemplate(String name, Resource parent, ResourceTemplate resTemp, PropertyContext propertyContext) {
        // A null context is replaced with a fresh one.
        if (propertyContext == null) {
            propertyContext = PropertyContext.create();
        }
        
        new TemplateSyncher()
            .withNewResourceName(name)
            .withDestinationResource(parent)
            .withResourceTemplate(resTemp)
            .withPropertyContext(propertyContext)
            .create();
    }
    
    /**
     * Sync the given {@link Resource} with the provided {@link ResourceTemplate}.
     * 
     * @param target the {@link Resource} to sync with the {@link ResourceTemplate}
     * @param resourceTemplate the {@link ResourceTemplate} to sync with the {@link Resource}
     * @param propertyContext the property context to use for property lookup
     * @return true if a change was made.
     */
    public boolean syncResourceWithTemplate(Resource target, ResourceTemplate resourceTemplate, PropertyContext propertyContext) {
        // A null context is replaced with a fresh one.
        if (propertyContext == null) {
            propertyContext = PropertyContext.create();
        }
        
        return new TemplateSyncher()
            .withDestinationResource(target)
            .withResourceTemplate(resourceTemplate)
            .withPropertyContext(propertyContext)
            .sync();
    }
    
    /**
     * @return the dynamic group resource role
     */
    public ResourceRole getDynamicGroupRole() {
        return resourceFactory.getResourceRoleForName(DYNAMIC_GROUP_ROLE_NAME, true);
    }
    
    /**
     * @return the agent placeholder resource role
     */
    public ResourceRole getAgentPlaceholderRole() {
        return resourceFactory.getResourceRoleForName(AGENT_PLACEHOLDER_ROLE_NAME, true);
    }
    
    private EnvironmentFactory getEnvironmentFactory() {
        return FactoryLookup.getEnvironmentFactory();
    }
}
