/*
 * Manages license checkout and check-in against a remote license server for the deployment server
 * itself and for its agents. A server refresh picks a primary and a backup server license type,
 * checks them out and stores both in SystemConfiguration. Agent changes are queued as post-commit
 * work as LicenserRunner tasks. Authorized and z/OS authorized types go to their
 * AuthorizedAgentLicenseService queues, and all other types go to a fixed thread pool. There,
 * Licenser reloads the agent under a row lock as the system user and calls licenseAgent or
 * unlicenseAgent. A synchronized set of agent IDs tracks which floating licenses are currently
 * checked out.
 */
package com.torrotix.ds.rcl;

import com.ibm.rcl.ibmratl.License;
import com.ibm.rcl.ibmratl.LicenseException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.rcl.authorized.AuthorizedAgentLicenseService;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.license.LicenseFactory;
import com.torrotix.ds.subsys.deploy.license.LicenseUtil;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseException;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseType;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;
import com.torrotix.shell.Os;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.LockOptions;

/**
 *  Implementation of LicenseUtil to delegate the basic work to an instance of
 *  UCDRclWrapper. License companion methods that do not deal with checking out
 *  or checking in licenses are handled directly.
 */
public class RCLLicenseUtil implements LicenseUtil {

    /**
     * Placeholder server URL; getServerPrimaryLicense treats a configured URL equal to it as
     * having no license and returns NONE without contacting the server.
     */
    private static final String EXAMPLE_RCL_URL = "27000@licenses.example.com";
    private static final Logger log = Logger.getLogger(RCLLicenseUtil.class);
    /**
     * Line separator used when building multi-line text for license log entries.
     */
    private static final String NL = "\r\n";

    /**
     * Used as both core and maximum pool size; with the unbounded queue below, the pool never
     * grows past 15 threads and extra tasks wait in the queue.
     */
    private static final int MAX_POOL_SIZE = 15;
    /**
     * Keep-alive for idle threads above the core size; since core equals maximum, it does not
     * shrink the pool unless core thread timeout is enabled elsewhere.
     */
    private static final long KEEP_ALIVE = 15;           // timeout (seconds)

    /** 
     * IDs of agents for which a floating license has been checked out.
     * Entries are removed when the agent is unlicensed or its license
     * is returned.
     */
    private final Set<UUID> checkedOutFloatingLicenses;
    /**
     * Null together with exec, the floating-license set and both authorized services when the
     * architecture is unsupported; every RCL call site except returnLicense checks rcl for null
     * first.
     */
    private final UCDRclWrapper rcl;
    /**
     * Handles queued license and unlicense operations for agents whose type is AUTHORIZED.
     */
    private final AuthorizedAgentLicenseService authorizedAgentLicenseService;
    /**
     * Same role as the field above, for the ZOS_AUTHORIZED type.
     */
    private final AuthorizedAgentLicenseService zosAuthorizedAgentLicenseService;
    /**
     * Runs Licenser tasks for every license type not routed to an authorized service.
     */
    private final ExecutorService exec;

    private final DeployRuntimeFactory deployRuntimeFactory;
    private final AgentFactory agentFactory;

    /**
     * Creates an RCLLicenseUtil and, on supported architectures, wraps the
     * initialization of UCDRclWrapper.
     *
     */
    public RCLLicenseUtil() {
        deployRuntimeFactory = FactoryLookup.getDeployRuntimeFactory();
        agentFactory = FactoryLookup.getAgentFactory();
        // On the architectures listed in isRCLSupportedArch, no wrapper, pool or services are
        // created, so the object acts as a licensing-disabled stub.
        if (isRCLSupportedArch()) {
            rcl = new UCDRclWrapper();
            rcl.init();
			exec = new ThreadPoolExecutor(MAX_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                    new NamedThreadFactory("LicenseUtil", NamedThreadFactory.ThreadMode.DAEMON));
            // Wrapped as synchronized because licenseAgent, unlicenseAgent and returnLicense
            // modify it from pool threads while other callers read it.
            checkedOutFloatingLicenses = Collections.synchronizedSet(new HashSet<UUID>());
            authorizedAgentLicenseService = AuthorizedAgentLicenseService.initService(UCDLicenseType.AUTHORIZED);
            zosAuthorizedAgentLicenseService = AuthorizedAgentLicenseService.initService(UCDLicenseType.ZOS_AUTHORIZED);
        }
        else {
            rcl = null;
            exec = null;
            checkedOutFloatingLicenses = null;
            authorizedAgentLicenseService = null;
            zosAuthorizedAgentLicenseService = null;
        }
    }

