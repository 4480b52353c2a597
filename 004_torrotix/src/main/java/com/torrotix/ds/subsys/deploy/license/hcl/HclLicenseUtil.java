/*
 * Manages agent licenses against a remote license server reached through the flexnet wrapper,
 * while server-license calls only log or return the server license type stored in system
 * configuration. A daemon thread loops once a minute: it initializes the wrapper if needed, counts
 * agents holding the authorized type inside its own transaction, and syncs that count to the
 * wrapper when it is positive. Agent license changes are requested through buildLicenser, whose
 * runnable hands a Licenser to a fixed pool of 15 threads. The Licenser opens a transaction, runs
 * as the system user, reloads the agent under an upgrade lock, licenses or unlicenses it, commits,
 * and then restores the previous user.
 */
package com.torrotix.ds.subsys.deploy.license.hcl;

import com.torrotix.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.license.LicenseUtil;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseException;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseType;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.hibernate.LockOptions;

/**
 * LicenseUtil backed by a FlexNet license server. Server license operations are no-ops or
 * return the configured server license type.
 */
public class HclLicenseUtil implements LicenseUtil {
    private static final Logger log = Logger.getLogger(HclLicenseUtil.class);

    /**
     * Milliseconds passed to Thread.sleep, so 60000 puts one minute between the end of one sync
     * pass and the start of the next.
     */
    private static final int SLEEP_TIME = 60000;
    /**
     * Used as both core and maximum size, so the pool holds a fixed 15 threads and extra tasks
     * wait in the unbounded queue instead of adding threads.
     */
    private static final int MAX_POOL_SIZE = 15;
    private static final long KEEP_ALIVE = 15;

    /**
     * Shared by the sync thread, the pool threads and isConnected, which all read its initialized
     * state.
     */
    private final FlexNetWrapper flexnet;
    private final ExecutorService executor;
    /**
     * Has a single thread, which stays occupied by the sync loop until that loop is interrupted.
     */
    private final ExecutorService backgroundLicenseSyncService;

    public HclLicenseUtil() {
        // The wrapper is built from the server's unique id but not initialized here; the first
        // background pass calls initialize with the configured server URL.
        flexnet = FlexNetWrapper.withDefaults(getSystemConfiguration().getServerUniqueId());

        executor = new ThreadPoolExecutor(
                MAX_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new NamedThreadFactory("LicenseUtil", NamedThreadFactory.ThreadMode.DAEMON));

        // Threads from both factories are daemons, so neither pool keeps the JVM alive on its own.
        backgroundLicenseSyncService = Executors.newSingleThreadExecutor(
                new NamedThreadFactory("BackgroundLicenser", NamedThreadFactory.ThreadMode.DAEMON));

        backgroundLicenseSyncService.submit(new BackgroundLicenseSync());
    }

    /**
     * Takes the wrapper and both executors from the caller instead of building them, and
     * initializes the wrapper here rather than leaving that to the first sync pass.
     */
    HclLicenseUtil(FlexNetWrapper flexnet, ThreadPoolExecutor executor,
            ExecutorService backgroundSyncService) {
        this.flexnet = flexnet;
        this.executor = executor;
        flexnet.initialize(getSystemConfiguration().getRclServerUrl());
        this.backgroundLicenseSyncService = backgroundSyncService;

        backgroundLicenseSyncService.submit(new BackgroundLicenseSync());

        flexnet.initialize(getSystemConfiguration().getRclServerUrl());

        backgroundLicenseSyncService.submit(new BackgroundLicenseSync());
    }

    
    private class BackgroundLicenseSync implements Runnable {

