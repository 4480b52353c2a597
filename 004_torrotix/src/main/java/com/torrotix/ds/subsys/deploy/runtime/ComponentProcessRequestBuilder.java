/*
 * Collects what a ComponentProcessRequest needs, holding persistent objects as ids so they can be
 * fetched again in another session. The constructor checks execute permission on the resource and
 * on the agent it resolves, then records ids, the process's relative version and a draft flag.
 * reloadObjects refetches every object as the system user and restores the caller afterwards;
 * getters for component, process, resource, agent and version call it lazily when their object is
 * missing but its id is known. Setters record only ids, so objects passed in become visible
 * through getters only after a reload.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.air.workflow.Continuation;
import com.torrotix.commons.util.Check;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.DraftComponentProcess;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.security.SecurityUser;

import java.util.UUID;

public class ComponentProcessRequestBuilder extends ProcessRequestBuilderBase {
    
    // Attributes ---------------------------------------------------------
        
    private ComponentProcess process;
    /**
     * Loaded objects; each is set only by reloadObjects from the matching id below and stays null
     * until then.
     */
    private Component component;
    private Resource resource;
    private Agent agent;
    private ApplicationProcessRequest applicationProcessRequest = null;
    private ComponentProcessRequest parentComponentProcessRequest = null;
    private Continuation continuation = null;
    private Version version = null;
    
    /**
     * Ids are what the setters write and what reloadObjects reads.
     */
    private UUID componentId;
    private UUID processId;
    private UUID resourceId;
    private UUID versionId;
    private UUID applicationProcessRequestId;
    private UUID parentComponentProcessRequestId;
    private UUID agentId;
    /**
     * Captured at construction so reloading fetches this exact process version.
     */
    private int processVersion;
    
    private int depth;
    
    private boolean isDraft = false;
    
    // Constructors -------------------------------------------------------
    
    /**
     * @param user the user whose security level will execute the request
     * @param component the component for which the request will be submitted
     * @param process the component process the request will run
     * @param environment the environment associated with this component process request
     * @param resource the resource the process request will run against
     */
    public ComponentProcessRequestBuilder(SecurityUser user, Component component,
            ComponentProcess process, Environment environment, Resource resource) {
        
        super(user, environment);
        Check.nonNull(component, "component");
        Check.nonNull(resource, "resource");
        Check.nonNull(process, "component process");
        
        this.componentId = component.getId();
        this.processId = process.getId();
        this.processVersion = process.getPersistenceData().getRelativeVersion();
        this.resourceId = resource.getId();
        
        // Permissions are checked under the calling user at construction: the resource must allow
        // execute, and so must the agent that serves it.
        resource.assertExecute();
        
        // The agent comes from the resource; setAgent can replace its id later.
        Agent agent = resource.resolveAgent();
        agent.assertExecute();
        this.agentId = agent.getId();
        
        this.depth = 0;
        
        // Decides which factory method reloadObjects uses for the process.
        this.isDraft = (process instanceof DraftComponentProcess);
    }
    
    // Public methods -----------------------------------------------------

    /**
     * Re-gets all the persistent objects as the system user to ensure that
     * they are fresh, clean and attached to the current session.
     */
    @Override
    public void reloadObjects() {
        // The caller is saved and the system user set so fetching is not limited by the caller's
        // rights; the finally block restores the caller even when a fetch throws.
        SecurityUser currentUser = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());
        
        try {
            super.reloadObjects();
            
            this.component = FactoryLookup.getComponentFactory()
                    .getComponentForId(componentId);
            if (isDraft) {
            	this.process = FactoryLookup.getComponentProcessFactory()
            			.getDraftComponentProcessForId(processId, processVersion);
            } else {
            	this.process = FactoryLookup.getComponentProcessFactory()
            			.getComponentProcessForId(processId, processVersion);
            }
            
            this.resource = FactoryLookup.getResourceFactory()
                    .getResourceForId(resourceId);
            this.agent = FactoryLookup.getAgentFactory()
                    .getAgentForId(agentId);
            // Version, application request and parent request are optional and fetched only when
            // their id has been set.
            if (versionId != null) {
                this.version = FactoryLookup.getVersionFactory()
                        .getVersionForId(versionId);
            }
            if (applicationProcessRequestId != null) {
                this.applicationProcessRequest = 
                    FactoryLookup.getDeployRuntimeFactory()
                            .getApplicationProcessRequest(applicationProcessRequestId);
            }
            if (parentComponentProcessRequestId != null) {
                this.parentComponentProcessRequest =
                    FactoryLookup.getDeployRuntimeFactory()
                            .getComponentProcessRequest(parentComponentProcessRequestId);
            }
        }
        finally {
            UserLookup.setUser(currentUser);
        }
    }
    
    /**
     * @return the process
     */
    public ComponentProcess getComponentProcess() {
        // A missing process with a known id triggers a full reloadObjects, which refetches every
        // object, not only this one.
        if (this.process == null && processId != null) {
            reloadObjects();
        }
        return this.process;
    }
    
    public Component getComponent() {
        if (this.component == null && componentId != null) {
            reloadObjects();
        }
        return this.component;
    }
    
    /**
     * @return the resource
     */
    public Resource getResource() {
        if (this.resource == null && resourceId != null) {
            reloadObjects();
        }
        return this.resource;
    }
    
    public Agent getAgent() {
        if (this.agent == null && agentId != null) {
            reloadObjects();
        }
        return this.agent;
    }
    
    public void setApplicationProcessRequest(ApplicationProcessRequest applicationProcessRequest, Continuation continuation) {
        // A null request keeps any earlier id, but the continuation is always overwritten, even
        // with null.
        if (applicationProcessRequest != null) { 
            this.applicationProcessRequestId = applicationProcessRequest.getId();
        }
        this.continuation = continuation;
    }
    
    public void setContinuation(Continuation continuation) {
        this.continuation = continuation;
    }
    
    /**
     * No lazy reload here: after setApplicationProcessRequest this returns null until
     * reloadObjects runs.
     */
    public ApplicationProcessRequest getApplicationProcessRequest() {
        return this.applicationProcessRequest;
    }
    
    public void setParentComponentProcessRequest(ComponentProcessRequest parentComponentProcessRequest) {
        if (parentComponentProcessRequest != null) {
            this.parentComponentProcessRequestId = parentComponentProcessRequest.getId();
        }
    }
    
    public ComponentProcessRequest getParentComponentProcessRequest() {
        return this.parentComponentProcessRequest;
    }
    
    public Continuation getContinuation() {
        return this.continuation;
    }
    
    public void setAgent(Agent agent) {
        // Only the id is stored, so getAgent keeps returning an already loaded agent until the
        // next reload.
        Check.nonNull(agent);
        this.agentId = agent.getId();
    }
    
    public void setVersion(Version version) {
        // Null is ignored and any earlier id kept.
        if (version != null) {
            this.versionId = version.getId();
        }
    }
    
    public Version getVersion() {
        if (this.version == null && versionId != null) {
            reloadObjects();
        }
        return this.version;
    }
    
    public void setDepth(int depth) {
        this.depth = depth;
    }
    
    public int getDepth() {
        return this.depth;
    }
    
}