    /**
     * Takes prepared collaborators instead of building them and skips the architecture check; the
     * floating-license set is always created here, so it is never null on this path.
     */
    RCLLicenseUtil(UCDRclWrapper rcl,
            ThreadPoolExecutor exec,
            AuthorizedAgentLicenseService authorizedAgentLicenseService,
            AuthorizedAgentLicenseService zosAuthorizedAgentLicenseService) {
        this.rcl = rcl;
        this.exec = exec;
        this.authorizedAgentLicenseService = authorizedAgentLicenseService;
        this.zosAuthorizedAgentLicenseService = zosAuthorizedAgentLicenseService;
        this.deployRuntimeFactory = FactoryLookup.getDeployRuntimeFactory();
        this.agentFactory = FactoryLookup.getAgentFactory();
        this.checkedOutFloatingLicenses = Collections.synchronizedSet(new HashSet<UUID>());
    }

    @Override
    public boolean isConnected() {
        // Reports disconnected when licensing is disabled for this architecture, rather than
        // failing.
        return rcl != null && rcl.isConnected();
    }
    
    @Override
    public void reconnect() {

        // A failed reconnect is only logged; the refresh below still runs and may then find no
        // license.
        try {
            if (rcl != null) {
                rcl.connect(SystemConfiguration.getInstance().getRclServerUrl());
            }
        }
        catch (LicenseException e) {
            log.warn("Failed to reconnect to RLKS: " + e.getMessage(), e);
        }
        
        // Check the License type
        UCDLicenseType orgLicenseType = SystemConfiguration.getInstance().getServerLicenseType();
        
        // Checks out the server license again and may change the stored server license type, which
        // the comparison below depends on.
        refreshServerLicense();
        
        // Get the License type after checking it
        UCDLicenseType newLicenseType = SystemConfiguration.getInstance().getServerLicenseType();
        
        // If the server type is unchanged, each licensed agent is re-licensed with its current
        // type; if it changed (for example from SERVER_PVU to NONE after a failed checkout), every
        // licensed agent is queued to be unlicensed instead.
        if (orgLicenseType == newLicenseType) {
            refreshAgentLicenses();
        }
        else {
            List<Agent> agentsToRefresh = agentFactory.getAllLicensedAgents();
            for (Agent agent : agentsToRefresh) {
                UDTxManagerLookup.get().queuePostCommitWork(buildLicenser(agent, UCDLicenseType.NONE, null));
            }
        }

    }

    @Override
    public void refreshServerLicense() {
        final String url = SystemConfiguration.getInstance().getRclServerUrl();

        // This method checks out a server license
        UCDLicenseType primaryLicenseType = getServerPrimaryLicense(url);
        // Passing the primary type makes the search skip it, so the second call yields a backup
        // type. Example: with patterns, authorized and floating features available, the primary is
        // SERVER_PATTERNS and the backup becomes SERVER_AUTHORIZED.
        UCDLicenseType secondaryLicenseType = findServerLicenseType(url, primaryLicenseType);

        // DISABLED and NONE are stored as found without any checkout attempt; the backup type is
        // also stored unchanged in this case.
        if ((primaryLicenseType == UCDLicenseType.DISABLED)
                || (primaryLicenseType == UCDLicenseType.NONE)) {
            // Do nothing
        }
        else {
            // licenseServer returns NONE when checkout fails, so the stored types reflect what was
            // actually obtained rather than what was found.
            primaryLicenseType = licenseServer(SystemConfiguration.getInstance()
                    .getServerUniqueId(), primaryLicenseType);
            if (secondaryLicenseType != UCDLicenseType.NONE) {
                secondaryLicenseType = licenseServer(SystemConfiguration
                        .getInstance().getServerUniqueId(), secondaryLicenseType);
            }
        }
        
        SystemConfiguration.getInstance().setServerLicenseType(primaryLicenseType);
        SystemConfiguration.getInstance().setServerLicenseBackupType(secondaryLicenseType);
    }

