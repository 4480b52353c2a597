/*
 * Persists one request to run a component process against a resource through an agent, optionally
 * nested under an application process request. The builder constructor copies objects the
 * ComponentProcessRequestBuilder has loaded, but stores the process only as its id, relative
 * version and a draft flag. getComponentProcess later rebuilds the process from a versioned path,
 * trying the component's own path first and then its template's. getResource re-reads the resource
 * when it is not attached to the current session, and the continuation is kept as a string and
 * rebuilt on each read. Permission checks combine the base result with the application action and
 * the resource and agent execute rights.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.air.workflow.Continuation;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.versioned.VCPathHelper;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.deploy.config.component_process.DraftComponentProcess;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.task.domain.Approval;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.criterion.Restrictions;

/**
 * Cached read-write in the shared region; each instance maps one row of rt_comp_process_request.
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region="deployServerCache")
@Entity
@Table(name="rt_comp_process_request")
public class ComponentProcessRequest extends ProcessRequestBase {
    // Constants --------------------------------------------------------------

    private static final long serialVersionUID = 1L;

    // Attributes -------------------------------------------------------------

    @NotNull
    @ManyToOne
    @JoinColumn(name="component_id")
    private Component component;
    
    /**
     * The process is stored by id and relative version instead of as an association; with isDraft
     * these form the key getComponentProcess uses to find it again.
     */
    @NotNull
    @Column(name="component_process_id")
    @Type(type="uuid-char")
    private UUID componentProcessId;
    
    @NotNull
    @Column(name="component_process_version")
    private Integer componentProcessVersion;

    /**
     * Unlike resource and agent, the component version is optional and may be null.
     */
    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="version_id")
    private Version componentVersion;

    @NotNull
    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="resource_id")
    private Resource resource;

    @NotNull
    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="agent_id")
    private Agent agent;
    
    /**
     * Null when the request was not started by an application process; userCanExecute adds its
     * extra checks only in that case.
     */
    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="parent_request_id")
    private ApplicationProcessRequest parentRequest;
    
    /**
     * Continuation kept in string form; getContinuation builds a new Continuation from it on every
     * call.
     */
    @Column(name="continuation")
    private String continuation;
    
    /**
     * Persisted as a yes/no flag; when true, reloading the process uses a "draft/" path prefix.
     */
    @Column(name="is_draft")
    @Type(type="yes_no")
    private boolean isDraft = false;
    
	/**
	 * Not persisted, so a request loaded from the database starts with this null and
	 * getComponentProcess fills it on first use.
	 */
	@Transient
    private transient ComponentProcess componentProcess;
    
    // Constructors -----------------------------------------------------------

    /**
     * Constructor.
     */
    ComponentProcessRequest(Component comp, 
        UUID compProcId, 
        Integer compProcVersion, 
        ComponentProcess compProc, 
        Version compVersion, 
        Resource res, 
        Agent agn,
        ApplicationProcessRequest appProcReq, 
        String continuation) {
        
        // This constructor takes the id and version as given rather than reading them from
        // compProc, and leaves isDraft false.
        this.component = comp;
        this.componentProcessId = compProcId;
        this.componentProcessVersion = compProcVersion;
        this.componentProcess = compProc;
        this.componentVersion = compVersion;
        this.resource = res;
        this.agent = agn;
        this.parentRequest = appProcReq;
        this.continuation = continuation;
    }
    
    /**
     * Hibernate constructor.
     */
    @SuppressWarnings("unused")
    private ComponentProcessRequest() {
        // must be protected or lower for Hibernate
    }

    /**
     * Constructor.
     */
    public ComponentProcessRequest(ComponentProcessRequestBuilder builder, Approval approval) {
        super(builder, approval);

        this.component = builder.getComponent();
        this.agent = builder.getAgent();
        this.resource = builder.getResource();
        this.componentVersion = builder.getVersion();

        // Must yield a process, because its id and version are read from it below; a null here
        // ends in a NullPointerException.
        this.componentProcess = builder.getComponentProcess();
        
        if (componentProcess instanceof DraftComponentProcess) {
        	isDraft = true;
        }
        
        // The continuation is optional; when the builder has none the field stays null and
        // getContinuation returns null.
        if (builder.getContinuation() != null) {
            this.continuation = builder.getContinuation().toString();
        }
        this.parentRequest = builder.getApplicationProcessRequest();
        
        // Copied so the process can be found again once the transient field is gone after loading.
        this.componentProcessId = componentProcess.getId();
        this.componentProcessVersion = componentProcess.getPersistenceData().getRelativeVersion();
        
        // Called last, with every field of the request already assigned.
        PropertyContextHelper.getInstance().mapPropertyContext(this);
    }

    // Public methods ---------------------------------------------------------

    public Component getComponent() {
        return component;
    }

    public Version getComponentVersion() {
        return componentVersion;
    }

    public ComponentProcess getComponentProcess() {
        // First lookup uses the component's own path; for a draft the path P becomes "draft/P".
        if (componentProcess == null) {
        	String path = VCPathHelper.getInstance().getPathForComponentProcess(getComponent(), componentProcessId);
        	if (isDraft) {
        		path = "draft/" + path;
        	}

            componentProcess = getComponentProcessFactory().getComponentProcessForPath(path, componentProcessVersion);
        }
        
        // If nothing was found under the component, the same id and version are tried under the
        // component template's path; the result can still be null.
        if (componentProcess == null) {
        	String path = VCPathHelper.getInstance().getPathForComponentProcess(getComponent().getComponentTemplate(), componentProcessId);
        	if (isDraft) {
        		path = "draft/" + path;
        	}

            componentProcess = getComponentProcessFactory().getComponentProcessForPath(path, componentProcessVersion);
        }
        
        return componentProcess;
    }
    
    public int getComponentProcessVersion() {
    	return componentProcessVersion;
    }

    public Resource getResource() {
        // A resource not attached to the current session is fetched again by id, and the field is
        // replaced by the fresh instance.
        if (!UDTxManagerLookup.get().getSession().contains(resource)) {
            resource = getResourceFactory().getResourceForId(resource.getId());
        }
        return resource;
    }
    
    public Agent getAgent() {
        return agent;
    }
    
    public ApplicationProcessRequest getParentRequest() {
        return parentRequest;
    }

    public Continuation getContinuation() {
        Continuation result = null;
        
        if (continuation != null) {
            result = new Continuation(continuation);
        }
        
        return result;
    }

    public ComponentProcessRequest getParentComponentProcessRequest() {
        ComponentProcessRequest result = null;
        // Finds the request whose metadata.workflowTraceId equals the continuation's workflow id;
        // Hibernate's uniqueResult gives null for no match and throws if several rows match.
        Continuation continuation = getContinuation();
        if (continuation != null) {
            Criteria criteria = UDTxManagerLookup.get().getSession()
                .createCriteria(ComponentProcessRequest.class);
            criteria.add(Restrictions.eq("metadata.workflowTraceId", getContinuation().getWorkflowId()));
            result = (ComponentProcessRequest) criteria.uniqueResult();
        }
        
        return result;
    }
    
    @Override
    public boolean userCanExecute() {
        // Can only narrow the base result; false from super is returned unchanged.
        boolean result = super.userCanExecute();
        if (result) {
            // For top-level requests the application must allow "Run Component Processes", then
            // the resource and agent named in the property sheet must grant execute.
            if (parentRequest == null) {
                final Application application = getEnvironment().getApplication();
                result = application.hasAction("Run Component Processes");
                
                // An empty or missing resource.id skips the resource check; a malformed value
                // makes UUID.fromString throw, which is not caught here.
                final String resourceId = getPropSheet().getPropValue("resource.id");
                if (result && !StringUtils.isEmpty(resourceId)) {
                    final UUID id = UUID.fromString(resourceId);
                    try {
                        final Resource resource = getResourceFactory().getResourceForId(id);
                        result = resource.hasExecute();
                    }
                    catch (SecurityException e) {
                        result = false;
                    }
                }
                
                if (result) {
                    // Reached only when every earlier check passed; an empty agent.id leaves the
                    // result true.
                    final String agentId = getPropSheet().getPropValue("agent.id");
                    if (!StringUtils.isEmpty(agentId)) {
                        final UUID id = UUID.fromString(agentId);
                        try {
                            final Agent agent = getAgentFactory().getAgentForId(id);
                            result = agent.hasExecute();
                        }
                        catch (SecurityException e) {
                            result = false;
                        }
                    }
                }
            }
        }
        
        return result;
    }
    
    @Override
    public void assertRead() {
        // Resource read can be satisfied by execute rights instead.
        assertReadComponent();
        assertReadOrExecuteResource();
    }
    
    public void assertReadComponent() {
        component.assertRead();
    }
    
    public void assertReadAgent() {
        agent.assertRead();
    }
    
    public void assertReadResource() {
        resource.assertRead();
    }
    
    public void assertReadOrExecuteResource() {
        // Execute permission is enough; read is asserted only when execute is missing.
        if (!resource.hasExecute()) {
            assertReadResource();
        }
    }
    
    public boolean hasRead() {
        // True only when both component and resource are readable; the resource is not checked
        // once the component fails, and the agent is not checked at all.
        Boolean hasRead = true;
        if (!component.hasRead()) {
            hasRead = false;
        }
        else if (!resource.hasRead()) {
            hasRead = false;
        }
        return hasRead;
    }

    // Private methods --------------------------------------------------------
    
    private ResourceFactory getResourceFactory() {
        // Factories are looked up on every call rather than cached.
        return FactoryLookup.getResourceFactory();
    }
    
    private AgentFactory getAgentFactory() {
        return FactoryLookup.getAgentFactory();
    }

    private ComponentProcessFactory getComponentProcessFactory() {
        return FactoryLookup.getComponentProcessFactory();
    }
}
