/*
 * Sends locally connected agents the current state of commands they may have missed whenever a
 * server-to-server connection opens or closes. Each of the four listener callbacks sets a shared
 * needResend flag and, unless a run is already pending, schedules one after five seconds. A run
 * clears the flag, loads the missed commands in a database transaction, and after commit sends a
 * state-change message for each command whose agent is connected here. When the run finishes,
 * successfully or not, it schedules another run if the flag was set again in the meantime;
 * otherwise it clears the scheduled state.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.CommandStateChangeMessage;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandFactory;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.MissedAgentCommandTuple;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Replays the state of commands that locally connected agents may have
 * missed, whenever the server topology changes.
 */
public class MissedAgentCommandResender implements AgentCommunicationManager.ServerConnectionListener {
    private static final Logger log = Logger.getLogger(MissedAgentCommandResender.class);

    private final DBOperator dbOperator;
    private final AgentCommandFactory agentCommandFactory;
    private final AgentCommunicationManager agentCommunicationManager;
    private final ScheduledExecutorService scheduler;
    /**
     * Guards `scheduled` and the decision to schedule.
     */
    private final Object schedulingLock;
    
    /**
     * Volatile because event threads set it outside the lock and the transaction clears it on
     * another thread.
     */
    private volatile boolean needResend;
    /**
     * True from the first scheduling until a run ends with no new request; read and written only
     * under schedulingLock.
     */
    private boolean scheduled;
    
    public MissedAgentCommandResender(DBOperator dbOperator, AgentCommandFactory agentCommandFactory, AgentCommunicationManager agentCommunicationManager,
            ScheduledExecutorService scheduler) {
        Objects.requireNonNull(dbOperator);
        Objects.requireNonNull(agentCommandFactory);
        Objects.requireNonNull(agentCommunicationManager);
        Objects.requireNonNull(scheduler);
        
        this.dbOperator = dbOperator;
        this.agentCommandFactory = agentCommandFactory;
        this.agentCommunicationManager = agentCommunicationManager;
        this.scheduler = scheduler;
        this.schedulingLock = new Object();
    }
    
    @Override
    public void clientConnectionCreated(S2SClientConnectionCreationEvent event) {
        resendMissedCommands(event);
    }

    @Override
    public void clientConnectionDestroyed(S2SClientConnectionDestructionEvent event) {
        resendMissedCommands(event);
    }
    
    @Override
    public void serverConnectionCreated(S2SServerConnectionCreationEvent event) {
        resendMissedCommands(event);
    }

    @Override
    public void serverConnectionDestroyed(S2SServerConnectionDestructionEvent event) {
        resendMissedCommands(event);
    }
    
    /**
     * The flag is set before taking the lock, so an event that arrives while a run is in progress
     * is seen by completeResendTransaction, which then schedules another run. Example: events at 0
     * s and 2 s share one run at about 5 s.
     */
    private void resendMissedCommands(S2SConnectionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("Scheduling resend of agent commands on server topology change: serverId=" + event.getRemoteServerId());
        }
        
        needResend = true;
        
        synchronized (schedulingLock) {
            if (!scheduled) {
                scheduled = true;
                scheduleResend();
            }
            else {
                // the pending run picks up this change
                log.debug("Already scheduled");
            }
        }
    }
    
    private void scheduleResend() {
        log.debug("Starting resend timer");
        // The five-second delay lets a burst of topology changes share one run.
        scheduler.schedule(this::doResendTransaction, 5, TimeUnit.SECONDS);
    }
    
    private void doResendTransaction() {
        log.debug("Starting resend transaction");
        dbOperator.run(null, new Transaction());
    }
    
    class Transaction implements DBOperation {
        private List<MissedAgentCommandTuple> missed;

        @Override
        public void transaction(TxContext context) {
            // Cleared before the load, so any event during or after the query causes one more run.
            needResend = false;
            missed = agentCommandFactory.getMissedCommands();
        }

        @Override
        public void transactionSuccess() {
            try {
                // Commands for agents that are not connected here are skipped.
                Set<AgentId> ids = agentCommunicationManager.getLocallyConnectedAgentIds();

                if (log.isDebugEnabled()) {
                    log.debug("Potential missed commands: " + missed.size());
                    log.debug("Locally connected agents: " + ids.size());
                }

                for (MissedAgentCommandTuple m : missed) {
                    if (ids.contains(m.getAgentId())) {
                        CommandStateChangeMessage msg = new CommandStateChangeMessage();
                        msg.setCommandId(m.getId());
                        msg.setNewState(m.getState());
                        msg.setNewStateVersion(m.getStateVersion());

                        if (log.isDebugEnabled()) {
                            log.debug(String.format("Resending command: cmd=%s agent=%s", m.getId(), m.getAgentId()));
                        }

                        agentCommunicationManager.sendLocally(m.getAgentId(), msg);
                    }
                    else if (log.isDebugEnabled()) {
                        log.debug(String.format("Skipping unconnected agent: cmd=%s agent=%s", m.getId(), m.getAgentId()));
                    }
                }
            }
            finally {
                // Done in finally so that a throw while sending cannot leave `scheduled` true,
                // which would block every later scheduling.
                completeResendTransaction();
            }
        }
        
        @Override
        public void transactionFailure(Throwable cause) {
            log.error("Loading missed agent commands failed", cause);
            // If the flag was cleared and no new event has arrived, the failed load is not
            // repeated until the next topology change.
            completeResendTransaction();
        }
        
        private void completeResendTransaction() {
            synchronized (schedulingLock) {
                if (needResend) {
                    log.debug("Rescheduling immediately");
                    // Schedules the next run with the same five-second delay.
                    scheduleResend();
                }
                else {
                    log.debug("Resending complete");
                    scheduled = false;
                }
            }
        }
    }
}