    @Override
    public void refreshAgentLicenses() {
        // The guard avoids building the message string when trace logging is off.
        if (log.isTraceEnabled()) {
            log.trace("Refreshing agent licenses...");
        }
        TxManager txman = UDTxManagerLookup.get();
        List<Agent> agentsToRefresh = agentFactory.getAllLicensedAgents();
        for (Agent agent : agentsToRefresh) {
            Runnable runnable = buildLicenser(agent, agent.getLicenseType(), null);
            // Each change is queued as post-commit work on the transaction manager instead of
            // being run here; the runnable only validates its arguments until it is run.
            txman.queuePostCommitWork(runnable);
        }
    }

    @Override
    public UCDLicenseType getServerPrimaryLicense(final String url) {
        // The architecture is checked before the URL, so an unsupported architecture reports
        // DISABLED even when no URL is configured.
        if (!isRCLSupportedArch()) {
            log.info("Disabling RCL licensing");
            return UCDLicenseType.DISABLED;
        }
        // A null or empty URL means no license server is configured, giving NONE.
        if (StringUtils.isEmpty(url)) return UCDLicenseType.NONE;

        // The literal "#DEVMODE#" URL turns licensing off entirely; findServerLicenseType gives
        // the same result for it.
        if ("#DEVMODE#".equals(url)) {
            return UCDLicenseType.DISABLED;
        }
        else if (EXAMPLE_RCL_URL.equals(url)) {
            //  user doesn't have a license
            return UCDLicenseType.NONE;
        }
        return findServerLicenseType(url);
    }

    @Override
    public UCDLicenseType findServerLicenseType(final String url) {
        // A null primary means no type is excluded, so this single-argument form finds the primary
        // type and is the only case that can yield SERVER_PVU or log the error below.
        return findServerLicenseType(url, null);
    }

    @Override
    public UCDLicenseType findServerLicenseType(final String url, final UCDLicenseType primary) {
        UCDLicenseType result = UCDLicenseType.NONE;
        // Also returns DISABLED when no wrapper exists, which keeps later rcl calls from running
        // on a null reference.
        if ("#DEVMODE#".equals(url) || rcl == null) {
            return UCDLicenseType.DISABLED;
        }

        try {
            if (log.isTraceEnabled()) {
                // Feature names are fetched only for the trace log and do not affect the result.
                List<String> features = rcl.getAvailableFeatures();
                StringBuilder builder = new StringBuilder(
                    "Found the following Features: ");
                for (String feature : features) {
                    builder.append(feature).append('\n');
                }
                log.trace(builder.toString());
            }

            // Types are tried in a fixed priority order: patterns, authorized, PVU, then floating,
            // and the first available one wins. Each check except PVU skips the type given as
            // primary; PVU is only taken when no primary is given.
            if (rcl.hasLicense(UCDLicenseType.SERVER_PATTERNS) && primary != UCDLicenseType.SERVER_PATTERNS) {
                result = UCDLicenseType.SERVER_PATTERNS;
            }
            else if (rcl.hasLicense(UCDLicenseType.SERVER_AUTHORIZED) && primary != UCDLicenseType.AUTHORIZED) {
                result = UCDLicenseType.SERVER_AUTHORIZED;
            }
            else if (rcl.hasLicense(UCDLicenseType.SERVER_PVU) && primary == null) {
                result = UCDLicenseType.SERVER_PVU;
            }
            else if (rcl.hasLicense(UCDLicenseType.FLOATING) && primary != UCDLicenseType.FLOATING) {
                // An available agent FLOATING feature is reported as the SERVER_FLOATING server
                // type.
                result = UCDLicenseType.SERVER_FLOATING;
            }
            else if (primary == null) {
                log.error("Unable to determine server license type");
            }

            if (log.isDebugEnabled()) {
                log.debug("Found server license type: " + result);
            }
        }
        catch (UnsupportedOperationException e) {
            log.warn("Expected RCL connection but no connection was made");
        }
        log.info("Found server license type: " + result);
        return result;
    }

