/*
 * Runs one background daemon thread that, every THREAD_SLEEP milliseconds, returns licenses that
 * no longer belong to a licensed agent. Each pass first tries to advance a shared HATimer row
 * through isTimerFired. Floating-license cleanup runs only when that call returns false, while
 * authorized-license cleanup runs on every pass. Both cleanups open their own transactions, act as
 * the admin user, clear the user afterwards, and leave the check-in work to LicenseUtil. start and
 * stop are synchronized and must be called in that order, once each.
 */
package com.torrotix.ds.rcl;

import com.ibm.rcl.ibmratl.LicenseException;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentRequestRecordFactory;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseType;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.Query;

/**
 * Cleans the client/server attached to floating/authorized licenses once they exit certain states
 *
 */
public class LicenseCleaner {

    private static final Logger log = Logger.getLogger(LicenseCleaner.class);
    /**
     * Used both as the sleep between passes and as the minimum gap the timer row needs before it
     * is advanced, in milliseconds; read once from the system property, with a default of 300000.
     */
    private static final long THREAD_SLEEP = Long.getLong("com.torrotix.ds.rcl.LicenseCleaner.sleep",
                                                            300000);
    private static final UUID TIMER_ID = UUID.fromString("6fee918b-7254-4bea-8757-72573674ff62");

    private static LicenseCleaner instance = new LicenseCleaner();

    public static LicenseCleaner getInstance() {
        return instance;
    }

    private Thread thread;
    private volatile boolean running;

    LicenseCleaner() {
        super();
    }

    /**
     * Returns true only when the update changed a row and the queued work saw that count.
     * One-element arrays let the anonymous Runnable write results through final references.
     * Example with the default period: if fired is 1,000,000 and now is 1,200,000, then 1,200,000
     * > 1,300,000 fails, no row changes and the result is false. At 1,400,000 the row is set to
     * 1,400,000 and the count is 1.
     */
    private boolean isTimerFired() {
        TxManager txman = UDTxManagerLookup.get();
        final boolean[] fired = new boolean[1];
        txman.forceBegin();
        try {
            final int[] updates = new int[1];
            txman.queuePostCommitWork(new Runnable() {
                @Override
                public void run() {
                    if (updates[0] != 0) {
                        fired[0] = true;
                    }
                }
            });
            // The compare and the write are one update, so a new fired time is stored only once
            // the period has passed.
            Query q = txman.getSession().createQuery("update "
                    + "  HATimer t "
                    + "set "
                    + "  t.fired = :now "
                    + "where "
                    + "  t.id = :id and "
                    + "  :now > t.fired + :period");
            q.setParameter("id", TIMER_ID);
            q.setLong("now", System.currentTimeMillis());
            q.setLong("period", THREAD_SLEEP);
            updates[0] = q.executeUpdate();
            txman.commit();
        }
        finally {
            txman.forceEnd();
        }
        return fired[0];
    }

    public synchronized void start() {
        log.debug("Starting LicenseCleaner");
        // stop never clears thread, so once started, every later start throws, even after stop.
        if (thread == null) {
            running = true;
            thread = new Thread() {
                @Override
                public void run() {
                    try {
                        while (running) {
                            if (!isTimerFired()) {
                                log.debug("Cleaning up floating licenses...");
                                try {
                                    cleanupFloatingLicenses();
                                }
                                catch (Throwable t) {
                                    log.error("Failed to cleanup floating licences: " + t.getMessage(), t);
                                }
                            }
                            log.debug("Cleaning up authorized licenses...");
                            try {
                                cleanupAuthorizedLicenses();
                            } catch (Throwable t) {
                                log.error("Failed to cleanup authorized licences: " + t.getMessage(), t);
                            }

                            // stop interrupts this sleep, and the InterruptedException leaves the
                            // loop and ends the thread.
                            Thread.sleep(THREAD_SLEEP);
                        }
                    }
                    catch (InterruptedException ignored) {
                    }
                }
            };
            thread.setName("LicenseCleaner");
            thread.setDaemon(true);
            thread.start();
        }
        else {
            throw new IllegalStateException("LicenseCleaner already started");
        }
    }