        @Override
        public void run() {
            try {
                // Each exception from initializing, counting or syncing is caught and logged
                // inside the pass, so the loop keeps running; only an interrupt during the sleep
                // ends it.
                while (true) {
                    log.debug("start license sync operation");
                    initializeIfNecessary();

                    if (flexnet.isInitialized()) {
                        try {
                            final int desiredCount = countAgentsWithLicense();
                            // A count of zero skips the sync, so the wrapper is never asked to
                            // sync zero licenses.
                            if (desiredCount > 0)
                            {
                                flexnet.syncLicenses(desiredCount);
                            }
                        }
                        catch (Exception e) {
                            log.error(e.getMessage(), e);
                        }
                    }
                    else {
                        log.debug("Flexera not initialized");
                    }

                    log.debug("finished license sync operation");

                    Thread.sleep(SLEEP_TIME);
                }
            }
            catch (InterruptedException e) {
                if (log.isDebugEnabled()) {
                    log.debug("Terminating thread on shutdown request");
                }
            }
        }

        private int countAgentsWithLicense() {
            // The sync thread has no caller transaction, so it forces its own, and forceEnd in the
            // finally releases it even when the count query throws.
            TxManager txman = UDTxManagerLookup.get();
            txman.forceBegin();

            try {
                return getAgentFactory().countAgentsWithLicense(getAuthorizedLicenseType());
            }
            finally {
                txman.forceEnd();
            }
        }

