package com.torrotix.ds.subsys.deploy.agent.discovery;

import com.torrotix.ds.plugin.PluginExecutionRecord;
import com.torrotix.ds.plugin.automation.Command;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.security.token.AuthTokenCleanupManager;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

/**
 * Persistent record of a discovery command run against a resource on an agent.
 */
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="deployServerCache")
@Entity
@Table(name="ds_discovery_execution")
public class DiscoveryExecutionRecord implements PluginExecutionRecord {
    
    /**
     * Only SUCCESS, FAILURE and CANCELLED are terminal for setStatus; WAITING is set on
     * construction and EXECUTING by setRequestTime.
     */
    public enum DiscoveryExecutionStatus {WAITING, EXECUTING, SUCCESS, FAILURE, CANCELLED}
    public enum DiscoveryExecutionAction {COMPARE, CONFIGURE, APPLY }

    /**
     * Assigned at construction, so even a record that was never saved has an id; delete relies on
     * looking the record up by it.
     */
    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    private UUID id = IDGenerator.createID();
    
    @NotNull
    @ManyToOne
    @JoinColumn(name="command_id")
    private Command command;
    
    @NotNull
    @ManyToOne
    @JoinColumn(name="resource_id")
    private Resource resource;
    
    @NotNull
    @ManyToOne
    @JoinColumn(name="agent_id")
    private Agent agent;

    @Column(name="status")
    @Enumerated(EnumType.STRING)
    private DiscoveryExecutionStatus status;
    
    /**
     * Set when the object is constructed, not when the agent begins work.
     */
    @Column(name="start_time")
    private long startTime;

    /**
     * Stays 0 until setStatus receives a terminal status.
     */
    @Column(name="end_time")
    private long endTime = 0;

    @Column(name="auth_token")
    private String authToken;

    /**
     * Null until setRequestTime is called; a null request time never satisfies the expiry query's
     * less-or-equal test, so such records are never returned as expired.
     */
    @Column(name="request_time")
    private Long requestTime;
    
    // Set to TRUE once the agent has ack'ed the message requesting dialog start
    //  For the agent to actually start the discovery dialogue
    @NotNull
    @Column(name="acked")
    @Type(type="yes_no")
    private boolean acked;

    @Column(name="action")
    @Enumerated(EnumType.STRING)
    private DiscoveryExecutionAction actionType;
    
    /**
     * No-argument constructor for the persistence layer; code creates records through the public
     * constructor.
     */
    private DiscoveryExecutionRecord() {
    }



    /**
     * @param command The command executed.
     * @param resource The resource we are scanning against.
     * @param agent The agent we are executing on.
     * @param action The Execution Action.
     */
    public DiscoveryExecutionRecord(Command command,
            Resource resource,
            Agent agent,
            DiscoveryExecutionAction action) {
        this.command = command; 
        this.resource = resource; 
        this.agent = agent;
        this.actionType = action;
        
        startTime = System.currentTimeMillis();
        status = DiscoveryExecutionStatus.WAITING;
    }


    /**
     * @return The command we've run for discovery
     */
    public Command getCommand() {
        return command;
    }

    /**
     * @return The resource we are scanning against.
     */
    public Resource getResource() {
        return resource;
    }

    /**
     * @return The agent we are executing on.
     */
    public Agent getAgent() {
        return agent;
    }



    /**
     * @return timestamp of when this command was started
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * @return Timestamp of when this command was finished.
     */
    public long getEndTime() {
        return endTime;
    }

    /**
     * Get ID
     */
    public UUID getId() {
        return id;
    }
    
    public void setEndDate() {
        endTime = System.currentTimeMillis();
    }

    /**
     * @param status - The new status, this will attempt to purge our auth token.
     */
    public void setStatus(DiscoveryExecutionStatus status) {
        this.status = status;
        
        // Terminal statuses stamp the end time and queue the token for deletion. A second terminal
        // status stamps endTime again and queues the token again.
        if (status == DiscoveryExecutionStatus.SUCCESS
                || status == DiscoveryExecutionStatus.FAILURE
                || status == DiscoveryExecutionStatus.CANCELLED) {
            setEndDate();
            
            String authToken = getAuthToken();
            if (authToken != null) {
                AuthTokenCleanupManager.getInstance().addAuthTokenToDelete(authToken);
            }
        }
        
        // Every status other than FAILURE clears the resource's flag, including WAITING and
        // EXECUTING, so the flag follows the last status set here.
        if (status == DiscoveryExecutionStatus.FAILURE) {
            getResource().setDiscoveryFailed(true);
        } else {
            getResource().setDiscoveryFailed(false);
        }
    }
    
    public DiscoveryExecutionStatus getStatus() {
        return status;
    }
    
    @Override
    public UUID getDialogueId() {
        // Same value as getId; the dialogue with the agent is keyed by the record id.
        return id;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getAuthToken() {
        return authToken;
    }

    public Long getRequestTime() {
        return requestTime;
    }

    /**
     * Also marks the record as executing.
     * @param requestTime The new requestTime of the record
     */
    public void setRequestTime(Long requestTime) {
        this.requestTime = requestTime;
        // Sets the field directly instead of calling setStatus, so the resource's discovery-failed
        // flag is left unchanged.
        status = DiscoveryExecutionStatus.EXECUTING;
    }

    public boolean isAcked() {
        return acked;
    }

    public void setAcked(boolean acked) {
        this.acked = acked;
    }

    public DiscoveryExecutionAction getActionType() {
        return actionType;
    }
    
    public void setActionType(DiscoveryExecutionAction type) {
        this.actionType = type;
    }
    
    /**
     * Deletes this Object, if it is persistent.
     */
    public void delete() {
        // Looks itself up by id, so a record that was never saved is ignored rather than handed to
        // the session.
        DiscoveryExecutionRecord persistentSelf = DiscoveryExecutionRecordFactory.getInstance().
            getExecutionRecordForId(id);
        if (persistentSelf != null) {
            DiscoveryExecutionRecordFactory.getInstance().deleteRecord(persistentSelf);
        }
    }

}
