/*
 * Reacts to agent plugin command events for source-config executions. Success, failure and
 * cancellation each look up the matching SourceConfigExecutionRecord by the command id, set its
 * terminal status and commit, all inside a transaction run as the system user. Each of those three
 * handlers queues finally-work that passes the record's agent to
 * SourceConfigExecutionService.checkForNextSourceConfig, so the next queued source config can be
 * picked up. On success, a VersionID output property flags that version and queues, after commit,
 * a separate runnable that may start the component's configured version creation process as the
 * admin user. Acknowledgements only set the record's acked flag.
 */
package com.torrotix.ds.plugin.source;

import com.torrotix.air.devilfish.common.SaDialogue;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.plugin.source.SourceConfigExecutionRecord.SourceConfigExecutionStatus;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntryOnBlackoutException;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;
import com.torrotix.ds.subsys.deploy.agent.comm.PluginExecutionListenerAdapter;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequestBuilder;
import com.torrotix.ds.subsys.deploy.runtime.DeployService;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.util.UUID;

import org.apache.log4j.Logger;

public class SourceConfigExecutionListener extends PluginExecutionListenerAdapter {

    private static final long serialVersionUID = 1199564517323087649L;
    private static Logger log = Logger.getLogger(SourceConfigExecutionListener.class);
    
    /**
     * Handles creating a version creation process request, 
     * if a process or environment isn't specified, this class does nothing.
     */
    private static class VersionCreationProcessRunnable implements Runnable {
        
        /**
         * Only the id is held; buildAndSubmitProcessRequest reloads the version with a lock inside
         * this runnable's own transaction, since it executes after the queuing transaction has
         * committed.
         */
        private UUID versionId;
        
        public VersionCreationProcessRunnable(UUID versionId) {
            this.versionId = versionId;
        }
        
        /**
         * Runs in its own forced transaction as the admin user and restores the caller's user in
         * every case. Any Throwable, including one from commit, is logged rather than rethrown,
         * and forceEnd always closes the transaction.
         */
        public void run() {
            TxManager txman = UDTxManagerLookup.get();
            txman.forceBegin();
            try {
                SecurityUser currentUser = UserLookup.getUser();
                UserLookup.setUser(UserLookup.getAdminUser());
                try {
                    buildAndSubmitProcessRequest();
                    // Commit is reached only if submission returned normally; a thrown error skips
                    // it and falls to the log-and-forceEnd path.
                    txman.commit();
                }
                finally {
                    UserLookup.setUser(currentUser);
                }
            }
            catch (Throwable e) {
                log.error("Error running version creation process", e);
            }
            finally {
                txman.forceEnd();
            }
        }
        
        /**
         * Does nothing unless the component names both a version creation environment and a
         * process; if either id is null, no request is built. The request runs as the current
         * user, which run() has already switched to admin.
         */
        private void buildAndSubmitProcessRequest() {
            Version version = FactoryLookup.getVersionFactory().getVersionForIdWithLock(versionId);
            Component component = version.getComponent();
            UUID environmentId = component.getVersionCreationEnvironmentId();
            UUID processId = component.getVersionCreationProcessId();
            if (processId != null && environmentId != null) {
                Environment environment = FactoryLookup.getEnvironmentFactory()
                                                       .getEnvironmentForId(environmentId);
                Application application = environment.getApplication();
                ApplicationProcess applicationProcess = FactoryLookup
                        .getApplicationProcessFactory().getApplicationProcessForId(
                                processId);
                
                ApplicationProcessRequestBuilder builder = new ApplicationProcessRequestBuilder(
                            UserLookup.getUser(), applicationProcess, environment);
                
                // The new version is mapped into the request only when the environment's
                // application lists this component; otherwise the process is submitted with no
                // version mapping.
                if (application.getComponentList().contains(component)) {
                    builder.addVersionMapping(version);
                }
                
                log.info("Running process " + applicationProcess + 
                        " on environment " + environment + 
                        " triggered from new component version creation");
                
                try {
                    DeployService.getInstance().submitDeploymentRequest(builder);
                }
                catch (CalendarEntryOnBlackoutException e) {
                    log.warn("Tried to start a process request during a blackout: " + 
                            environment + " on " + application);
                }
            }
        }
        
    }

