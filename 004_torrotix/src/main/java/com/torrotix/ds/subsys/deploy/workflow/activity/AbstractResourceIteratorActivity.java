/*
 * Runs one child activity once per resource, where the resources come from the subclass's
 * getResourceList. In a single forced transaction, acting as the request's user, execute loads the
 * application process request named by the "activity.app.request.id" runtime property. It then
 * gathers the resources, notes which of their agents are offline, checks that there is exactly one
 * child activity, and evaluates the precondition script against resolved properties. After the
 * transaction ends, if the precondition passed, it builds one child execution context per
 * resource. Each context carries the resource and environment ids plus whatever the subclass hook
 * adds. It also records offline agent names, optionally faults the step for them, and passes the
 * contexts to startIterations with the iteration limit.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.PropertyContextHelper;
import com.torrotix.ds.subsys.deploy.workflow.precondition.PreconditionRuntime;
import com.torrotix.ds.subsys.deploy.workflow.precondition.WithPrecondition;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public abstract class AbstractResourceIteratorActivity extends ThrottledParallelActivity
                                                       implements WithPrecondition {
    private static final Logger log = Logger.getLogger(AbstractResourceIteratorActivity.class);
    
    private static final long serialVersionUID = 0L;
    
    public static final String COMPONENT_IDS = "component.ids";
    public static final String RESOURCE_ITERATOR_NAME = "resource.iterator.name";
    
    /**
     * Shared by handleFault and by the offline-agent check in execute, so both write their fault
     * details through the same handler.
     */
    protected ActivityFaultHandler faultHandler =
        new ActivityFaultHandler(log);
    
    public AbstractResourceIteratorActivity(UUID id) {
        super(id);
    }

    /**
     * An empty script is stored as given, but getPreconditionScript reads it back as null.
     */
    public AbstractResourceIteratorActivity(String name, String preconditionScript) {
        super(name);
        setProperty("preconditionScript", preconditionScript);
    }

    /**
     * Returns EXECUTING when iterations were started, and CLOSED when the precondition fails or
     * there are no resources. With no resources the precondition is still evaluated; if it passes,
     * startIterations runs with an empty list and CLOSED is still returned.
     */
    public synchronized ExecutionStatus execute(ExecutionContext executionContext)
            throws Exception {
        
        ExecutionStatus result = ExecutionStatus.EXECUTING;
        
        boolean needed = true;
        Set<Agent> offlineAgents = new HashSet<Agent>();
        
        TxManager txman = UDTxManagerLookup.get();
        // forceBegin is paired with forceEnd in the outer finally, and commit is only reached when
        // nothing above it threw.
        txman.forceBegin();
        List<Resource> resourceList;
        ApplicationProcess applicationProcess;
        Environment environment;
        Activity childActivity;
        try {
            executionContext.setRuntimeProperty(RESOURCE_ITERATOR_NAME, getName());
            
            String requestIdString = executionContext.getRuntimeProperty("activity.app.request.id");
            // A missing or malformed request id throws here, so the transaction is ended without a
            // commit.
            UUID requestId = UUID.fromString(requestIdString);
            
            ApplicationProcessRequest request =
                getDeployRuntimeFactory().getApplicationProcessRequestWithoutSecurity(requestId);
            
            // Certain steps need to run as the request user
            UserLookup.setUser(request.getUser());
     
            try {                
                applicationProcess = request.getApplicationProcess();
                environment = request.getEnvironment();
                
                // Gather the agents to check if they are online:
                
                resourceList = getResourceList(request);
                // Resources whose agent resolves to null are not counted as offline; the Set keeps
                // an agent shared by several resources only once.
                for (Resource resource : resourceList) {
                    Agent agent = resource.resolveAgent();
                    if (agent != null && !agent.isOnline()) {
                        offlineAgents.add(agent);
                    }
                }
                
                // Only the reason and result are set here; execution goes on, so the child check
                // and precondition still run.
                if (resourceList.size() == 0) {
                    // mark this iterator step as not needed since there are no resources
                    executionContext.setRuntimeProperty(
                        "activity.not.needed", "noResources");
                    
                    result = ExecutionStatus.CLOSED;
                }
                
                List<Activity> children = getChildren();
                // The single child is the template from which every per-resource child context is
                // created below.
                if (children.size() != 1) {
                    throw new RuntimeException(
                        "Unexpected number of children for " + this + ": " + children.size());
                }

                childActivity = children.get(0);
                
                PropertyContext context = getPropertyContextHelper().getPropertyContext(executionContext);
                
                ActivityPropertyHelper propertyHelper =
                    new ActivityPropertyHelper(context, executionContext);
                
                // Only the insecure part of the resolution map is resolved; the helper also stages
                // iteration properties under the "iteration/" prefix and clears them again
                // afterwards.
                Map<String, String> preconditionProperties =
                    propertyHelper.getResolvedProperties(
                        context.getPropertyResolutionMap().getUnmodifiableInsecureInnerMap());
                
                needed = isNeeded(preconditionProperties);
            }
            finally {
                // Restore the  user so that executionContext, etc acts with the correct perms
                UserLookup.setUser(UserLookup.getNobodyUser());
            }

            txman.commit();
        }
        finally {
            txman.forceEnd();
        }
        
        // resourceList, environment, applicationProcess and childActivity are all assigned by this
        // point, because any exception in the try block would have propagated instead.
        if (needed) {
            Integer maxIterations = getMaxIterations(executionContext);
            
            List<ExecutionContext> childContexts = new ArrayList<ExecutionContext>();
            
            for (Resource resource : resourceList) {
                // Child contexts are created in the order returned by getResourceList.
                ExecutionContext childContext = executionContext.createChild(childActivity);
                
                // set the resource for the execution
                childContext.setRuntimeProperty("activity.resource.id", resource.getId().toString());

                childContext.setRuntimeProperty("activity.application.environment.id", environment.getId().toString());
                
                // Child context properties are set as the system user.
                UserLookup.setUser(UserLookup.getSystemUser());
                try {
                    setChildContextRuntimeProperties(childContext, resource);
                }
                finally {
                    // Restore the  user so that executionContext, etc acts with the correct perms
                    UserLookup.setUser(UserLookup.getNobodyUser());
                }
                
                childContexts.add(childContext);
            }
            // Builds a comma-separated list, for example agents "a1" and "a2" give "a1, a2". No
            // agents give an empty string, and the order follows the HashSet.
            StringBuilder agentNameBuilder = new StringBuilder();
            for (Agent agent : offlineAgents) {
                if (agentNameBuilder.length() > 0) {
                    agentNameBuilder.append(", ");
                }
                agentNameBuilder.append(agent.getName());
            }
            String offlineNames = agentNameBuilder.toString();
            // Always set, even as an empty string when every agent is online.
            executionContext.setRuntimeProperty("offlineResources", offlineNames);

            // Only the FAIL_BUT_CONTINUE setting records a fault; the handler's return value is
            // ignored and the iterations below still start.
            if (offlineAgents.size() > 0
                    && ApplicationProcess.OfflineAgentHandling.FAIL_BUT_CONTINUE
                    == applicationProcess.getOfflineAgentHandling()) {
                    executionContext.setRuntimeProperty("_SYS_FAILURE_CAUGHT", "true");
                    String errorText = "The following agents were offline";
                    // Exactly one offline agent switches the message to the singular form.
                    if (offlineAgents.size() == 1) {
                        errorText = "The following agent was offline";
                    }
                    faultHandler.handleFault(executionContext, errorText +
                            ": " + offlineNames);
            }
            
            startIterations(childContexts, maxIterations);
        }
        else {
            // mark this iterator step as not needed since the precondition failed
            executionContext.setRuntimeProperty(
                "activity.not.needed", "precondition");
            
            result = ExecutionStatus.CLOSED;
        }
        
        return result;
    }
    
    @Override
    protected PropertyContextHelper getPropertyContextHelper() {
        return PropertyContextHelper.getInstance();
    }
    
    public abstract List<Resource> getResourceList(ApplicationProcessRequest appRequest);

    /**
     * Default hook that adds nothing; subclasses override it to put per-resource properties on
     * each child context.
     */
    public void setChildContextRuntimeProperties(ExecutionContext childContext, Resource resource) {
        return;
    }
    
    @Override
    public String getPreconditionScript() {
        // Treating an empty string as null means a blank script and an absent one reach
        // PreconditionRuntime the same way.
        String result = getProperty("preconditionScript");
        if (result != null && result.length() == 0) {
            result = null;
        }
        return result;
    }
    
    @Override
    public boolean isNeeded(Map<String, String> properties) {
        PreconditionRuntime preconditionRuntime =
            new PreconditionRuntime(getPreconditionScript(), properties);
        
        return preconditionRuntime.evaluate();
    }
    
    public ExecutionStatus handleFault(ExecutionContext executionContext, Exception fault) {
        return faultHandler.handleFault(executionContext, fault);
    }
    
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
}
