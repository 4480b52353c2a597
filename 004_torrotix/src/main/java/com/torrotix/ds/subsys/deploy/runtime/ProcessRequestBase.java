/*
 * Persistent base for process requests, mapped by JPA with field access and ordered by scheduled
 * date. The builder-based constructor takes the id, user, environment and application from a
 * ProcessRequestBuilderBase. It then creates a fresh PropertyContext, copies every builder
 * property into its PropSheet, and attaches the builder's calendar entry and the given approval.
 * The no-argument constructor serves the persistence layer; after loading, the transient user is
 * resolved lazily from the stored userId and the workflow trace is fetched on demand. Permission
 * checks delegate to the environment and the application.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.trace.WorkflowMetadata;
import com.torrotix.air.workflow.trace.WorkflowTrace;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntry;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.workflow.WorkflowFactory;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.OneToOne;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * Base request
 */
@MappedSuperclass
@AccessType("field")
public abstract class ProcessRequestBase
        extends AbstractEntity<UUID>
        implements Comparable<ProcessRequestBase> {
    private static final long serialVersionUID = 1L;
    
    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    private UUID id;
    
    @NotNull
    @Length(min=1, max=64)
    @Column(name = "user_id")
    private String userId;

    /**
     * Not persisted, so after a load from the database it stays null until getUser resolves it
     * from userId.
     */
    @Transient
    private transient SecurityUser user;
    
    /**
     * Defaults to the moment the object is created, in epoch milliseconds; setSubmittedTime can
     * replace it.
     */
    @NotNull
    @Column(name = "submitted_time")
    private long submittedTime = new Date().getTime();
    
    @NotNull
    @ManyToOne
    @JoinColumn(name = "application_id")
    private Application application;
    
    @NotNull
    @ManyToOne
    @JoinColumn(name = "environment_id")
    private Environment environment;
    
    /**
     * Cascade ALL makes persisting or deleting the request do the same to its property context;
     * the calendar entry below is cascaded the same way, while approval is not.
     */
    @NotNull
    @ManyToOne
    @JoinColumn(name = "property_context_id")
    @Cascade(CascadeType.ALL)
    private PropertyContext context;
    
    @NotNull
    @ManyToOne
    @JoinColumn(name = "calendar_entry_id")
    @Cascade(CascadeType.ALL)
    private CalendarEntry calendarEntry;
    
    @ManyToOne
    @JoinColumn(name = "approval_id")
    private Approval approval;

    /**
     * With NotFoundAction.IGNORE, a trace_id that matches no row loads as null metadata instead of
     * raising an error, and getTrace and getTraceId then return null.
     */
    @OneToOne
    @NotFound(action=NotFoundAction.IGNORE)
    @JoinColumn(name="trace_id")
    private WorkflowMetadata metadata;
    
    @Column(name = "result")
    @Enumerated(EnumType.STRING)
    private ExecutionResult result = null;

    protected ProcessRequestBase() {
    }


    public ProcessRequestBase(ProcessRequestBuilderBase requestBuilder, Approval approval) {
        this.id = requestBuilder.getId();

        this.user = requestBuilder.getUser();
        // The builder constructor rejects a null user, so user is set here; only its id goes into
        // the user_id column.
        this.userId = user.getId();
        this.environment = requestBuilder.getEnvironment();
        this.application = requestBuilder.getApplication();
        
        this.context = PropertyContext.create();
        PropSheet propSheet = this.context.getPropSheet();
        // Each property is written twice: under its own name and under a copy prefixed
        // "/originalRequest/". For example, "port" also becomes "/originalRequest/port". The
        // builder's secure flag selects secure storage for both copies.
        for (String propName : requestBuilder.getPropertyNames()) {
            String propValue = requestBuilder.getPropertyValue(propName);
            if (requestBuilder.isPropertySecure(propName)) {
                propSheet.setSecurePropValue(propName, propValue);
                propSheet.setSecurePropValue("/originalRequest/" + propName, propValue);
            }
            else {
                propSheet.setPropValue(propName, propValue);
                propSheet.setPropValue("/originalRequest/" + propName, propValue);
            }
        }
        
        // Set the calendar entry
        this.calendarEntry = requestBuilder.getCalendarEntry();
        
        this.approval = approval;
    }
    
    @Override
    public UUID getId() {
        return id;
    }

    public long getSubmittedTime() {
        return submittedTime;
    }
    
    public Date getSubmittedDate() {
        return new Date(submittedTime);
    }

    public SecurityUser getUser() {
        // Resolves the user once per instance through the configured user factory and caches it in
        // the transient field for later calls.
        if (user == null) {
            user = SecurityConfiguration.getUserFactory().getUserById(userId);
        }
        return user;
    }
    
    public Application getApplication() {
        return application;
    }
    
    public Environment getEnvironment() {
        return environment;
    }
    
    public PropertyContext getContext() {
        return context;
    }

    public PropSheet getPropSheet() {
        return context.getPropSheet();
    }
    
    public CalendarEntry getCalendarEntry() {
        return calendarEntry;
    }
    
    public Approval getApproval() {
        return approval;
    }

    /**
     * Returns null when no metadata is linked; otherwise loads the full trace by the metadata's
     * trace id through the workflow factory from FactoryLookup.
     */
    public WorkflowTrace getTrace() {
        WorkflowTrace result = null;
        if (metadata != null) {
            result = getWorkflowFactory().getWorkflowTraceById(metadata.getWorkflowTraceId());
        }
        return result;
    }

    public WorkflowMetadata getWorkflowMetadata() {
        return this.metadata;
    }

    public UUID getTraceId() {
        UUID result = null;
        if (metadata != null) {
            result = metadata.getWorkflowTraceId();
        }
        
        return result;
    }
    
    /**
     * Only subclasses can link or replace the metadata that getTrace and getTraceId read.
     */
    protected void setWorkflowMetadata(WorkflowMetadata metadata) {
        this.metadata = metadata;
    }
    
    /**
     * @param time the time to set
     */
    public void setSubmittedTime(long time) {
        this.submittedTime = time;
    }
    
    public void setResult(ExecutionResult result) {
        this.result = result;
    }

    public ExecutionResult getResult() {
        return result;
    }
    
    /**
     * Whether the user may execute is decided by the environment alone, not the application.
     */
    public boolean userCanExecute() {
        return this.environment.hasExecute();
    }
    
    public void assertExecute() {
        this.environment.assertExecute();
    }

    /**
     * Runs the environment check before the application check.
     */
    public void assertRead() {
        assertReadEnvironment();
        assertReadApplication();
    }

    public void assertReadEnvironment() {
        getEnvironment().assertRead();
    }

    public void assertReadApplication() {
        getApplication().assertRead();
    }
    
    /**
     * Orders requests by the scheduled dates of their calendar entries. A request without a
     * calendar entry counts as new Date(0), the epoch, so it sorts before any request scheduled
     * after 1970.
     */
    @Override
    public int compareTo(ProcessRequestBase other) {
        Date scheduleDate = new Date(0);
        Date otherScheduleDate = new Date(0);
        
        if (this.calendarEntry != null) {
            scheduleDate = this.calendarEntry.getScheduledDate();
        }
        if (other.getCalendarEntry() != null) {
            otherScheduleDate = other.getCalendarEntry().getScheduledDate();
        }
        
        return scheduleDate.compareTo(otherScheduleDate);
    }

    private WorkflowFactory getWorkflowFactory() {
        return FactoryLookup.getWorkflowFactory();
    }
}