    @Override
    public void commandSucceeded(AgentCommand cmd) {
        if (log.isTraceEnabled()) {
            log.trace("commandSucceeded(" + cmd.getId() + ")");
        }

        // Factory access goes through FactoryLookup at call time, so nothing is cached on the
        // listener.
        final SourceConfigExecutionRecordFactory factory =
            getSourceConfigExecutionRecordFactory();
        SourceConfigExecutionRecord record = null;
        final TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            try {

                // The one-element array lets the anonymous Runnable read an agent that is assigned
                // later in this method; it stays null when no record matches.
                final Agent[] agent = new Agent[1];
                // Queued before the lookup, so later exceptions cannot stop it from being
                // registered.
                txman.queueFinallyWork( new Runnable() {
                    @Override
                    public void run() {
                        SourceConfigExecutionService.getInstance()
                            .checkForNextSourceConfig(agent[0]);
                    }
                });

                record = factory.getExecutionRecordForId(cmd.getId());
                if (record == null) {
                    log.error(
                        "Received a plugin completed event which did not " +
                        "match to a source config execution record: " + cmd.getId());
                }
                else {

                    if (log.isTraceEnabled()) {
                        StringBuilder msgBdr = new StringBuilder();
                        Agent agn = record.getAgent();
                        msgBdr
                            .append("Setting success status for record: [")
                            .append("record:").append(record.toString()).append(",")
                            .append("agent:").append(agn.getName())
                            .append("(").append(agn.getId().toString()).append(")").append("]");
                        log.trace(msgBdr.toString());
                    }
                    // setStatus with SUCCESS also stamps the end time, deletes any auth token and
                    // queues the reset of the component's integrationFailed flag after commit.
                    record.setStatus(SourceConfigExecutionStatus.SUCCESS);

                    try {
                        // An absent property leaves versionId null and skips version handling. A
                        // malformed UUID throws into the catch below, which logs it; the record
                        // keeps SUCCESS and the outer commit still proceeds.
                        String versionId = cmd.getOutputPropsAsProperties()
                                .getProperty("VersionID");

                        if (versionId != null) {
                            Version version = FactoryLookup.getVersionFactory()
                                    .getVersionForIdWithLock(UUID.fromString(versionId));
                            
                            // This flag is saved in the current transaction, so a second success
                            // report for the same version does not queue another creation process.
                            if (version.isCreationProcessRequested() == false) {
                                // The flag change is made as the version's own user; the finally
                                // below switches back to the system user.
                                UserLookup.setUser(version.getUser());
                                version.setCreationProcessRequested(true);
                                
                                // Queued as post-commit work, so the runnable only runs once this
                                // transaction's changes, including the flag, have been committed.
                                UDTxManagerLookup.get().queuePostCommitWork(
                                        new VersionCreationProcessRunnable(version.getId()));
                            }
                        }
                    }
                    catch (Exception e) {
                        log.error("Error occured trying to run the version " +
                                "creation process", e);
                    }
                    finally {
                        UserLookup.setUser(UserLookup.getSystemUser());
                    }

                    // Assigned last, so the finally-work receives an agent only when a record was
                    // found.
                    agent[0] = record.getAgent();
                }
                txman.commit();
                if (log.isTraceEnabled() && record != null) {
                    log.trace("After commiting sourceconfig record: "
                            + record.getDialogueId());
                }
            }
            finally {
                // Clears the thread's user on every exit path, so no system identity is left
                // behind.
                UserLookup.setUser(null);
            }
        }
        catch (Throwable e) {
            if (log.isTraceEnabled() && record != null) {
                log.trace("Error finishing source config record: " + record.getDialogueId());
            }
            log.error("Error completing plugin task", e);
        }
        finally {
            txman.end();
        }
    }

    @Override
    public void commandFailed(AgentCommand cmd) {
        if (log.isTraceEnabled()) {
            log.trace("commandFailed(" + cmd.getId() + ")");
        }

        final SourceConfigExecutionRecordFactory factory =
            getSourceConfigExecutionRecordFactory();
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            try {

                final Agent[] agent = new Agent[1];
                UDTxManagerLookup.get().queueFinallyWork(new Runnable() {
                    @Override
                    public void run() {
                        SourceConfigExecutionService.getInstance()
                                .checkForNextSourceConfig(agent[0]);
                    }
                });

                if (log.isTraceEnabled()) {
                    log.trace("Getting SourceConfigExecutionRecord for Dialogue: "
                            + cmd.getId().toString());
                }
                SourceConfigExecutionRecord record = factory
                        .getExecutionRecordForId(cmd.getId());
                if (record != null) {
                    if (log.isTraceEnabled()) {
                        StringBuilder msgBdr = new StringBuilder();
                        Agent agn = record.getAgent();
                        msgBdr
                            .append("Setting failed status for record: [")
                            .append("record:").append(record.toString()).append(",")
                            .append("agent:").append(agn.getName())
                            .append("(").append(agn.getId().toString()).append(")").append("]");
                        log.trace(msgBdr.toString());
                    }
                    // FAILURE also queues setting the component's integrationFailed flag after
                    // commit.
                    record.setStatus(SourceConfigExecutionStatus.FAILURE);

                    agent[0] = record.getAgent();
                }
                txman.commit();
                if (log.isTraceEnabled() && record != null) {
                    log.trace("After commiting sourceconfig record: "
                            + record.getDialogueId());
                }
            }
            finally {
                UserLookup.setUser(null);
            }
        }
        catch (Throwable e) {
            log.error("Error failing plugin task", e);
        }
        finally {
            txman.end();
        }
    }

    @Override
    public void commandCanceled(AgentCommand cmd) {
        if (log.isTraceEnabled()) {
            log.trace("commandCanceled(" + cmd.getId() + ")");
        }
        SourceConfigExecutionRecordFactory factory = getSourceConfigExecutionRecordFactory();
        SourceConfigExecutionRecord record = null;
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            try {

                final Agent[] agent = new Agent[1];
                UDTxManagerLookup.get().queueFinallyWork(new Runnable() {
                    @Override
                    public void run() {
                        SourceConfigExecutionService.getInstance()
                            .checkForNextSourceConfig(agent[0]);
                    }
                });

                if (log.isTraceEnabled()) {
                    log.trace("Getting SourceConfigExecutionRecord for Dialogue: "
                            + cmd.getId().toString());
                }
                record = factory.getExecutionRecordForId(cmd.getId());
                if (record != null) {
                    if (log.isTraceEnabled()) {
                        StringBuilder msgBdr = new StringBuilder();
                        Agent agn = record.getAgent();
                        msgBdr
                            .append("Setting cancelled status for record: [")
                            .append("record:").append(record.toString()).append(",")
                            .append("agent:").append(agn.getName())
                            .append("(").append(agn.getId().toString()).append(")").append("]");
                        log.trace(msgBdr.toString());
                    }
                    record.setStatus(SourceConfigExecutionStatus.CANCELLED);

                    agent[0] = record.getAgent();
                }
            }
            finally {
                UserLookup.setUser(null);
            }
            txman.commit();
            if (log.isTraceEnabled() && record != null) {
                log.trace("After commiting sourceconfig record: " + record.getDialogueId());
            }
        }
        catch (Throwable e) {
            log.error("Error cancelling plugin task", e);
        }
        finally {
            txman.end();
        }
    }
    
    @Override
    public void addStateToAgentCommand(AgentCommand cmd) {
        //Not needed in the SourceConfigExecutionListener
    }

    /**
     * Called when the agent acknowledges a plugin command dialogue; it marks the matching record
     * acked. Unlike the command handlers, it uses forceBegin/forceEnd and has no catch, so
     * exceptions reach the caller. Afterwards it sets the nobody user rather than null.
     */
    public void pluginCommandExecAckReceived(SaDialogue dialogue) {
        if (log.isTraceEnabled()) {
            log.trace("pluginCommandExecAckReceived(" + dialogue + ")");
        }

        final SourceConfigExecutionRecordFactory factory =
            getSourceConfigExecutionRecordFactory();
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            // Declared outside the inner try so that the trace after commit can read it.
            SourceConfigExecutionRecord record;
            try {
                record = factory.getExecutionRecordForId(dialogue.getDialogueId());
                if (record != null) {
                    if (log.isTraceEnabled()) {
                        StringBuilder msgBdr = new StringBuilder();
                        Agent agn = record.getAgent();
                        msgBdr
                                .append("Setting acked for record: [")
                                .append("record:").append(record.toString()).append(",")
                                .append("agent:").append(agn.getName())
                                .append("(").append(agn.getId().toString()).append(")").append("]");
                        log.trace(msgBdr.toString());
                    }
                    else if (log.isDebugEnabled()) {
                        log.debug("SourceConfigExecutionRecord " + record.getDialogueId()
                                + " was acked.");
                    }

                    record.setAcked(true);
                } else if (log.isDebugEnabled()) {
                    log.debug("No SourceConfigExecutionRecord for dialogue "
                            + dialogue.getDialogueId());
                }
            }
            finally {
                UserLookup.setUser(UserLookup.getNobodyUser());
            }
            txman.commit();
            if (log.isTraceEnabled() && record != null) {
                log.trace("After commiting sourceconfig ack record: " + record.getDialogueId());
            }
        }
        finally {
            txman.forceEnd();
        }
    }

    private SourceConfigExecutionRecordFactory getSourceConfigExecutionRecordFactory() {
        return FactoryLookup.getSourceConfigExecutionRecordFactory();
    }
}
