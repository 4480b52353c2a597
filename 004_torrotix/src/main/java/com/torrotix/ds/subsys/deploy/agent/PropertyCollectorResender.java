package com.torrotix.ds.subsys.deploy.agent;

import com.torrotix.air.halock.HALockManager;
import com.torrotix.ds.subsys.deploy.agent.management.AgentControlManager;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseType;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Scans for agents left in the "connecting" state and re-sends the
 * property collector to them.
 */
class PropertyCollectorResender extends Thread
{
    private static final Logger log = Logger.getLogger(PropertyCollectorResender.class);

    /**
     * This is a fixed id, so every server creates and competes for the same HA lock. Changing it
     * lets more than one server scan at once.
     */
    private static final UUID lockId = UUID.fromString("bc95e3f6-cf36-465d-a81c-ec12be34bd3d");

    private final TxManager txman;
    private final AgentControlManager agentControlManager;
    private final HALockManager haLockManager;
    private final AgentFactory agentFactory;

    private final long startSleepDuration;
    private final long agentScanSleepDuration;
    private final long tryLockSleepDuration;

    /**
     * Set on every iteration; it decides which sleep interval follows.
     */
    private boolean locked;

    /**
     * IDs of agents in "connecting" state on the previous iteration through
     * the main loop.  We only attempt to contact the agents when the same set
     * was found on both the current and previous iteration.
     */
    private Set<UUID> oldAgentIDsInConnectingState;

    /**
     * @param   txman                       Transaction manager
     * @param   agentControlManager         Singleton AgentControlManager
     * @param   haLockManager               A HALockManager instance
     * @param   agentFactory                Factory used to look up agents
     * @param   startSleepDuration          Time to sleep before starting
     *                                      any action, in ms
     * @param   agentScanSleepDuration      Time to sleep between checking
     *                                      for agents to be resent, in ms
     * @param   tryLockSleepDuration        Time to sleep between attempting to
     *                                      acquire the lock on this task, in ms
     */
    PropertyCollectorResender(TxManager txman, AgentControlManager agentControlManager,
        HALockManager haLockManager, AgentFactory agentFactory,
        long startSleepDuration,
        long agentScanSleepDuration, long tryLockSleepDuration) {

        this.txman = txman;
        this.agentControlManager = agentControlManager;
        this.haLockManager = haLockManager;
        this.agentFactory = agentFactory;
        this.startSleepDuration = startSleepDuration;
        this.agentScanSleepDuration = agentScanSleepDuration;
        this.tryLockSleepDuration = tryLockSleepDuration;
        
        setName("property-collector-resender");
        oldAgentIDsInConnectingState = new HashSet<UUID>();
    }

    /**
     * Only the lock holder scans. A scan failure is logged and the loop goes on. Only an interrupt
     * during a sleep ends the thread, which is how stop() in UDAgentManager shuts it down.
     */
    @Override
    public void run() {
        try {
            sleepUntilReadyToLoop();
            
            haLockManager.createLock(lockId);
            
            while (true) {
                locked = haLockManager.tryLockIfNotOwner(lockId);
                if (locked) {
                    if (log.isDebugEnabled()) {
                        log.debug("Holding lock; checking for stale agents");
                    }

                    try {
                        // Each scan gets its own transaction, ended in finally even when commit is
                        // not reached.
                        txman.forceBegin();
                        try {
                            scanAndResend();
                            txman.commit();
                        } finally {
                            txman.forceEnd();
                        }
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("Lock held by other server; skipping this iteration");
                    }
                }
                
                sleepUntilNextIteration();
            }
        } catch (InterruptedException e) {
            if (log.isDebugEnabled()) {
                log.debug("Terminating thread on shutdown request");
            }
        }
    }
    
    /**
     * Say one scan finds {A,B}, so nothing is sent. If the next scan finds {A,B} again, both are
     * resent; if it finds {A}, nothing is sent. An empty set never resends. The previous set is
     * replaced on every scan, whether or not anything was sent.
     */
    private void scanAndResend() {
        Set<UUID> currentAgentIDsInConnectingState = getAgentIdsInConnectingState();

        /*
         * Only resend when the same agents were connecting on the previous
         * iteration, so agents still being processed are left alone.
         */
        if (!currentAgentIDsInConnectingState.isEmpty() &&
                currentAgentIDsInConnectingState.equals(oldAgentIDsInConnectingState)) {
            
            String serverWebUrl = SystemConfiguration.getInstance().getExternalURL();
            UCDLicenseType licenseType = SystemConfiguration.getInstance().getServerLicenseType();
            
            for (Agent agent:getAgents(currentAgentIDsInConnectingState)) {
                agentControlManager.getAgentMetadata(agent, serverWebUrl, licenseType);
            }
        }

        /*
         * Replace the list of agents from the previous iteration.
         */
        oldAgentIDsInConnectingState = currentAgentIDsInConnectingState;
    }
    
    private void sleepUntilReadyToLoop() throws InterruptedException {
        if (log.isDebugEnabled()) {
            log.debug(String.format("Waiting %dms before starting",
                startSleepDuration));
        }
        
        // A zero or negative duration skips sleeping.
        if (startSleepDuration > 0) {
            Thread.sleep(startSleepDuration);
        }
    }
    
    /**
     * The lock holder waits the scan interval, and any other server waits the lock-retry interval.
     */
    private void sleepUntilNextIteration() throws InterruptedException {
        if (locked) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Sleeping for %dms before scanning agents",
                    agentScanSleepDuration));
            }

            if (agentScanSleepDuration > 0) {
                Thread.sleep(agentScanSleepDuration);
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Sleeping for %dms before acquiring HA lock",
                    tryLockSleepDuration));
            }
            
            if (tryLockSleepDuration > 0) {
                Thread.sleep(tryLockSleepDuration);
            }
        }
    }
    
    private List<Agent> getAgents(Set<UUID> ids) {
        return agentFactory.getAgentsForIds(new ArrayList<UUID>(ids));
    }
    
    private Set<UUID> getAgentIdsInConnectingState() {
        return agentFactory.getLegacyAgentIdsForStatus(Agent.AgentStatus.CONNECTING);
    }
}