    @Override
    public UCDLicenseType licenseServer(final String serverId, UCDLicenseType newLicense) {
        // Only these three server types are checked out; any other type, including
        // SERVER_FLOATING, DISABLED and NONE, is returned unchanged without contacting the server.
        if ((rcl != null) &&
                ((newLicense == UCDLicenseType.SERVER_AUTHORIZED)
                        || (newLicense == UCDLicenseType.SERVER_PVU)
                        || (newLicense == UCDLicenseType.SERVER_PATTERNS)
                )) {
            try {
                License licenseForServer = rcl.getLicenseForServer(serverId, newLicense);
                rcl.checkout(licenseForServer);
            }
            catch (LicenseException e) {
                // A separate transaction is opened here to record the failure as a license log
                // entry, and end() runs even if the write or commit throws.
                try {
                    TxManager txman = UDTxManagerLookup.get();
                    txman.begin();
                    try {
                        getLicenseFactory().createLicenseLogEntry(
                            "Unable to license server: " + serverId + " "
                                    + e.getMessage());
                        txman.commit();
                    }
                    finally {
                        txman.end();
                    }
                }
                finally {
                    log.error(e);
                    newLicense = UCDLicenseType.NONE;
                }
            }
        }
        return newLicense;
    }

    @Override
    public void unlicenseServer(final String serverId, final UCDLicenseType oldLicense) {
        // Mirrors the type filter in licenseServer so only the types that were checked out are
        // checked back in.
        if ((rcl != null) &&
                ((oldLicense == UCDLicenseType.SERVER_PVU)
                        || (oldLicense == UCDLicenseType.SERVER_AUTHORIZED)
                        || (oldLicense == UCDLicenseType.SERVER_PATTERNS)
                )) {
            try {
                License licenseForServer = rcl.getLicenseForServer(serverId, oldLicense);
                rcl.checkin(licenseForServer);
            }
            catch (LicenseException e) {
                // A check-in failure is only logged and nothing is thrown, so callers cannot tell
                // whether the license was returned.
                log.error("Failed to unlicense server", e);
            }
        }
    }

    /**
     * Unlicense an Agent
     * 
     * @param agent the Agent to change the license of
     */
    @Override
    public void unlicenseAgent(final Agent agent) {
        UCDLicenseType licenseType = agent.getLicenseType();

        // Authorized types are handled only through the authorized license services;
        // asyncLicenseAgent routes them there before this method is reached.
        if (licenseType == UCDLicenseType.AUTHORIZED
            || licenseType == UCDLicenseType.ZOS_AUTHORIZED) {
            throw new UnsupportedOperationException(
                String.format("Authorized agents must be unlicensed via an AuthorizedAgentLicenseService (agent: %s)",
                    agent.getId()));
        }

        // Agents with NONE or PROVISIONED, or any agent while licensing is disabled, are left
        // exactly as they are.
        if ((rcl != null)
                && !(licenseType == UCDLicenseType.NONE
                    || licenseType == UCDLicenseType.PROVISIONED
                )) {
            // z/OS RD&T agents never check out a license in licenseAgent, so they are only marked
            // NONE here without a check-in.
            if (agent.isZOS_RDTAgent()) {
                agent.setLicenseType(UCDLicenseType.NONE);
                return;
            }
            
            try {
                License license = rcl.getLicenseForAgent(agent, licenseType);
                rcl.checkin(license);
            }
            catch (Throwable e) {
                log.error("Unable to check-in license for agent: " + agent.getName()
                    + " (" + agent.getId() + ")", e);
            }
            // The agent's type has not been changed yet, so this still sees the type that was
            // checked in.
            if (agent.getLicenseType() == UCDLicenseType.FLOATING
                || agent.getLicenseType() == UCDLicenseType.ZOS_FLOATING) {
                checkedOutFloatingLicenses.remove(agent.getId());
            }
            agent.setLicenseType(UCDLicenseType.NONE);
        }
    }

