package com.torrotix.ds.plugin.automation;

import com.torrotix.air.devilfish.common.SaOutgoingMsg;
import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.Workflow;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.PluginExecutionRecord;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.SecurityUser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * Tracks the state of an initiated plugin task and delegates information
 * about the task to the plugin.
 */
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="deployServerCache")
@Entity
@Table(name="ds_plugin_task_request",
    uniqueConstraints = @UniqueConstraint(columnNames = "dialogue_id"))
public class PluginTaskRequest
    extends AbstractEntity<UUID> 
    implements PluginExecutionRecord {

    private static final long serialVersionUID = 1L;

    /**
     * The dialogue ID is both the primary key and the unique column, and it is assigned when the
     * object is built, so it exists before the first save. getId and getDialogueId both return it.
     */
    @Id
    @NotNull
    @Column(name="dialogue_id")
    @Type(type = "uuid-char")
    private UUID dialogueId = UUID.randomUUID();

    @NotNull
    @Column(name="workflow_id")
    @Type(type="uuid-char")
    private UUID workflowId;

    @NotNull
    @Column(name="activity_trace_id")
    @Type(type="uuid-char")
    private UUID activityTraceId;

    @NotNull
    @Column(name="activity_name")
    @Length(max=255)
    private String activityName;

    /**
     * Continuations are stored only in their string form. Each getter builds a new Continuation
     * from the string, so changing a returned object does not change what is persisted.
     */
    @NotNull
    @Column(name="success_continuation")
    private String successContinuation;

    @NotNull
    @Column(name="failure_continuation")
    private String failureContinuation;

    @NotNull
    @Column(name="property_context_id")
    @Type(type = "uuid-char")
    private UUID propertyContextId;

    @Column(name="agent_id")
    @Type(type = "uuid-char")
    private UUID agentId;

    /**
     * Null until setRequestTime is called.
     */
    @Column(name = "request_time")
    private Long requestTime;

    /**
     * Stored as a Y/N character through Hibernate's yes_no type.
     */
    @NotNull
    @Column(name = "acked")
    @Type(type = "yes_no")
    private boolean acked;

    @Column(name = "last_resend_time")
    private Long lastResendTime;

    /**
     * Holds the Java-serialized bytes of the last SaOutgoingMsg. Null means no message has been
     * stored.
     */
    @Column(name = "resend_message")
    @Lob
    private byte[] resendMessage;

    /**
     * Needed by hibernate
     */
    @SuppressWarnings("unused")
    private PluginTaskRequest() {
    }

    /**
     * Constructor
     * @param workflow the workflow that the execution context belongs to
     * @param executionContext the execution context to get information from about the
     *      task about to be requested
     * @param successCont the continuation to follow if the request completes
     * @param failureCont the continuation to follow if the request fails. The string
     *      form of this object is persisted to the database.
     * @param agent the agent that will be used to make the plugin request
     */
    protected PluginTaskRequest(
        Workflow workflow,
        ExecutionContext executionContext,
        Continuation successCont,
        Continuation failureCont,
        Agent agent) {

        // Every argument is dereferenced here, so none may be null.
        workflowId = workflow.getId();
        activityName = executionContext.getActivity().getName();
        activityTraceId = executionContext.getTraceId();
        successContinuation = successCont.toString();
        failureContinuation = failureCont.toString();
        agentId = agent.getId();
        // The execution context must carry a "property.context.id" runtime property holding a UUID
        // string. A missing value is rejected below, and a malformed one makes UUID.fromString
        // throw IllegalArgumentException. In either case no object is returned.
        String contextIdString = executionContext.getRuntimeProperty("property.context.id");
        if (contextIdString == null) {
            throw new IllegalArgumentException("Execution context "
                + executionContext + " has no property context ID available.");
        }
        propertyContextId = UUID.fromString(contextIdString);
    }

    /**
     * @return the message that was last sent for this execution record
     */
    public SaOutgoingMsg getResendMessage() throws IOException {
        // Nothing stored, so there is nothing to deserialize.
        if (resendMessage == null) {
            return null;
        }

        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(resendMessage));
            return (SaOutgoingMsg) in.readObject();
        }
        catch (ClassNotFoundException e) {
            // A class that cannot be resolved during deserialization is rethrown as IOException,
            // keeping the original exception as its cause.
            throw (IOException) new IOException("Invalid SaOutgiong Message").initCause(e);
        }
    }

    /**
     * @param msg the message that was last sent for this execution record
     */
    public void setResendMessage(SaOutgoingMsg msg) throws IOException {
        if (msg != null) {
            // The stream is closed before toByteArray so that buffered object data is flushed into
            // the byte array. Passing null clears the stored bytes.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream o = new ObjectOutputStream(baos);
            o.writeObject(msg);
            o.close();
            resendMessage = baos.toByteArray();
        }
        else {
            resendMessage = null;
        }
    }
    
    public long getLastResendTime() {
        return lastResendTime == null ? 0L : lastResendTime;
    }

    public void setLastResendTime(long time) {
        this.lastResendTime = time;
    }

    /**
     * @return the continuation to retrieve when plugin task request completes.
     */
    public Continuation getSuccessContinuation() {
        // A new Continuation is built from the stored string on every call.
        return new Continuation(successContinuation);
    }

    /**
     * @return the continuation to retrieve when plugin task request fails.
     */
    public Continuation getFailureContinuation() {
        return new Continuation(failureContinuation);
    }

    /**
     * @return the name of the activity that initiated this plugin task request.
     */
    public String getActivityName() {
        return activityName;
    }

    @Override
    public UUID getDialogueId() {
        return dialogueId;
    }

    public UUID getPropertyContextId() {
        return propertyContextId;
    }

    protected UUID getAgentId() {
        return agentId;
    }

    /**
     * Looks up the agent as the system user.
     */
    @Override
    public Agent getAgent() {
        // The lookup runs as the system user, so the current user's permissions do not limit which
        // agent is found. The finally block restores the caller's user even when the lookup
        // throws.
        final SecurityUser currentUser = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());
        final Agent result;
        try {
            result = getAgentFactory().getAgentForId(agentId);
        }
        finally {
            UserLookup.setUser(currentUser);
        }
        return result;
    }

    @Override
    public UUID getId() {
        return dialogueId;
    }

    @Override
    public Long getRequestTime() {
        return requestTime;
    }

    @Override
    public void setRequestTime(Long requestTime) {
        this.requestTime = requestTime;
    }

    @Override
    public boolean isAcked() {
        return acked;
    }

    @Override
    public void setAcked(boolean acked) {
        this.acked = acked;
    }
    
    @Override
    public void delete() {
        // Deletion goes through the factory by dialogue ID rather than through a session delete of
        // this entity.
        getAutomationPluginFactory().deletePluginRequestsForDialogue(dialogueId);
    }
    
    private AgentFactory getAgentFactory() {
        return FactoryLookup.getAgentFactory();
    }
    
    private AutomationPluginFactory getAutomationPluginFactory() {
        return FactoryLookup.getAutomationPluginFactory();
    }
}
