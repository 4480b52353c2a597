/*
 * Runs the single child activity once for each distinct agent or agent pool that serves the
 * request's environment, with throttled parallelism. execute opens a forced transaction, loads the
 * request as the system user and then switches to the request's user, and takes the environment's
 * full resource list. If tags are configured, the list is first narrowed to active resources that
 * carry one of those tags. Each resource then contributes either its root agent pool or its
 * directly resolved agent. Every distinct agent and pool gets its own child context carrying agent
 * (and pool) runtime and iteration properties. After the transaction ends, those contexts are
 * started through startIterations, capped by getMaxIterations; with no agents or pools the
 * activity closes with an "activity.not.needed" reason.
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
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class EachAgentIteratorActivity extends ThrottledParallelActivity {
    private static final Logger log =
            Logger.getLogger(EachAgentIteratorActivity.class);
    private static final long serialVersionUID = 0L;

    private final ActivityFaultHandler faultHandler =
            new ActivityFaultHandler(log);

    // ----------------------------------------------------------------- //

    public EachAgentIteratorActivity(UUID id, List<Tag> resourceTags) {
        super(id);
        if (resourceTags != null && !resourceTags.isEmpty()) {
            setProperty("activity.tag.id", convertTagListToString(resourceTags));
        }
    }

    public EachAgentIteratorActivity(UUID id) {
        this(id, null);
    }

    public EachAgentIteratorActivity(List<Tag> resourceTags) {
        this(UUID.randomUUID(), resourceTags);
    }

    public EachAgentIteratorActivity() {
        this(UUID.randomUUID(), null);
    }

    /**
     * Example: tags with ids A and B give "A,B," and the final character is cut to give "A,B";
     * callers only pass a non-empty list.
     */
    private String convertTagListToString(List<Tag> tags) {
        String result = "";
        for (Tag tag : tags) {
            result += tag.getId().toString() + ",";
        }
        return result.substring(0, result.length() - 1);
    }

    /**
     * Reverses convertTagListToString; an unset or empty property yields an empty list, and each
     * comma-separated part must parse as a UUID.
     */
    public List<UUID> getTagIds() {
        List<UUID> result = new ArrayList<UUID>();
        String tagIdString = getProperty("activity.tag.id");
        if (!StringUtils.isEmpty(tagIdString)) {
            String[] tagsArray = tagIdString.split(",");
            for (String tagString : tagsArray) {
                result.add(UUID.fromString(tagString));
            }
        }
        return result;
    }

    public List<Tag> getTags() {
        return getTagFactory().getTagsForIds(getTagIds());
    }

    // ----------------------------------------------------------------- //

    @Override
    public synchronized ExecutionStatus execute(
            ExecutionContext executionContext) throws Exception {
    	TxManager txman = UDTxManagerLookup.get();
    	txman.forceBegin();
    	ExecutionStatus result;
    	try {
	        String requestIdString = executionContext
	                .getRuntimeProperty("activity.app.request.id");
	        UUID requestId = UUID.fromString(requestIdString);
	        // The request is read as the system user, and the request's own user is then installed
	        // for the remaining lookups.
	        UserLookup.setUser(UserLookup.getSystemUser());
	        ApplicationProcessRequest request = 
	                getDeployRuntimeFactory()
	                    .getApplicationProcessRequest(requestId);
	        UserLookup.setUser(request.getUser());

	        // EXECUTING is the default; it changes to CLOSED only when no agent or pool is found.
	        result = ExecutionStatus.EXECUTING;
	
	        // Get targets for request.
	        Environment environment = request.getEnvironment();
	        List<Resource> resourceList = environment.getFullResourceList();
	        // The sets collapse an agent or pool shared by several resources into one child
	        // iteration; HashSet iteration order is unspecified, so children are created in no
	        // fixed order.
	        Set<Agent> agentSet = new HashSet<Agent>();
	        
	
	        // restrict resources to the configured tags
	        List<Tag> tags = getTags();
	        // Without configured tags the full resource list is used as is; the active-resource
	        // check applies only when filtering by tags.
	        if (tags != null && !tags.isEmpty()) {
	            resourceList = filterResourceListForTags(resourceList, tags);
	        }
	
	        // Extract agents.
	        Set<AgentPool> agentPoolSet = new HashSet<AgentPool>();
	        for (Resource resource : resourceList) {
	            Agent agent = null;
	            // A resource with a root agent pool contributes the pool instead of an agent, and
	            // the agent is resolved from the pool further down; a resource with neither a pool
	            // nor an agent contributes nothing.
	            AgentPool agentPool = resource.getRootAgentPool();
	            if (agentPool != null) {
	                agentPoolSet.add(agentPool);
	            }
	            else {
	                agent = resource.resolveAgent();
	                if (agent != null) {
	                    agentSet.add(agent);
	                }
	            }
	        }
	
	        if (agentSet.isEmpty() && agentPoolSet.isEmpty()) {
	            executionContext.setRuntimeProperty(
	                    "activity.not.needed",
	                    "noAgentsFound");
	            result = ExecutionStatus.CLOSED;
	        }
	        else {
	            // find the only child to execute with each agent
	            List<Activity> children = getChildren();
	            // Exactly one child is required; any other count throws before commit, and the
	            // finally block still clears the user and ends the transaction.
	            if (children.size() != 1) {
	                throw new RuntimeException("Unexpected number of children for "
	                        + this + ": " + children.size());
	            }
	            Activity childActivity = children.get(0);
	
	            for (Agent agent : agentSet) {
	                ExecutionContext childContext =
	                        executionContext.createChild(childActivity);
	
	                // 1. agent.id
	                childContext.setRuntimeProperty(
	                        "agent.id", agent.getId().toString());
	
	                HashMap<String, String> iterationProperties = new HashMap<String,String>();
	
	                iterationProperties.put("agent.id", agent.getId().toString());
	                iterationProperties.put("agent.name", agent.getName());
	                ActivityPropertyHelper.setIterationProperties(childContext,
	                            iterationProperties, null);
	                
	                ActivityPropertyHelper.setIterationProperties(childContext,
	                        agent.getPropSheet(), "agent");
	            }
	            
	            for (AgentPool agentPool : agentPoolSet) {
	                // The pool resolves one agent for this iteration, and the pool's id and name
	                // are added next to the agent's.
	                Agent agent = agentPool.resolveAgent();
	
	                ExecutionContext childContext =
	                        executionContext.createChild(childActivity);
	
	                childContext.setRuntimeProperty(
	                        "agent.id", agent.getId().toString());
	                childContext.setRuntimeProperty(
	                    "activity.agent.pool.id", agentPool.getId().toString());
	                childContext.setRuntimeProperty(
	                    "activity.agent.pool.name", agentPool.getName());
	
	                HashMap<String, String> iterationProperties = new HashMap<String,String>();
	
	                iterationProperties.put("agent.id", agent.getId().toString());
	                iterationProperties.put("agent.name", agent.getName());
	                iterationProperties.put("agent.pool.id", agentPool.getId().toString());
	                iterationProperties.put("agent.pool.name", agentPool.getName());
	                ActivityPropertyHelper.setIterationProperties(childContext,
	                            iterationProperties, null);
	                
	                ActivityPropertyHelper.setIterationProperties(childContext,
	                        agent.getPropSheet(), "agent");
	            }
	        }
	        // Commit happens only when every step above succeeded; the finally block runs either
	        // way.
	        txman.commit();
    	} finally {
    		UserLookup.setUser(null);
    		txman.forceEnd();
    	}

        // Iterations start after the transaction has ended and the user is cleared, using the
        // child contexts created above.
        if(!result.equals(ExecutionStatus.CLOSED)){
        	startIterations(executionContext.getChildExecutionContexts(), 
        						getMaxIterations(executionContext));
        }
        return result;
    }

    /**
     * Keeps the active resources that carry at least one of the tags, in their original order; the
     * break adds each resource at most once even when it matches several tags.
     */
    private List<Resource> filterResourceListForTags(List<Resource> resourceList,
            List<Tag> resourceTags) {
        List<Resource> result = new ArrayList<Resource>();
        for (Resource resource : resourceList) {
            if (resource.isActive()) {
                for (Tag tag : resourceTags) {
                    if (resource.hasTag(tag)) {
                        result.add(resource);
                        break; // found matching tag, move onto next resource
                    }
                }
            }
        }
        return result;
    }

    // ----------------------------------------------------------------- //

    @Override
    public ExecutionStatus handleFault(ExecutionContext executionContext,
            Exception fault) {
        return faultHandler.handleFault(executionContext, fault);
    }

    // ----------------------------------------------------------------- //

    private TagFactory getTagFactory() {
        return FactoryLookup.getTagFactory();
    }

    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }

}
