/*
 * Persists one pending stack execution: the workflow continuation to resume, the stack and
 * provider to poll, and the latest resource snapshot and outcome. The factory creates and saves
 * it, and the background service polls it until its result is set. The continuation is kept as
 * text and rebuilt on each read.
 */
package com.torrotix.ds.pattern.automation;

import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.commons.util.Check;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProvider;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "deployServerCache")
@Entity
@Table(name = "rt_stack_execution_record")
public class StackExecutionRecord extends AbstractEntity<UUID> {
    
    private static final long serialVersionUID = 1L;
    
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;
    
    @Lob
    @Column(name = "resource_data")
    private String resourceData;

    @NotNull
    @Column(name = "last_updated")
    private Long lastUpdated = 0L;
    
    @Column(name = "result")
    @Enumerated(EnumType.STRING)
    private ExecutionResult result;
    
    @ManyToOne
    @JoinColumn(name = "app_process_request_id")
    private ApplicationProcessRequest applicationProcessRequest;

    @NotNull
    @Column(name = "continuation")
    private String continuation;
    
    @NotNull
    @Column(name = "stack_id")
    private String stackId;
    
    @ManyToOne
    @JoinColumn(name = "provider_id")
    private PatternIntegrationProvider provider;
    
    
    /**
     * No-argument constructor that Hibernate uses to instantiate rows it loads.
     */
    private StackExecutionRecord() {
    }
    
    /**
     * Package-private, so records are built through the factory in this package, which also saves
     * them.
     */
    StackExecutionRecord(
            ApplicationProcessRequest applicationProcessRequest,
            Continuation continuation, String stackId, PatternIntegrationProvider provider) {
        // The id is assigned here rather than by the database, so it is known before the record is
        // saved.
        this.id = UUID.randomUUID();
        
        // Each argument passes through Check.nonNull before any field other than id is set.
        Check.nonNull(applicationProcessRequest);
        Check.nonNull(continuation);
        Check.nonNull(stackId);
        Check.nonNull(provider);
        
        this.applicationProcessRequest = applicationProcessRequest;
        this.continuation = continuation.toString();
        this.stackId = stackId;
        this.provider = provider;
        
    }

    @Override
    public UUID getId() {
        return id;
    }
    
    public Long getLastUpdated() {
        return lastUpdated;
    }
    
    public void setLastUpdated(Long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }
    
    public String getResourceData() {
        return resourceData;
    }
    
    public void setResourceData(String resourceData) {
        this.resourceData = resourceData;
    }

    public ExecutionResult getResult() {
        return result;
    }
    
    public ApplicationProcessRequest getApplicationProcessRequest() {
        return applicationProcessRequest;
    }

    public void setResult(ExecutionResult result) {
        this.result = result;
    }
    
    /**
     * Builds a new Continuation from the stored text on every call, so callers never hold an
     * instance tied to the entity.
     */
    public Continuation getContinuation() {
        return new Continuation(continuation);
    }
    
    public String getStackId() {
        return stackId;
    }
    
    public PatternIntegrationProvider getProvider() {
        return provider;
    }
}
