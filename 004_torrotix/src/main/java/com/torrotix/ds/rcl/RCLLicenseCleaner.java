/*
 * Runs license cleanup on one named daemon thread: start launches it, and each pass calls
 * cleanupLicenses and then sleeps THREAD_SLEEP milliseconds, until stop clears running and
 * interrupts the thread. A pass first gathers everything inside one forced transaction as the
 * system user. It deletes invalid agent request records, collects floating agents without records,
 * and computes which checked-out floating license ids belong to no licensed agent, splitting out
 * those of z/OS agents. After that transaction ends, each collected agent is unlicensed in its own
 * transaction, and the leftover ids are returned by license type.
 */
package com.torrotix.ds.rcl;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentRequestRecordFactory;
import com.torrotix.ds.subsys.deploy.license.LicenseCleaner;
import com.torrotix.ds.subsys.deploy.license.LicenseServiceLookup;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseException;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseType;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Periodically returns checked out floating licenses that no licensed agent
 * holds any more, and unlicenses floating agents without agent request records.
 */
public class RCLLicenseCleaner implements LicenseCleaner {
    private static final Logger log = Logger.getLogger(RCLLicenseCleaner.class);

    /**
     * Defaults to 300000 ms and can be overridden through the system property named here.
     */
    private static final long THREAD_SLEEP = 
            Long.getLong("com.torrotix.ds.rcl.LicenseCleaner.sleep", 300000); // 5 mins

    /**
     * Set by start and never cleared, so calling start after stop throws the already-started
     * exception.
     */
    private Thread thread;

    /**
     * Volatile so the worker sees the write made by stop without locking.
     */
    private volatile boolean running;
    
    private final AgentFactory agentFactory;
    
    private final AgentRequestRecordFactory agentRequestRecordFactory = FactoryLookup.getAgentRequestRecordFactory();

    public RCLLicenseCleaner() {
        agentFactory = FactoryLookup.getAgentFactory();
    }

    @Override
    public synchronized void start() {
        log.debug("Starting LicenseCleaner");
        if (thread == null) {
            // Set before the thread starts; otherwise the loop would exit at once.
            running = true;
            thread = new Thread() {
                @Override
                public void run() {
                    try {
                        while (running) {
                            log.debug("Cleaning up licenses...");
                            try {
                                cleanupLicenses();
                            }
                            catch (Throwable t) {
                                // A failure in one pass, errors included, is logged, and the loop
                                // goes on to the sleep and the next pass.
                                log.error("Failed to cleanup authorized licences: " 
                                        + t.getMessage(), t);
                            }

                            // An interrupt during the sleep throws InterruptedException, which
                            // leaves the loop; this is how stop ends a sleeping worker.
                            Thread.sleep(THREAD_SLEEP);
                        }
                    }
                    catch (InterruptedException e) {
                        // no-op
                    }
                }
            };
            thread.setName("LicenseCleaner");
            // Because the thread is a daemon, it does not by itself keep the JVM running.
            thread.setDaemon(true);
            thread.start();
        }
        else {
            throw new IllegalStateException("LicenseCleaner already started");
        }
    }

    @Override
    public synchronized void stop() {
        if (thread == null) {
            throw new IllegalStateException("LicenseCleaner not started");
        }
        running = false;
        // The interrupt wakes a sleeping worker; a worker in the middle of a pass ends when it
        // next sleeps or next checks running.
        thread.interrupt();

        try {
            // Waits for the worker to end. If the calling thread is interrupted during the wait,
            // the interrupt is swallowed and stop returns anyway.
            thread.join();
        }
        catch (InterruptedException e) {
            // no-op
        }
        log.debug("LicenseCleaner stopped.");
    }

