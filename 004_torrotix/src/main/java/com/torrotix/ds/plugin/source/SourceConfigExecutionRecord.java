/*
 * Persistent, cached entity recording one source-config execution on an agent for a component. It
 * holds only the component and agent ids and resolves them through factories as the system user
 * when asked. A record starts WAITING, with the current time as its start time and an empty JSON
 * array as its property data. A terminal status set through setStatus stamps the end time and
 * deletes the record's auth token, and every status change queues post-commit work that updates
 * the component's integrationFailed flag in a separate transaction. The id doubles as the dialogue
 * id by which agent events find the record.
 */
package com.torrotix.ds.plugin.source;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.plugin.PluginExecutionRecord;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.AuthToken;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.AuthTokenFactory;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.codehaus.jettison.json.JSONArray;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Cache(region = "deployServerCache", usage = CacheConcurrencyStrategy.READ_WRITE)
@Entity
@Table(name = "pl_source_config_execution")
public class SourceConfigExecutionRecord implements PluginExecutionRecord {

    public static final String MANUAL_TASK_TYPE = "Manual Version Import";
    
    public static final String AUTO_TASK_TYPE = "Automatic Version Import";

    /**
     * SUCCESS, FAILURE and CANCELLED are the terminal states; setStatus and
     * isSourceConfigExecutionCompleted both test this same set, so a new terminal state must be
     * added to both.
     */
    public enum SourceConfigExecutionStatus {
        WAITING, EXECUTING, SUCCESS, FAILURE, CANCELLED
    }

    /**
     * Assigned at construction rather than by the database, and also returned as the dialogue id.
     */
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id = IDGenerator.createID();
    
    @Column(name = "task_info")
    @Length(max = 255)
    private String taskInfo;

    @NotNull
    @Column(name = "component_id")
    @Type(type = "uuid-char")
    private UUID componentId;
    
    @NotNull
    @Column(name = "agent_id")
    @Type(type = "uuid-char")
    private UUID agentId;

    @Column(name = "status")
    @Enumerated(EnumType.STRING)
    private SourceConfigExecutionStatus status;
    
    @Column(name = "start_time")
    private long startTime;
    
    /**
     * Stays zero until setStatus receives a terminal status.
     */
    @Column(name = "end_time")
    private long endTime = 0;

    /**
     * Id of an AuthTokenFactory token; setStatus deletes that token on a terminal status but
     * leaves this field set.
     */
    @Column(name = "auth_token")
    private String authToken;
    
    /**
     * JSON text, set to an empty array by the public constructor and stored as a large object.
     */
    @Column(name = "input_properties", length = 10000000)
    @Lob
    private String propertyData;
    
    /**
     * A nullable wrapper, unlike startTime, so an unset request time persists as null.
     */
    @Column(name = "request_time")
    private Long requestTime;
    
    /**
     * Stored as a yes/no column; it stays false until an agent acknowledgement sets it.
     */
    @NotNull
    @Column(name = "acked")
    @Type(type = "yes_no")
    private boolean acked;

    // Required for Hibernate
    SourceConfigExecutionRecord() {}

    /**
     * Dereferences component and agent immediately, so neither may be null.
     */
    public SourceConfigExecutionRecord(String taskInfo, Component component, Agent agent) {
        this.taskInfo = taskInfo;
        this.componentId = component.getId();
        this.agentId = agent.getId();
        this.startTime = System.currentTimeMillis();
        this.status = SourceConfigExecutionStatus.WAITING;
        this.propertyData = new JSONArray().toString();
    }
    
    public String getTaskInfo() {
        return this.taskInfo;
    }

    /**
     * Resolves the component by id as the system user and restores the caller's user even when the
     * lookup throws.
     */
    public Component getComponent() {
        SecurityUser currentUser = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());
        