    /**
     * Attempt to checkout a license for an Agent
     * 
     * @param agent
     * @param desiredType
     */
    @Override
    public void licenseAgent(final Agent agent, UCDLicenseType desiredType)
            throws UCDLicenseException {
        // Authorized types must go through the queued authorized services, so a direct synchronous
        // request is rejected.
        if (desiredType == UCDLicenseType.AUTHORIZED
            || desiredType == UCDLicenseType.ZOS_AUTHORIZED) {
            throw new UnsupportedOperationException(
                String.format("Unsupported synchronous agent licensing. (%s)", desiredType.getFeatureString()));
        }

        if (log.isTraceEnabled()) {
            log.trace("Agent " + agent.getName() + " will attempt to be licensed with " + desiredType);
        }

        // With licensing disabled or NONE requested, no checkout happens and the agent only
        // receives the desired type below.
        if ((rcl != null) && (desiredType != UCDLicenseType.NONE)) {
            if (agent.isZOS_RDTAgent()) {
                if (log.isTraceEnabled()) {
                    log.trace("Skipping license check-out for zOS RD&T");
                }
            } 
            else {
                try {
                    License license = rcl.getLicenseForAgent(agent, desiredType);
                    rcl.checkout(license);
                }
                catch (LicenseException e) {
                    // On checkout failure the exception ends the method before the agent's type is
                    // changed, and Licenser.run reacts to the wrapped LicenseException cause.
                    throw new UCDLicenseException("Failed to checkout license", e);
                }
    
                if (UCDLicenseType.FLOATING.equals(desiredType)
                    || UCDLicenseType.ZOS_FLOATING.equals(desiredType)) {
                    // Only floating types are tracked, so unlicenseAgent and returnLicense can
                    // remove the ID when the license goes back.
                    checkedOutFloatingLicenses.add(agent.getId());
                }
                if (log.isTraceEnabled()) {
                    log.trace("Checked-out license: " + desiredType + " with key: " + agent.getId()
                            );
                }
            }
        }

        // Reached for z/OS RD&T agents and when licensing is disabled too, so the stored type can
        // be set without any license having been checked out.
        agent.setLicenseType(desiredType);

        if (log.isTraceEnabled()) {
            log.trace("Agent " + agent.getName() + " has been licensed with " + desiredType);
        }
    }

    @Override
    public Set<UUID> getIdsForCheckedOutFloatingLicenses() {
        if (checkedOutFloatingLicenses != null) {
            // Copying iterates over the set, and a Collections.synchronizedSet must be locked by
            // hand while iterating; the caller gets a snapshot it can use without locking.
            synchronized(checkedOutFloatingLicenses) {
                return new HashSet<UUID>(checkedOutFloatingLicenses);
            }
        }
        // When licensing is disabled the set was never created, so an empty set is returned
        // instead of null.
        return new HashSet<UUID>();
    }

    /**
     * Attaches a failure message to the most specific process request that matches requestId,
     * trying component, then application, then generic requests; with no ID it writes a plain
     * entry.
     */
    private void logError(String message, UUID requestId) {
        if (requestId == null) {
            getLicenseFactory().createLicenseLogEntry(message);
        }
        else {
            try {
                ComponentProcessRequest compReq =
                        deployRuntimeFactory.getComponentProcessRequest(
                            requestId);
                if (compReq != null) {
                    getLicenseFactory().createLicenseLogEntry(message, compReq);
                    return;
                }
            }
            catch (Exception e) {
                if (log.isTraceEnabled()) {
                    log.trace("Could not find component process request", e);
                }
            }
            try {
                ApplicationProcessRequest appReq =
                        deployRuntimeFactory.getApplicationProcessRequest(requestId);
                if (appReq != null) {
                    getLicenseFactory().createLicenseLogEntry(message, appReq);
                    return;
                }
            }
            catch (Exception e) {
                if (log.isTraceEnabled()) {
                    log.trace("Could not find application process request", e);
                }
            }
            try {
                ProcessRequest procReq =
                        FactoryLookup.getProcessRequestFactory()
                        .getProcessRequest(requestId);
                if (procReq != null) {
                    getLicenseFactory().createLicenseLogEntry(message, procReq);
                    return;
                }
            }
            catch (IllegalArgumentException e) {
                if (log.isTraceEnabled()) {
                    log.trace("Could not find generic process request", e);
                }
            }
            // Fallback when no request matches: the ID is appended to the message after a CRLF so
            // the entry still names it.
            log.error("Unable to find any process request with ID: "
                    + requestId);
            getLicenseFactory().createLicenseLogEntry(
                message + NL + "Process Request: " + requestId);
        }
    }