    void cleanupLicenses() {
        Set<UUID> invalidFloatingLicenseIds = new HashSet<>();
        Set<UUID> invalidFloatingZosLicenseIds = new HashSet<>();
        Set<Agent> invalidFloatingAgents = new HashSet<>();
        
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            // The system user is set only inside the transaction and is reset to null in finally
            // before the commit.
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                // remove invalid Agent Requests
                agentRequestRecordFactory.deleteInvalidAgentRequestRecords();
                
                invalidFloatingAgents.addAll(agentFactory.getFloatingAgentsWithNoAgentRequestRecords());
                
                /* invalid = checked out floating licenses whose id is not a licensed agent */
                            
                Set<UUID> licensedAgentIds = new HashSet<>();
                List<Agent> licensedAgents = agentFactory.getAllLicensedAgents();
                for (Agent agent : licensedAgents) {
                    licensedAgentIds.add(agent.getId());
                }
                
                invalidFloatingLicenseIds = LicenseServiceLookup.getLicenseUtil().getIdsForCheckedOutFloatingLicenses();
                // Removing the licensed agent ids leaves only ids that no licensed agent holds.
                invalidFloatingLicenseIds.removeAll(licensedAgentIds);
                
                // Example: with checked-out ids {A, B, C}, licensed agents {A} and C belonging to
                // a z/OS agent, the floating set becomes {B} and the z/OS set {C}.
                invalidFloatingZosLicenseIds = getInvalidZosIds(invalidFloatingLicenseIds);
                // ZOS Agents are removed from invalidFloatingLicenseIds so they won't be returned as a floating license
                invalidFloatingLicenseIds.removeAll(invalidFloatingZosLicenseIds);
            }
            finally {
                UserLookup.setUser(null);
            }
            // The commit follows the set building. If any step throws, the exception leaves this
            // method before any agent is unlicensed or any license is returned.
            txman.commit();
        }
        finally {
            txman.forceEnd();
        }
                
        // Runs after the gathering transaction has ended, because it opens one transaction per
        // agent.
        unlicenseFloatingAgentsWithoutAgentRequestRecord(invalidFloatingAgents);
        
        returnLicensesForSet(invalidFloatingLicenseIds, UCDLicenseType.FLOATING);
        returnLicensesForSet(invalidFloatingZosLicenseIds, UCDLicenseType.ZOS_FLOATING);
    }

    private void returnLicensesForSet(Set<UUID> ids, UCDLicenseType type) {
        for (UUID id : ids) {
            returnLicense(id, type);
        }
    }

    private void unlicenseFloatingAgentsWithoutAgentRequestRecord(Set<Agent> invalidFloatingAgents) {
        // unlicense each agent separately
        TxManager txman = UDTxManagerLookup.get();
        for (Agent agent : invalidFloatingAgents) {
            txman.forceBegin();
            try {
                UserLookup.setUser(UserLookup.getSystemUser());
                try {
                    // Reloaded by id in this transaction's session, because the set holds agents
                    // loaded in the earlier transaction that has since ended.
                    agent = (Agent) txman.getSession().get(Agent.class, agent.getId());
                    if (log.isDebugEnabled()) {
                        log.debug("Unlicensing agent: " + agent.getName());
                    }
                    LicenseServiceLookup.getLicenseUtil().unlicenseAgent(agent);
                    txman.commit();
                }
                finally {
                    UserLookup.setUser(null);
                }
            }
            catch (Exception e) {
                // A failure for one agent is logged and the loop moves on to the next; forceEnd
                // still runs.
                log.error("Unable to unlicense agent: " + agent.getName()
                        + " : " + e.getMessage(), e);
            }
            finally {
                txman.forceEnd();
            }
        }
    }

    private Set<UUID> getInvalidZosIds(Set<UUID> invalidIds) {
        Set<UUID> result = new HashSet<>();
        
        // Ids for which getAgentsForIds returns no agent are never added here, so they stay in the
        // floating set.
        List<UUID> ids = new ArrayList<>(invalidIds);
        List<Agent> agents = agentFactory.getAgentsForIds(ids);
        
        for (Agent agent : agents) {
            if (agent.isZOSAgent()) {
                result.add(agent.getId());
            }
        }
        
        return result;
    }

    private void returnLicense(UUID id, UCDLicenseType type) {
        if (log.isDebugEnabled()) {
            log.debug("Unlicensing agent with ID: " + id.toString());
        }

        try {
            LicenseServiceLookup.getLicenseUtil().returnLicense(id, type);
        }
        catch (UCDLicenseException e) {
            // Only UCDLicenseException is swallowed and logged at debug level, so one failed
            // return does not stop the rest of the set; other exceptions propagate.
            log.debug(String.format("Unable to check in license for id: %s", id.toString()), e);
        }
    }
}