    public synchronized void stop() {
        if (thread == null) {
            throw new IllegalStateException("LicenseCleaner not started");
        }
        running = false;
        // If the thread is in the middle of a pass, the pending interrupt makes its next sleep
        // throw at once.
        thread.interrupt();
        try {
            // Waits for the current pass to end unless the calling thread is itself interrupted.
            thread.join();
        }
        catch (InterruptedException ignored) {
        }
        log.debug("LicenseCleaner stopped.");
    }


    /**
     * Works in two phases. One transaction deletes invalid agent request records and collects
     * floating agents that have none left. After it commits, each agent gets its own transaction,
     * so one agent's failure rolls back only that agent and the loop continues.
     */
    public void cleanupFloatingLicenses() {
        TxManager txman = UDTxManagerLookup.get();

        Set<Agent> agents = new HashSet<Agent>();

        txman.forceBegin();
        try {
            UserLookup.setUser(UserLookup.getAdminUser());

            AgentRequestRecordFactory.getInstance().deleteInvalidAgentRequestRecords();

            agents.addAll(AgentFactory.getInstance().getFloatingAgentsWithNoAgentRequestRecords());

            txman.commit();
        }
        finally {
            UserLookup.setUser(null);
            txman.forceEnd();
        }

        for (Agent agent : agents) {
            txman.forceBegin();
            try {
                UserLookup.setUser(UserLookup.getAdminUser());
	
                // The agent from the first phase came from an earlier session, so it is loaded
                // again by id here before it is changed.
                agent = (Agent) txman.getSession().get(Agent.class, agent.getId());
    
                if (log.isDebugEnabled()) {
                    log.debug("Unlicensing agent: " + agent.getName());
                }
                LicenseUtil.getInstance().unlicenseAgent(agent);
    
                txman.commit();
            }
            catch (Exception e) {
                log.error("Unable to unlicense agent: " + agent.getName() + " : " + e.getMessage(), e);
            }
            finally {
                UserLookup.setUser(null);
                txman.forceEnd();
            }
        }
    }

    /**
     * Finds ids in LicenseUtil's checked-out set that no licensed agent owns and checks each one
     * in. The set is a copy, so removeAll leaves the shared set untouched. The read transaction is
     * never committed.
     */
    private void cleanupAuthorizedLicenses() {
        final Set<UUID> invalidLicenseIds;
        TxManager txman = UDTxManagerLookup.get();

        txman.forceBegin();
        try {
            UserLookup.setUser(UserLookup.getAdminUser());

            final Set<UUID> licensedAgentIds = new HashSet<UUID>();

            final List<Agent> licensedAgents = AgentFactory.getInstance().getAllLicensedAgents();
            for (Agent agent : licensedAgents) {
                licensedAgentIds.add(agent.getId());
            }

            invalidLicenseIds = LicenseUtil.getInstance().getIdsForCheckedOutLicenses();
            invalidLicenseIds.removeAll(licensedAgentIds);
        }
        finally {
            UserLookup.setUser(null);
            txman.forceEnd();
        }

        // Each id is returned as AUTHORIZED first and then as ZOS_AUTHORIZED. If both fail, the id
        // stays in the shared set and is tried again next pass.
        for (UUID id : invalidLicenseIds) {
            try {
                LicenseUtil.getInstance().returnLicense(id, UCDLicenseType.AUTHORIZED);
            } catch (LicenseException e) {
                log.debug(String.format("Unable to check in license for id: %s", id.toString()), e);
                try {
                    LicenseUtil.getInstance().returnLicense(id, UCDLicenseType.ZOS_AUTHORIZED);
                } catch (LicenseException e1) {
                    log.error(String.format("Unable to check in license for id: %s", id.toString()), e1);
                }
            }
        }
    }
}