    @Override
    public LicenserRunner buildLicenser(
            final Agent agent,
            final UCDLicenseType desiredType,
            final UUID requestId) {
        // Returns a runnable that does nothing until run, so callers can queue it for later, as
        // reconnect and refreshAgentLicenses do.
        return new LicenserRunner(agent, desiredType, requestId);
    }
    
    @Override
    public void returnLicense(final UUID id, final UCDLicenseType type) throws UCDLicenseException {
        // Checks in by agent ID string instead of an Agent, and does not change any agent's stored
        // license type.
        try {
            License license = rcl.getLicenseForAgent(id.toString(), type);
            rcl.checkin(license);
        }
        catch (LicenseException e) {
            // Throwing here skips the removal below, so a failed return leaves the ID in the
            // floating-license set.
            throw new UCDLicenseException("Failed to return agent license", e);
        }

        if (UCDLicenseType.FLOATING.equals(type)
                || UCDLicenseType.ZOS_FLOATING.equals(type)) {
            checkedOutFloatingLicenses.remove(id);
        }
    }
    
    /**
     *  Dispatches a license change for an agent asynchronously.
     */
    private class LicenserRunner implements Runnable {
        /**
         * First stage of an agent license change: validates its arguments when built and, when
         * run, routes the change to an authorized service or to the thread pool.
         */
        final Agent agent;
        final UCDLicenseType desiredType;
        final UUID requestId;
        
        LicenserRunner(Agent agent, UCDLicenseType desiredType, UUID requestId) {
            // Null arguments are rejected when the task is built, so the error reaches the caller
            // instead of surfacing later when the queued task runs.
            if (agent == null) {
                throw new NullPointerException("Must supply an agent");
            }
            if (desiredType == null) {
                throw new NullPointerException("Must supply a desired license type");
            }
            this.agent = agent;
            this.desiredType = desiredType;
            this.requestId = requestId;
        }

        @Override
        public void run() {
            RCLLicenseUtil.this.asyncLicenseAgent(agent, desiredType, requestId);
        }
    }

    private void asyncLicenseAgent(final Agent agent, final UCDLicenseType desiredType, final UUID requestId) {
        // Routing order matters: unlicensing an authorized agent is detected from the agent's
        // current type, so a NONE request for an AUTHORIZED agent goes to the authorized service.
        // Every other combination, including floating unlicensing, runs on the pool.
        if (desiredType == UCDLicenseType.AUTHORIZED) {
            authorizedAgentLicenseService.queueLicenseAgentOperation(agent.getId());
        }
        else if (desiredType == UCDLicenseType.ZOS_AUTHORIZED) {
            zosAuthorizedAgentLicenseService.queueLicenseAgentOperation(agent.getId());
        }
        else if (desiredType == UCDLicenseType.NONE && agent.getLicenseType() == UCDLicenseType.AUTHORIZED) {
            authorizedAgentLicenseService.queueUnlicenseAgentOperation(agent.getId());
        }
        else if (desiredType == UCDLicenseType.NONE && agent.getLicenseType() == UCDLicenseType.ZOS_AUTHORIZED) {
            zosAuthorizedAgentLicenseService.queueUnlicenseAgentOperation(agent.getId());
        }
        else {
            // Runs on a pool thread, so the caller is not blocked by the license server round
            // trip.
            exec.submit(new Licenser(agent, desiredType, requestId));
        }
    }
    
