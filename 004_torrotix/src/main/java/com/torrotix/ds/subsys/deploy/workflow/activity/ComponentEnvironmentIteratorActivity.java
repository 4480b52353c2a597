/*
 * Runs its single child once per selected resource, starting the children through the parent's
 * startIterations with a limit from getMaxIterations. execute opens a forced transaction and loads
 * the request as the system user, then switches to the request's user. Inside that transaction it
 * resolves the component and tag from stored or runtime properties and filters resources by agent
 * pool, agent and iteration tag. It also evaluates the precondition there, then commits. Child
 * contexts are built after the transaction ends, using the entities loaded inside it. Offline
 * agents among the kept resources are published as a runtime property and, under
 * FAIL_BUT_CONTINUE, reported through the fault handler while iterations still start.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentPool;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.PropertyContextHelper;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.deploy.workflow.precondition.PreconditionRuntime;
import com.torrotix.ds.subsys.deploy.workflow.precondition.WithPrecondition;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.FlushMode;

/**
 * Runs its single child activity once per active resource mapped to the component
 * in the request's environment, optionally only on the first resource with an online agent.
 */
public class ComponentEnvironmentIteratorActivity
    extends ThrottledParallelActivity
    implements WithPrecondition {
    
    private static final Logger log = Logger.getLogger(ComponentEnvironmentIteratorActivity.class);
    private static final long serialVersionUID = 0L;
    /**
     * Runtime key that execute sets to this activity's name on its own context.
     */
    public static final String RESOURCE_ITERATOR_NAME = "resource.iterator.name";
    
    /**
     * Shared by the offline-agent report in execute and by handleFault.
     */
    private final ActivityFaultHandler faultHandler;
    
    public ComponentEnvironmentIteratorActivity(UUID id) {
        super(id);
        faultHandler = new ActivityFaultHandler(log);
    }

    /**
     * properties are applied after the component and tag ids, so a map entry with the same key
     * overrides them; the map must be non-null. An empty precondition script is stored as is and
     * turned into null by getPreconditionScript.
     */
    public ComponentEnvironmentIteratorActivity(
            Component component, Tag resourceTag,
            Map<String, String> properties,
            String preconditionScript) {
        super(UUID.randomUUID().toString());
        faultHandler = new ActivityFaultHandler(log);
        
        if (component != null) {
            setProperty("activity.component.id", component.getId().toString());
        }
        if (resourceTag != null) {
            setProperty("activity.tag.id", resourceTag.getId().toString());
        }
        for (Map.Entry<String, String> ent : properties.entrySet()) {
            setProperty(ent.getKey(), ent.getValue());
        }
        setProperty("preconditionScript", preconditionScript);
    }
    
    /**
     * Reads only the stored property; execute falls back to the runtime property itself when this
     * returns null.
     */
    public UUID getComponentId() {
        UUID result = null;
        String compId = getProperty("activity.component.id");
        if (compId != null) {
            result = UUID.fromString(compId);
        }
        return result;
    }
    
    public Component getComponent() {
        Component result = null;
        UUID id = getComponentId();
        if (id != null) {
            result = getComponentFactory().getComponentForId(getComponentId());
        }
        return result;
    }
    
    public UUID getTagId() {
        UUID result = null;
        String tagIdString = getProperty("activity.tag.id");
        if (tagIdString == null) {
            tagIdString = getProperty("activity.role.id");
        }
        if (tagIdString != null) {
            result = UUID.fromString(tagIdString);
        }
        return result;
    }
    
    public Tag getTag() {
        Tag result = null;
        UUID tagId = getTagId();
        if (tagId != null) {
            result = getTagFactory().getTagForId(tagId);
        }
        return result;
    }

    /**
     * Returns EXECUTING when children are started, and CLOSED when no resources are left or the
     * precondition is false.
     */
    public synchronized ExecutionStatus execute(ExecutionContext executionContext) throws Exception {
        ExecutionStatus result = ExecutionStatus.EXECUTING;
        Set<Agent> offlineAgents = new HashSet<Agent>();
        
        ApplicationProcess applicationProcess;
        List<Resource> resourceList;
        Activity childActivity;
        Component component;
        Tag tag;
        Environment environment;
        
        boolean needed = true;
        ActivityPropertyHelper propertyHelper = null;
        
        TxManager txman = UDTxManagerLookup.get();
        // FlushMode.COMMIT makes the session write changes only at commit, not before queries.
        txman.forceBegin();
        
        try {
            // The system user is set only to load the request; afterwards the request's own user
            // is active for assertRead and the remaining lookups.
            UserLookup.setUser(UserLookup.getSystemUser());
            txman.getSession().setFlushMode(FlushMode.COMMIT);
            
            executionContext.setRuntimeProperty(RESOURCE_ITERATOR_NAME, getName());
            
            String requestIdString = executionContext.getRuntimeProperty("activity.app.request.id");
            // "activity.app.request.id" must hold a UUID string, or the parse throws and the
            // finally block ends the transaction without committing.
            UUID requestId = UUID.fromString(requestIdString);
            ApplicationProcessRequest request = getDeployRuntimeFactory().getApplicationProcessRequest(requestId);
            UserLookup.setUser(request.getUser());
            request.assertRead();
            
            applicationProcess = request.getApplicationProcess();
            
            component = getComponent();
            if (component == null) {
                // Fallback to the runtime component id, which must then be present and valid.
                String compIdString = executionContext.getRuntimeProperty("activity.component.id");
                UUID compId = UUID.fromString(compIdString);
                component = getComponentFactory().getComponentForId(compId);
            }
            
            environment = request.getEnvironment();
            
            // The tag is optional at both levels; a missing runtime tag id leaves tag null and
            // disables tag filtering in getResourceList.
            tag = getTag();
            if (tag == null) {
                String tagIdString = executionContext.getRuntimeProperty("activity.tag.id");
                if (tagIdString != null) {
                    UUID tagId = UUID.fromString(tagIdString);
                    tag = getTagFactory().getTagForId(tagId);
                }
            }
            
            // runOnlyOnFirst is applied inside this call, before the agent and tag filters below,
            // so the single chosen resource can still be dropped here.
            resourceList = getResourceList(environment, tag, component);
            
            Set<Resource> agentMatchedResources = new HashSet<Resource>();
            Set<Resource> tagMatchedResources = new HashSet<Resource>();
            
            // filter based on agent/agentPool and tag
            for (Resource resource : resourceList) {
                String agentIdString = executionContext.getRuntimeProperty("agent.id");
                String agentPoolIdString = executionContext.getRuntimeProperty("activity.agent.pool.id");
                Agent agent = null;
                AgentPool agentPool = resource.getRootAgentPool();
                
                
                // resolve the agent only if no pool is requested or the resource's pool matches it
                if (StringUtils.isEmpty(agentPoolIdString) || 
                        (agentPool != null) && agentPool.getId().toString().equals(agentPoolIdString)) {
                    agent = resource.resolveAgent(agentIdString);
                }
                
                // Offline agents are collected only for resources that pass both the agent and tag filters.
                if (StringUtils.isEmpty(agentIdString) || 
                        ((agent != null) && agent.getId().toString().equals(agentIdString))) {
                    agentMatchedResources.add(resource);
                }
                
                String tagIdString = executionContext.getRuntimeProperty("activity.iteration.tag");
                if (StringUtils.isEmpty(tagIdString) || 
                        doesResourceHaveTag(resource, tagIdString)) {
                    tagMatchedResources.add(resource);
                }
                
                if (agentMatchedResources.contains(resource) && tagMatchedResources.contains(resource)
                        && agent != null && !agent.isOnline()){
                    offlineAgents.add(agent);
                }
            }
            
            // Keeps only resources in both sets; building the list from a HashSet does not keep
            // the environment's order.
            agentMatchedResources.retainAll(tagMatchedResources);
            resourceList = new ArrayList<Resource>(agentMatchedResources);
            
            // When no resources remain, needed can still be true, so execution continues to
            // startIterations with an empty context list and returns CLOSED.
            if (resourceList.size() == 0) {
                executionContext.setRuntimeProperty("activity.not.needed", "noResources");
                result = ExecutionStatus.CLOSED;
            }
            
            List<Activity> children = getChildren();
            // Exactly one child is required; the exception still runs the finally block, which
            // clears the user and ends the uncommitted transaction.
            if (children.size() != 1) {
                throw new RuntimeException("Unexpected number of children for " + this + ": " + children.size());
            }
            childActivity = children.get(0);
            
            PropertyContext context = getPropertyContextHelper().getPropertyContext(executionContext);
            propertyHelper = new ActivityPropertyHelper(context, executionContext);
            // Precondition inputs are the context's resolution map with values resolved by the
            // property helper.
            Map<String, String> preconditionProperties = propertyHelper.getResolvedProperties(
                    context.getPropertyResolutionMap().getUnmodifiableInsecureInnerMap());
            
            needed = isNeeded(preconditionProperties);
            
            // Reached only when every step above succeeded.
            txman.commit();
        }
        finally {
            UserLookup.setUser(null);
            txman.forceEnd();
        }
        
        if (needed) {
            Integer maxIterations = getMaxIterations(executionContext);
            
            // create each child context
            List<ExecutionContext> childContexts = new ArrayList<ExecutionContext>();
            // Each child context gets the component, resource and environment ids, plus the tag id
            // when a tag was found.
            for (Resource resource : resourceList) {
                ExecutionContext childContext = executionContext.createChild(childActivity);
                
                childContext.setRuntimeProperty("activity.component.id", component.getId().toString());
                childContext.setRuntimeProperty("activity.resource.id", resource.getId().toString());
                if (tag != null) {
                    childContext.setRuntimeProperty("activity.tag.id", tag.getId().toString());
                }
                childContext.setRuntimeProperty("activity.application.environment.id", environment.getId().toString());
                
                childContexts.add(childContext);
            }
            
            // Joins names with ", ", e.g. offline agents a1 and a2 give "a1, a2".
            StringBuilder agentNameBuilder = new StringBuilder();
            for (Agent agent : offlineAgents){
                if (agentNameBuilder.length() > 0){
                    agentNameBuilder.append(", ");
                }
                agentNameBuilder.append(agent.getName());
            }
            String offlineNames = agentNameBuilder.toString();
            // Set on every needed run, as an empty string when no agent is offline.
            executionContext.setRuntimeProperty("offlineResources", offlineNames);
            
            // With FAIL_BUT_CONTINUE the failure is marked as caught and reported, yet
            // startIterations still runs below; a single agent selects the singular message.
            if (offlineAgents.size() > 0 &&
                    ApplicationProcess.OfflineAgentHandling.FAIL_BUT_CONTINUE
                            == applicationProcess.getOfflineAgentHandling()) {
                executionContext.setRuntimeProperty("_SYS_FAILURE_CAUGHT", "true");
                
                String errorText = "The following agents were offline";
                if (offlineAgents.size() == 1){
                    errorText = "The following agent was offline";
                }
                faultHandler.handleFault(executionContext, errorText + ": " + offlineNames);
            }
            
            startIterations(childContexts, maxIterations);
        }
        else {
            executionContext.setRuntimeProperty("activity.not.needed", "precondition");
            result = ExecutionStatus.CLOSED;
        }
        
        return result;
    }
    
    /**
     * tagIdString must be a UUID, or parsing throws.
     */
    private boolean doesResourceHaveTag(Resource resource, String tagIdString) {
        UUID tagId = UUID.fromString(tagIdString);
        Tag tag = getTagFactory().getTagForId(tagId);
        return resource.hasTag(tag);
    }

    @Override
    protected PropertyContextHelper getPropertyContextHelper() {
        return PropertyContextHelper.getInstance();
    }
    
    public List<Resource> getResourceList(Environment environment, Tag resourceTag, Component component) {
        // Boolean.valueOf(null) is false, so an absent property keeps every matching resource.
        boolean runOnlyOnFirst = Boolean.valueOf(this.getProperty("runOnlyOnFirst"));
        
        List<Resource> resourceList = new ArrayList<Resource>();
        
        // Both branches query the same resources; the tag branch also requires resource.hasTag.
        if (resourceTag != null) {
            List<Resource> resources = environment.getResourcesForComponents(Collections.singletonList(component));
            for (Resource resource : resources) {
                if ((resource.isActive()) && resource.hasTag(resourceTag)) {
                    resourceList.add(resource);
                }
            }
        }
        else {
            List<Resource> resources = environment.getResourcesForComponents(Collections.singletonList(component));
            for (Resource resource : resources) {
                if (resource.isActive()) {
                    resourceList.add(resource);
                }
            }
        }
        
        // Keeps the first resource whose agent is online, e.g. r1 offline, r2 online, r3 online
        // gives [r2]; with none online the list becomes empty. resolveAgent must return an agent
        // here, as there is no null check.
        if (runOnlyOnFirst) {
            int i = 0;
            for (i = 0; i < resourceList.size(); i++) {
                Resource resource = resourceList.get(i);
                Agent agent = resource.resolveAgent();
                
                if (agent.isOnline()) {
                    // this is the first one, break here
                    break;
                }
            }
            
            if (i >= resourceList.size()) {
                resourceList = new ArrayList<Resource>();
            }
            else {
                Resource only = resourceList.get(i);
                resourceList = new ArrayList<Resource>();
                resourceList.add(only);
            }
        }
        
        return resourceList;
    }

    /**
     * Uses only the stored tag and component, without execute's runtime-property fallbacks.
     */
    public List<Resource> getResourceList(Environment environment) {
        return getResourceList(environment, getTag(), getComponent());
    }

    @Override
    public String getPreconditionScript() {
        // An empty script is treated like an absent one.
        String result = getProperty("preconditionScript");
        if (result != null && result.length() == 0) {
            result = null;
        }
        return result;
    }

    @Override
    public boolean isNeeded(Map<String, String> properties) {
        // The script is evaluated against the resolved properties; false makes execute skip the
        // children and close with reason "precondition".
        PreconditionRuntime preconditionRuntime = new PreconditionRuntime(getPreconditionScript(), properties);
        return preconditionRuntime.evaluate();
    }

    public ExecutionStatus handleFault(ExecutionContext executionContext, Exception fault) {
        return faultHandler.handleFault(executionContext, fault);
    }
    
    /**
     * Factories are fetched from FactoryLookup on each call.
     */
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
    
    private TagFactory getTagFactory() {
        return FactoryLookup.getTagFactory();
    }
    
    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }
}
