/*
 * Base class for listeners on discovery commands sent to agents, holding the resource id and
 * command name the command runs for. Each outcome callback (success, failure, cancel) and the
 * agent's acknowledgement follow one pattern. Each opens a transaction, acts as the system user,
 * loads the DiscoveryExecutionRecord whose id matches the command or dialogue id, and updates its
 * status or acked flag. It then resets the user and commits. Errors inside the transaction are
 * logged and not rethrown. The subclasses here call these versions first when they override them.
 */
package com.torrotix.ds.subsys.deploy.agent.discovery;

import com.torrotix.air.devilfish.common.SaDialogue;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;
import com.torrotix.ds.subsys.deploy.agent.comm.PluginExecutionListenerAdapter;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.UUID;

import org.apache.log4j.Logger;

/**
 *  An implementation of PluginExecutionListener used for running a discovery
 *  plugin command.
 */
public abstract class DiscoveryExecutionListener extends PluginExecutionListenerAdapter {

    /* Class member variables 
     */
    private static final long serialVersionUID = 1199564517323087649L;

    private static Logger log = Logger.getLogger(DiscoveryExecutionListener.class); 

    /**
     * Not final, but assigned only in the constructors.
     */
    private UUID resourceId;
    private String commandName;

    /* Constructor for the discovery listener
     */
    public DiscoveryExecutionListener(DiscoveryExecutionRecord record) {
        
        // Only the record's resource id and command name are kept; the record itself is not
        // retained.
        this.resourceId = record.getResource().getId();
        this.commandName = record.getCommand().getName();
    }
    
    /* Constructor for the discovery listener
     */
    public DiscoveryExecutionListener(UUID resourceId, String commandName) {
        
        this.resourceId = resourceId;
        this.commandName = commandName;
    }
    
    /**
     * @return resource id for the command being run.
     */
    public UUID getResourceId() {
        return resourceId;
    }
    
    /**
     * @return command name of the command being run.
     */
    public String getCommandName() {
        return commandName;
    }

    /* 
     * Mark the execution record of the command as a success.
     */
    public void commandSucceeded(AgentCommand cmd) {
        
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                DiscoveryExecutionRecordFactory recordFactory = 
                    getDiscoveryExecutionRecordFactory();
                DiscoveryExecutionRecord record = 
                    recordFactory.getExecutionRecordForId(cmd.getId());
                record.setStatus(DiscoveryExecutionRecord.DiscoveryExecutionStatus.SUCCESS);
            }
            finally {
                // Resets the thread's user to the nobody user even if the lookup throws, and
                // before commit, so the commit runs as that user.
                UserLookup.setUser(UserLookup.getNobodyUser());
            }
            txman.commit();
        }
        catch (Throwable e) {
            log.error("Error completing discovery task", e);
        }
        finally {
            txman.end();
        }
    }

    public void commandFailed(AgentCommand cmd) {

        // Written before the transaction opens, so it appears even if marking the record FAILURE
        // fails.
        log.error("Error running discovery on resource " + resourceId 
                + " for command " + commandName 
                + ". Check the log of the agent for more information.");
        
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                DiscoveryExecutionRecordFactory recordFactory = 
                    getDiscoveryExecutionRecordFactory();
                DiscoveryExecutionRecord record = 
                    recordFactory.getExecutionRecordForId(cmd.getId());
                record.setStatus(DiscoveryExecutionRecord.DiscoveryExecutionStatus.FAILURE);
            }
            finally {
                UserLookup.setUser(UserLookup.getNobodyUser());
            }
            txman.commit();
        }
        catch (Throwable e) {
            log.error("Error failing discovery task", e);
        }
        finally {
            txman.end();
        }
    }
    
    public void commandCanceled(AgentCommand cmd) {

        // Cancellation is logged at error level, like a failure, and the record is marked
        // CANCELLED the same way.
        log.error("Discovery step for resource " + resourceId
                + " and command " + commandName
                + " was "
                + "cancelled.");
        
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                DiscoveryExecutionRecordFactory recordFactory = 
                    getDiscoveryExecutionRecordFactory();
                DiscoveryExecutionRecord record = 
                    recordFactory.getExecutionRecordForId(cmd.getId());
                record.setStatus(DiscoveryExecutionRecord.DiscoveryExecutionStatus.CANCELLED);
            }
            finally {
                UserLookup.setUser(UserLookup.getNobodyUser());
            }
            txman.commit();
        }
        catch (Throwable e) {
            log.error("Error cancelling discovery task", e);
        }
        finally {
            txman.end();
        }
    }

    public void addStateToAgentCommand(AgentCommand cmd) {
        // Subclasses call this first and then add their own command type.
        cmd.setResourceId(resourceId);
    }
    
    public void pluginCommandExecAckReceived(SaDialogue dialogue) {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                // Here the record is found by the dialogue id instead of a command id.
                UUID dialogueId = dialogue.getDialogueId();
                DiscoveryExecutionRecordFactory recordFactory = 
                        getDiscoveryExecutionRecordFactory();
                DiscoveryExecutionRecord record = 
                        recordFactory.getExecutionRecordForId(dialogueId);
                // The debug check avoids building the message string when debug logging is off.
                if (log.isDebugEnabled()) {
                    log.debug("DiscoveryExecutionRecord " + record.getId() + " was acked.");
                }
                record.setAcked(true);
            }
            finally {
                UserLookup.setUser(UserLookup.getNobodyUser());
            }
            txman.commit();
        }
        catch (Throwable e) {
            log.error("Error acknowledging receipt of discovery task by agent", e);
        }
        finally {
            txman.end();
        }
    }
    
    private DiscoveryExecutionRecordFactory getDiscoveryExecutionRecordFactory() {
        return FactoryLookup.getDiscoveryExecutionRecordFactory();
    }
}