        Component component;
        try {
            component = getComponentFactory().getComponentForId(this.componentId);
        }
        finally {
            UserLookup.setUser(currentUser);
        }
        return component;
    }

    public UUID getComponentId() {
        return this.componentId;
    }
    
    /**
     * Uses the same switch-and-restore of the current user as getComponent, here for the agent.
     */
    @Override
    public Agent getAgent() {
        SecurityUser currentUser = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());

        Agent agent;
        try {
            agent = getAgentFactory().getAgentForId(this.agentId);
        }
        finally {
            UserLookup.setUser(currentUser);
        }
        return agent;
    }

    public UUID getAgentId() {
        return this.agentId;
    }

    public SourceConfigExecutionStatus getExecutionStatus() {
        return this.status;
    }
    
    public long getStartTime() {
        return this.startTime;
    }

    public long getEndTime() {
        return this.endTime;
    }
    
    public UUID getId() {
        return this.id;
    }

    public void setEndDate() {
        this.endTime = System.currentTimeMillis();
    }

    /**
     * The post-commit runnable captures the parameter, not the field, so each call applies the
     * status it was given. For example, SUCCESS clears integrationFailed and FAILURE sets it,
     * while WAITING, EXECUTING and CANCELLED still load and commit the component without changing
     * it.
     */
    public void setStatus(SourceConfigExecutionStatus status) {
        this.status = status;
        if ((status == SourceConfigExecutionStatus.SUCCESS)
            || (status == SourceConfigExecutionStatus.FAILURE)
            || (status == SourceConfigExecutionStatus.CANCELLED)) {
            setEndDate();

            // The token is looked up and deleted as the system user; a token that is already gone
            // is skipped.
            String authToken = getAuthToken();
            if (authToken != null) {
                SecurityUser curUser = UserLookup.getUser();
                UserLookup.setUser(UserLookup.getSystemUser());
                try {
                    AuthTokenFactory fact = SecurityConfiguration.getAuthTokenFactory();
                    AuthToken token = fact.getAuthTokenById(authToken);
                    if (token != null) {
                        fact.deleteAuthToken(token);
                    }
                }
                finally {
                    UserLookup.setUser(curUser);
                }
            }
        }
        
        final TxManager txMan = UDTxManagerLookup.get();
        // Resolved now, inside the caller's transaction, so the runnable needs only the id.
        final UUID compId = getComponent().getId();
        txMan.queuePostCommitWork(new Runnable() {
            
            @Override
            public void run() {
                // Runs after the caller commits, so it opens its own forced transaction; it has no
                // catch, so a failure propagates out of the runnable.
                txMan.forceBegin();
                try {
                    SecurityUser curUser = UserLookup.getUser();
                    UserLookup.setUser(UserLookup.getSystemUser());
                    try {
                        Component comp = FactoryLookup.getComponentFactory()
                                .getComponentForId(compId);
                        
                        if (status == SourceConfigExecutionStatus.SUCCESS) {
                            comp.setIntegrationFailed(false);
                        }
                        else if (status == SourceConfigExecutionStatus.FAILURE) {
                            comp.setIntegrationFailed(true);
                        }
                    }
                    finally {
                        UserLookup.setUser(curUser);
                    }
                    
                    txMan.commit();
                }
                finally {
                    txMan.forceEnd();
                }
            }
        });
    }

    public SourceConfigExecutionStatus getStatus() {
        return this.status;
    }

    /**
     * Returns true only for the three terminal statuses; a null status counts as not completed.
     */
    public boolean isSourceConfigExecutionCompleted() {
        SourceConfigExecutionStatus status =
            getStatus();
        return ((status == SourceConfigExecutionStatus.SUCCESS)
            || (status == SourceConfigExecutionStatus.FAILURE)
            || (status == SourceConfigExecutionStatus.CANCELLED));
    }
    
    @Override
    public UUID getDialogueId() {
        return this.id;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getAuthToken() {
        return this.authToken;
    }

    public String getPropertyData() {
        return this.propertyData;
    }
    
    public void setPropertyData(String propData) {
        this.propertyData = propData;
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
        return this.acked;
    }
    
    @Override
    public void setAcked(boolean acked) {
        this.acked = acked;
    }
    
    @Override
    public void delete() {
        // Reloads the persistent copy by id so that a detached instance can still be deleted; when
        // no stored row exists, the call does nothing.
        SourceConfigExecutionRecord persistentSelf =
            getSourceConfigExecutionRecordFactory().getExecutionRecordForId(this.id);
        if (persistentSelf != null) {
            getSourceConfigExecutionRecordFactory().deleteRecord(persistentSelf);
        }
    }
    
    private AgentFactory getAgentFactory() {
        return FactoryLookup.getAgentFactory();
    }
    
    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }
    
    private SourceConfigExecutionRecordFactory getSourceConfigExecutionRecordFactory() {
        return FactoryLookup.getSourceConfigExecutionRecordFactory();
    }
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[")
            .append("id:").append(getId()).append(",")
            .append("data:").append(getPropertyData()).append(",")
            .append("acked:").append(isAcked()).append(",")
            .append("status:").append(getStatus()).append(",")
            .append("requested:").append(getRequestTime()).append(",")
            .append("started:").append(getStartTime()).append(",")
            .append("dialogue:").append(getDialogueId()).append(",")
            .append("agentId:").append(getAgentId().toString()).append(",")
            // the token value is masked so it never reaches the logs
            .append("auth_token:").append(getAuthToken() != null ? "****" : null)
            .append("]");
        return builder.toString();
    }
}
