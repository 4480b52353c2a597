/*
 * Persistent base record for one process run, mapped to rt_process_request with read-write
 * second-level caching. It stores who submitted the run, when, which process path and relative
 * version, its property context, an optional link to workflow trace metadata, and a result that
 * stays null until set. Permission checks reload the process from path and version through the
 * process factory and read resource.id and agent.id from the context's property sheet. Instances
 * are ordered by submission time.
 */
package com.torrotix.ds.subsys.process.request;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.trace.WorkflowMetadata;
import com.torrotix.air.workflow.trace.WorkflowTrace;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.workflow.WorkflowFactory;
import com.torrotix.ds.subsys.process.ProcessFactory;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.SecurityUser;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.hibernate.annotations.Type;

@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region="deployServerCache")
@Entity
@Table(name="rt_process_request")
public class ProcessRequest extends AbstractEntity<UUID>
                            implements Comparable<ProcessRequest> {

    /**
     * Serialization ID
     */
    private static final long serialVersionUID = 3739481263361102902L;

    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    private UUID id;
    
    @ManyToOne
    @JoinColumn(name="user_id")
    @Type(type="uuid-char")
    private SecurityUser user;
    
    /**
     * Defaults to the moment the object is constructed; setSubmittedTime can override it.
     */
    @NotNull
    @Column(name="submitted_time")
    private long submittedTime = new Date().getTime();

    /**
     * Every persistence operation on the request cascades to its property context.
     */
    @NotNull
    @ManyToOne
    @JoinColumn(name="property_context_id")
    @Cascade(CascadeType.ALL)
    private PropertyContext context;

    @OneToOne
    @NotFound(action = NotFoundAction.IGNORE)
    @JoinColumn(name="trace_id")
    private WorkflowMetadata metadata;
    
    @NotNull
    @Column(name="process_path")
    private String processPath;
    
    @NotNull
    @Column(name="process_version")
    private Integer processVersion;
    
    /**
     * Null until setResult is called; the factories' running-request queries count a null result
     * as unfinished.
     */
    @Column(name="result")
    @Enumerated(EnumType.STRING)
    private ExecutionResult result = null;

    /*
     * Used by Hibernate to construct persistent entities from the database.
     */
    @SuppressWarnings("unused")
    private ProcessRequest() {
        // When Hibernate loads a row it sets the stored id after construction, so this generated
        // id is replaced.
        this.id = IDGenerator.createID();
    }

    /**
     * normal entity constructor
     */
    protected ProcessRequest(SecuredPersistentProcess process, PropertyContext context) {
        this.id = IDGenerator.createID();
        // The submitting user is taken from the current user lookup at construction time.
        this.user = UserLookup.getUser();
        this.processPath = process.getPersistenceData().getPath();
        // Path and relative version together form the Handle that getProcess uses to reload the
        // process.
        this.processVersion = process.getPersistenceData().getRelativeVersion();

        this.context = context;
    }

    @Override
    public UUID getId() {
        return this.id;
    }

    public long getSubmittedTime() {
        return this.submittedTime;
    }
    
    public Date getSubmittedDate() {
        return new Date(this.submittedTime);
    }
    
    public SecurityUser getUser() {
        return this.user;
    }
    
    public PropertyContext getContext() {
        return this.context;
    }
    
    public PropSheet getPropSheet() {
        // Depends on context being set, which the NotNull mapping requires.
        return this.context.getPropSheet();
    }
    
    /**
     * Loads the full trace by id through the workflow factory on every call; nothing is cached
     * here.
     */
    public WorkflowTrace getTrace() {
        WorkflowTrace result = null;
        if (metadata != null) {
            result = getWorkflowFactory().getWorkflowTraceById(metadata.getWorkflowTraceId());
        }
        return result;
    }
    
    public UUID getTraceId() {
        UUID result = null;
        if (metadata != null) {
            result = metadata.getWorkflowTraceId();
        }
        return result;
    }

    public void setSubmittedTime(long time) {
        this.submittedTime = time;
    }

    public void setResult(ExecutionResult result) {
        this.result = result;
    }

    public ExecutionResult getResult() {
        return this.result;
    }

    public String getProcessPath() {
        return this.processPath;
    }
    
    public Integer getProcessVersion() {
        return this.processVersion;
    }
    
    public WorkflowMetadata getMetadata() {
        return this.metadata;
    }

    public void setMetadata(WorkflowMetadata metadata) {
        this.metadata = metadata;
    }

    public SecuredPersistentProcess getProcess() {
        return getProcessFactory().getProcess(new Handle(processPath, processVersion));
    }

    /**
     * Checks run in order and stop at the first denial: process execute rights, then the resource
     * named by resource.id, then the agent named by agent.id. A blank id skips its check. A
     * SecurityException while loading the resource or agent counts as a denial, while a malformed
     * id makes UUID.fromString throw.
     */
    public boolean userCanExecute() {
        boolean result = true;

        SecuredPersistentProcess process = getProcess();
        result = process.hasExecute();

        String resourceId = getPropSheet().getPropValue("resource.id");
        if (result && !StringUtils.isEmpty(resourceId)) {

            UUID id = UUID.fromString(resourceId);
            try {
                Resource resource = getResourceFactory().getResourceForId(id);
                result = resource.hasExecute();
            }
            catch (SecurityException e) {
                result = false;
            }
        }

        if (result) {
            String agentId = getPropSheet().getPropValue("agent.id");
            if (!StringUtils.isEmpty(agentId)) {
                UUID id = UUID.fromString(agentId);
                try {
                    Agent agent = getAgentFactory().getAgentForId(id);
                    result = agent.hasExecute();
                }
                catch (SecurityException e) {
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Checks read rights on the process first, then on the resource, and lets any
     * SecurityException propagate.
     */
    public void assertRead() throws SecurityException {
        getProcess().assertRead();
        assertResourceRead();
    }

    private void assertResourceRead() throws SecurityException {
        String resourceId = getPropSheet().getPropValue("resource.id");
        if (!StringUtils.isEmpty(resourceId)) {
            UUID id = UUID.fromString(resourceId);
            // The loaded resource is discarded; the check fails only if the lookup itself throws.
            getResourceFactory().getResourceForId(id);
        }
    }
    
    @Override
    public int compareTo(ProcessRequest other) {
        // Orders by ascending submission time; equal times compare as 0.
        return new Long(this.submittedTime).compareTo(new Long(other.submittedTime));
    }
    
    /**
     * Each helper fetches its factory from FactoryLookup on every call; none is stored in the
     * entity.
     */
    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }
    
    private WorkflowFactory getWorkflowFactory() {
        return FactoryLookup.getWorkflowFactory();
    }

    private ProcessFactory getProcessFactory() {
        return FactoryLookup.getProcessFactory();
    }
    
    private AgentFactory getAgentFactory() {
        return FactoryLookup.getAgentFactory();
    }
}