    /**
     *  Check out or check in a license for an agent.
     */
    private class Licenser implements Runnable {
        /**
         * Second stage, run on the pool: performs the checkout or check-in and saves the agent's
         * new type in its own transaction.
         */
        final Agent agent;
        final UCDLicenseType desiredType;
        final UUID requestId;
        
        Licenser(Agent agent, UCDLicenseType desiredType, UUID requestId) {
            if (agent == null) {
                throw new NullPointerException("Must supply an agent");
            }
            if (desiredType == null) {
                throw new NullPointerException("Must supply a desired license type");
            }
            this.agent = agent;
            this.desiredType = desiredType;
            this.requestId = requestId;
        }
        
        /**
         * Updates the agent's license in its own transaction as the system user
         */
        @Override
        public void run() {
                Agent agent = this.agent;
                
                final TxManager txman = UDTxManagerLookup.get();
                // Forces a new transaction for this task no matter what transaction state the pool
                // thread has.
                txman.forceBegin();
                try {
                    // Runs as the system user and restores the previous user in the inner finally,
                    // so the pooled thread does not keep the system identity after the task.
                    SecurityUser currentUser = UserLookup.getUser();
                    UserLookup.setUser(UserLookup.getSystemUser());
                    try {
                        
                        // Reloads the agent in this session with an upgrade (row) lock, so
                        // concurrent license changes to the same agent are serialized and the
                        // captured instance from another session is not reused.
                        agent = (Agent) txman.getSession().get(Agent.class, agent.getId(), LockOptions.UPGRADE);
                        
                        if (desiredType == UCDLicenseType.NONE) {
                            unlicenseAgent(agent);
                        }
                        else {
                            try {
                                if (log.isDebugEnabled()) {
                                    log.debug("Licenser: licesing agent: " + agent.getName());
                                }
                                licenseAgent(agent, desiredType);
                            }
                            catch (UCDLicenseException e) {
                                log.warn("Unable to check-out license for agent " + agent.getName()
                                    + " (" + agent.getId() + ")");
    
                                // Only failures caused by a LicenseException are recorded and
                                // reset the agent to NONE; other causes leave the agent's type as
                                // it was, yet the transaction is still committed.
                                Throwable cause = e.getCause();
                                if (cause instanceof LicenseException) {
                                    LicenseException licenseException = (LicenseException)cause;
    
                                    if (log.isDebugEnabled()) {
                                        log.debug("Error doing check-out license: "
                                                + licenseException.getLicenseError(), licenseException);
                                    }
    
                                    StringBuilder builder = new StringBuilder();
                                    // Builds a CRLF-separated entry: agent name and ID, then the
                                    // exception message, then the license error detail, filed
                                    // against the matching process request.
                                    builder.append(TranslateUtil.getInstance().getValue("\"Failed to license agent: \"")).append(agent.getName()).append(" (").append(agent.getId().toString()).append(") ").append(NL)
                                    .append(licenseException.getMessage()).append(NL).append(licenseException.getLicenseError());
                                    logError(builder.toString(), requestId);
                                    
                                    agent.setLicenseType(UCDLicenseType.NONE);
                                }
                            }
                        }
                        // One commit saves the type set by licenseAgent, unlicenseAgent or the
                        // failure path above.
                        txman.commit();
                    }
                    finally {
                        UserLookup.setUser(currentUser);
                    }
                } catch (Throwable t) {
                    log.error("Error while updating agent license type", t);
                }
                finally {
                    txman.forceEnd();
                }
        }
    }
    
    private boolean isRCLSupportedArch() {
        log.debug("System Arch Detected: " + System.getProperty("os.arch").toLowerCase(Locale.US));
        // Licensing is turned off on s390x, s390 and ppc64le; a match on any of them returns
        // false.
        List<String> unLicensedArches = Arrays.asList("s390x,s390,ppc64le".split(","));
        for (String arch : unLicensedArches) {
            if(Os.isArch(arch)) {
                log.info("RKLS Does not support this arch. Continuing without licensing.");
                return false;
            }
        }
        return true;
    }

    private LicenseFactory getLicenseFactory() {
        // Looked up on each call instead of being kept in a field.
        return FactoryLookup.getLicenseFactory();
    }
}