        private void initializeIfNecessary() {
            // Retried on every pass while not initialized, so a server that was unreachable at
            // startup is picked up within about a minute of becoming reachable.
            if (! flexnet.isInitialized()) {
                try {
                    flexnet.initialize(getSystemConfiguration().getRclServerUrl());
                }
                catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
    }

    @Override
    public boolean isConnected() {
        return flexnet.isInitialized();
    }

    @Override
    public void reconnect() {
        // Does not touch the wrapper; it only resets the configured server license types, which
        // getServerLicense then reads.
        getSystemConfiguration().setServerLicenseType(UCDLicenseType.HCL_AUTHORIZED_SERVER);
        getSystemConfiguration().setServerLicenseBackupType(UCDLicenseType.NONE);
    }

    @Override
    public void unlicenseAgent(Agent agent) {
        // Only the authorized type is cleared and other types are left as they are; the change is
        // persisted only if the caller commits, as Licenser does.
        if (agent.getLicenseType() == UCDLicenseType.HCL_AUTHORIZED) {
            agent.setLicenseType(UCDLicenseType.NONE);
        }
    }

    @Override
    public UCDLicenseType getAuthorizedLicenseType() {
        return UCDLicenseType.HCL_AUTHORIZED;
    }

    @Override
    public Runnable buildLicenser(Agent agent, UCDLicenseType desiredType, UUID sessionId) {
        // The returned runnable does no licensing itself; running it queues the real work on the
        // pool and returns at once.
        return new LicenserRunner(agent, desiredType, sessionId);
    }

    /**
     * Licenses the agent with the given type if the license server has enough agent licenses.
     * @param agent
     * @param desiredType
     * @throws UCDLicenseException 
     */
    @Override
    public void licenseAgent(Agent agent, UCDLicenseType desiredType) throws UCDLicenseException {
        // Adding one counts the agent about to be licensed. With a maximum of 10, nine licensed
        // agents give 10 and pass, while ten give 11 and throw before the agent's type is changed.
        int count = getAgentFactory().countAgentsWithLicense(getAuthorizedLicenseType()) + 1;
        int maxCount = flexnet.getMaxLicenseCount();
        if(count > maxCount) {
            throw new UCDLicenseException("Insufficient agent licenses the license server has "+maxCount+" while we are currently asking for "+count);
        }
        agent.setLicenseType(desiredType);
        log.debug("Agent "+agent.getName()+" has been licensed with " + desiredType);
    }

    
    private class Licenser implements Runnable {
        final UCDLicenseType desiredType;

        Agent agent;

        public Licenser(UCDLicenseType desiredType, Agent agent) {
            this.desiredType = desiredType;
            this.agent = agent;
        }

        @Override
        public void run() {
            TxManager txman = UDTxManagerLookup.get();
            txman.forceBegin();

            try {
                // The current user is saved and replaced by the system user for the update, and
                // the inner finally restores it even if licensing throws.
                SecurityUser currentUser = UserLookup.getUser();
                UserLookup.setUser(UserLookup.getSystemUser());

                try {
                    // Reloads the agent in this transaction with an upgrade lock, so concurrent
                    // licensers for the same agent run one after the other and work on current
                    // state instead of the instance passed in.
                    agent = (Agent) txman.getSession().get(Agent.class, agent.getId(),
                            LockOptions.UPGRADE);

                    if (desiredType == UCDLicenseType.HCL_AUTHORIZED) {
                        licenseAgent(agent, desiredType);
                    }
                    else if (desiredType == UCDLicenseType.NONE &&
                            agent.getLicenseType() == UCDLicenseType.HCL_AUTHORIZED)
                    {
                        unlicenseAgent(agent);
                    }
                    else {
                        // Any other pair, such as NONE for an agent that is not authorized, lands
                        // here; the outer catch logs it and the commit is skipped.
                        throw new RuntimeException("Unexptedcted License type: " +
                                desiredType.toString() + ", " + agent.getLicenseType().toString());
                    }

                    txman.commit();
                }
                finally {
                    UserLookup.setUser(currentUser);
                }
            }
            catch (Throwable t) {
                log.error("Error while updating agent license type", t);
            }
            finally {
                txman.forceEnd();
            }
        }
    }

    private class LicenserRunner implements Runnable {
        final UCDLicenseType desiredType;

        Agent agent;

        LicenserRunner(Agent agent, UCDLicenseType desiredType, UUID sessionId) {
            // Checked when the licenser is built, so a missing argument fails in the caller's
            // thread instead of later inside the pool.
            if (agent == null) {
                throw new NullPointerException("Must supply an agent");
            }

            if (desiredType == null) {
                throw new NullPointerException("Must supply a desired license type");
            }

            this.agent = agent;
            this.desiredType = desiredType;
        }

        @Override
        public void run() {
            // The returned future is discarded; the outcome is visible only through the Licenser's
            // own logging.
            executor.submit(new Licenser(desiredType, agent));
        }
    }
    
    // No-ops

    @Override
    public void refreshAgentLicenses() {
        log.debug("Unnecessary call to refreshAgentLicenses");
    }

    @Override
    public void unlicenseServer(String serverId, UCDLicenseType oldLicense) {
        log.debug("Unnecessary call to unlicenseServer");
    }

    @Override
    public void refreshServerLicense() {
        log.debug("Unnecessary call to refreshServerLicense");
    }

    @Override
    public void returnLicense(UUID agentId, UCDLicenseType type) throws UCDLicenseException {
        log.debug("Unnecessary call to returnLicense");
    }

    @Override
    public Set<UUID> getIdsForCheckedOutFloatingLicenses() {
        // No floating licenses are tracked by this implementation, so the set is always empty.
        return Collections.emptySet();
    }

    // Pass-throughs to the configured server license type

    @Override
    public UCDLicenseType getServerPrimaryLicense(String serverId) {
        // These four overloads ignore their arguments, and licenseServer changes nothing; each
        // simply reports the stored type.
        return getServerLicense();
    }

    @Override
    public UCDLicenseType findServerLicenseType(String agentId) {
        return getServerLicense();
    }

    @Override
    public UCDLicenseType findServerLicenseType(String agentId, UCDLicenseType primaryLicense) {
        return getServerLicense();
    }

    @Override
    public UCDLicenseType licenseServer(String serverId, UCDLicenseType licenseType) {
        return getServerLicense();
    }

    // Convenience

    private UCDLicenseType getServerLicense() {
        // Read from configuration on each call rather than cached, so a change made by reconnect
        // is seen at once.
        return getSystemConfiguration().getServerLicenseType();
    }

    private SystemConfiguration getSystemConfiguration() {
        return SystemConfiguration.getInstance();
    }

    private AgentFactory getAgentFactory() {
        return FactoryLookup.getAgentFactory();
    }

}
