/*
 * Checks licenses in and out through a UCDRclWrapper, for the server itself and for agents. On
 * architectures named in the unsupported list, the wrapper, the pool and the checked-out set are
 * all null, and most methods return early or report DISABLED. Agent licensing is deferred:
 * buildLicenser returns a Runnable meant for post-commit queues, which submits a Licenser to a
 * 15-thread pool. Each Licenser opens its own transaction, locks the agent row and calls
 * licenseAgent or unlicenseAgent. Agent ids holding AUTHORIZED or ZOS_AUTHORIZED licenses are kept
 * in a synchronized set, which LicenseCleaner reads to return leftover licenses through
 * returnLicense.
 */
package com.torrotix.ds.rcl;

import com.ibm.rcl.ibmratl.License;
import com.ibm.rcl.ibmratl.LicenseException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.commons.util.SortedProperties;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.ds.UDeployServer;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.license.LicenseFactory;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseType;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.process.request.ProcessRequestFactory;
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

public class LicenseUtil {
    private final static Logger log = Logger.getLogger(LicenseUtil.class);

    /**
     * Line break placed between the parts of license log entries.
     */
    private static final String NL = "\r\n";

    public static final String UNSUPPORTED_ARCH_PROP_NAME = 
            "com.torrotix.ds.UDeployServer.unsupportedArch";
    /**
     * Comma-separated names, each tested against the running machine by Os.isArch.
     */
    public static final String UNSUPPORTED_ARCH_PROP_DEFAULT = "s390x,s390";

    private static final int MAX_POOL_SIZE = 15;
    private static final long KEEP_ALIVE = 30L;

    private static LicenseUtil instance;

    /**
     * Ids of agents whose AUTHORIZED or ZOS_AUTHORIZED license is checked out. licenseAgent adds
     * ids; unlicenseAgent and returnLicense remove them.
     */
    private final Set<UUID> checkedOutLicenses;
    private final UCDRclWrapper rcl;
    private final ExecutorService exec;

    /**
     * Created on first call. Creation runs the architecture check and, where the architecture is
     * supported, initializes the wrapper and the pool.
     */
    public static LicenseUtil getInstance() {
        if (instance == null) {
            instance = new LicenseUtil();
        }

        return instance;
    }

    LicenseUtil() {
        if (isRCLSupportedArch()) {
            this.rcl = new UCDRclWrapper();
            this.rcl.init();
            // Core and maximum size are both 15 over an unbounded queue, so at most 15 licensers
            // run at once and the rest wait. The threads are daemons named after this class.
            exec = new ThreadPoolExecutor(MAX_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    new NamedThreadFactory(
                            LicenseUtil.class.getSimpleName(),
                            NamedThreadFactory.ThreadMode.DAEMON));
            checkedOutLicenses = Collections.synchronizedSet(new HashSet<UUID>());
        }
        else { 
            this.rcl = null;
            this.exec = null;
            this.checkedOutLicenses = null;
        }
    }

    public boolean isConnected() {
        return rcl != null && rcl.isConnected();
    }

    /**
     * A failed reconnect is only logged, and licenses are refreshed anyway. The server type is
     * read before and after refreshServerLicense. If it is unchanged, each licensed agent is
     * relicensed with its current type; otherwise each one is queued to be unlicensed. Either way
     * the work goes into the current transaction's post-commit queue.
     */
    public void reconnect() {
        try {
            if (rcl != null) { // may be null if RLKS architecture is not supported
                rcl.connect(SystemConfiguration.getInstance().getRclServerUrl());
            }
        }
        catch (LicenseException e) {
            log.warn("Failed to reconnect to RLKS: " + e.getMessage(), e);
        }

        UCDLicenseType orgLicenseType = SystemConfiguration.getInstance().getServerLicenseType();
        refreshServerLicense();
        UCDLicenseType newLicenseType = SystemConfiguration.getInstance().getServerLicenseType();
        if (orgLicenseType == newLicenseType) {
            refreshAgentLicenses();
        }
        else {
            for (Agent agent : AgentFactory.getInstance().getAllLicensedAgents()) {
                UDTxManagerLookup.get().queuePostCommitWork(
                        buildLicenser(agent, UCDLicenseType.NONE, null));
            }
        }
    }

    /**
     * This will find the new server license and apply it to the system configuration
     */
    public void refreshServerLicense() {
        UCDLicenseType primaryLicenseType;
        UCDLicenseType secondaryLicenseType;
        // The secondary search skips the primary's own type. If the primary is SERVER_PATTERNS,
        // patterns are skipped, and SERVER_AUTHORIZED becomes the secondary when the server offers
        // it.
        String url = SystemConfiguration.getInstance().getRclServerUrl();
        
        //get the primary list of features that we could be checking-out, if available
        primaryLicenseType = getInstance().getServerPrimaryLicense(url);

        // get the secondary list of features that we could be checking-out, if available
        secondaryLicenseType = getInstance().findServerLicenseType(url, primaryLicenseType);

        // Nothing is checked out when the primary is DISABLED or NONE, yet the secondary is still
        // found and stored. licenseServer can turn either type into NONE when its check-out fails.
        if (primaryLicenseType != UCDLicenseType.DISABLED && primaryLicenseType != UCDLicenseType.NONE) {
                primaryLicenseType = getInstance().licenseServer(
                    SystemConfiguration.getInstance().getServerUniqueId(), primaryLicenseType);

                if (secondaryLicenseType != UCDLicenseType.NONE) {
                    secondaryLicenseType = getInstance().licenseServer(
                            SystemConfiguration.getInstance().getServerUniqueId(), secondaryLicenseType);
                }
        }

        // store the licensing settings
        SystemConfiguration.getInstance().setServerLicenseType(primaryLicenseType);
        SystemConfiguration.getInstance().setServerLicenseBackupType(secondaryLicenseType);
    }

    /**
     * Changes no license directly. It queues one licenser per licensed agent with that agent's
     * current type, and the check-outs then run on pool threads.
     */
    public void refreshAgentLicenses() {
        if (log.isTraceEnabled()) {
            log.trace("Refreshing agent licenses...");
        }
        TxManager txman = UDTxManagerLookup.get();
        List<Agent> agentsToRefresh = AgentFactory.getInstance().getAllLicensedAgents();
        for (Agent agent : agentsToRefresh) {
            Runnable runnable = buildLicenser(agent, agent.getLicenseType(), null);
            txman.queuePostCommitWork(runnable);
        }
    }

    /**
     * The checks run in order. An unsupported architecture or "#DEVMODE#" gives DISABLED, and an
     * empty URL or the one fixed URL compared below gives NONE. Only other URLs query the license
     * server. The architecture check runs again on each call.
     */
    public UCDLicenseType getServerPrimaryLicense(String url) {
        UCDLicenseType primaryLicenseType;
        if (!isRCLSupportedArch()) {
            log.info("Disabling RCL licening");
            primaryLicenseType = UCDLicenseType.DISABLED;
        }
        else if (StringUtils.isEmpty(url)) {
            primaryLicenseType = UCDLicenseType.NONE;
        }
        else if ("#DEVMODE#".equals(url)) {
            primaryLicenseType = UCDLicenseType.DISABLED;
        }
        else if ("27000@licenses.example.com".equals(url)) {
            primaryLicenseType = UCDLicenseType.NONE;
        }
        else {
            //get the primary list of features that we could be checking-out, if available
            primaryLicenseType = getInstance().findServerLicenseType(url);
        }
        return primaryLicenseType;
    }

    public UCDLicenseType findServerLicenseType(final String url) {
        return findServerLicenseType(url, null);
    }

    /**
     * Picks the first type the server offers, in the order patterns, authorized, PVU, floating; a
     * null primary marks the primary search. SERVER_PVU is chosen only on that search, and
     * FLOATING is reported as SERVER_FLOATING. With no match, or on UnsupportedOperationException
     * from the wrapper, the result stays NONE, and the error is logged only on the primary search.
     */
    public UCDLicenseType findServerLicenseType(final String url, final UCDLicenseType primary) {
        UCDLicenseType result = UCDLicenseType.NONE;
        // Returned before any server call, both in development mode and when the architecture
        // check left rcl null.
        if ("#DEVMODE#".equals(url) || rcl == null) {
            return UCDLicenseType.DISABLED;
        }
        try {

            // Listing the features is an extra server call, so it is done only with trace logging
            // on.
            if (log.isTraceEnabled()) {
                List<String> features = rcl.getAvailableFeatures();
                StringBuilder builder = new StringBuilder("Found the following Features: ");
                for (String feature : features) {
                    builder.append(feature).append('\n');
                }
                log.trace(builder.toString());
            }

            if (rcl.hasLicense(UCDLicenseType.SERVER_PATTERNS)
                    && primary != UCDLicenseType.SERVER_PATTERNS) {
                result = UCDLicenseType.SERVER_PATTERNS;
            }
            else if (rcl.hasLicense(UCDLicenseType.SERVER_AUTHORIZED)
                    && primary != UCDLicenseType.AUTHORIZED) {
                result = UCDLicenseType.SERVER_AUTHORIZED;
            }
            else if (rcl.hasLicense(UCDLicenseType.SERVER_PVU)
                    && primary == null) {
                result = UCDLicenseType.SERVER_PVU;
            }
            else if (rcl.hasLicense(UCDLicenseType.FLOATING)
                    && primary != UCDLicenseType.FLOATING) {
                result = UCDLicenseType.SERVER_FLOATING;
            }
            else {
                if (primary == null) {
                    log.error("Unable to determine server license type");
                }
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

    /**
     * Only SERVER_AUTHORIZED, SERVER_PVU and SERVER_PATTERNS are checked out. Any other type, or a
     * null wrapper, comes back unchanged with no check-out. On a LicenseException, the failure is
     * written to the license log in a transaction begun and ended here, and the result becomes
     * NONE.
     */
    public UCDLicenseType licenseServer(final String serverId, UCDLicenseType newLicense) {
        if (rcl != null 
            && (newLicense == UCDLicenseType.SERVER_AUTHORIZED
              || newLicense == UCDLicenseType.SERVER_PVU
              || newLicense == UCDLicenseType.SERVER_PATTERNS)) {
            try {
                // check out new license
                License licenseForServer = rcl.getLicenseForServer(serverId, newLicense);
                rcl.checkout(licenseForServer);
            }
            catch (LicenseException e) {
                TxManager txman = UDTxManagerLookup.get();
                txman.begin();
                try {
                    LicenseFactory.getInstance().createLicenseLogEntry("Unable to license server: "
                            + serverId + " " + e.getMessage());
                    txman.commit();
                }
                finally {
                    txman.end();
                    log.error(e);
                    // assume we wont get it
                    newLicense = UCDLicenseType.NONE;
                }
            }
        }
        return newLicense;
    }

    /**
     * Mirrors licenseServer for check-in: only those three server types are returned, and a
     * failure is logged, not thrown.
     */
    public void unlicenseServer(String serverId, UCDLicenseType oldLicense) {
        // if we already had a license return it
        if (rcl != null && (oldLicense == UCDLicenseType.SERVER_PVU
            || oldLicense == UCDLicenseType.SERVER_AUTHORIZED
            || oldLicense == UCDLicenseType.SERVER_PATTERNS)) {
            try {
                // check in old license
                License license = rcl.getLicenseForServer(serverId, oldLicense);
                rcl.checkin(license);
            }
            catch (LicenseException e) {
                log.error("Failed to unlicense server", e);
            }
        }
    }

    /**
     * NONE and PROVISIONED agents are left untouched. For other types, a failed check-in is only
     * logged: the agent is still set to NONE and its id removed from the set, so local state is
     * cleared whatever the server answered.
     */
    public void unlicenseAgent(Agent agent) {
        UCDLicenseType licenseType = agent.getLicenseType();
        if (rcl == null || licenseType == UCDLicenseType.NONE
                || licenseType == UCDLicenseType.PROVISIONED) {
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
        agent.setLicenseType(UCDLicenseType.NONE);
        checkedOutLicenses.remove(agent.getId());
    }

    /**
     * License an agent. This is a blocking call; an exception will be thrown if the call fails to
     * check-out the license.
     * 
     * @param agent
     * @throws LicenseException
     */
    public void licenseAgent(final Agent agent, final UCDLicenseType desiredType)
            throws LicenseException {
        if (log.isTraceEnabled()) {
            log.trace("Agent " + agent.getName() + " will attempt to be licensed with "
                    + desiredType);
        }
        // A failed check-out throws before the agent's type changes, so the agent keeps its old
        // type and the caller decides what to store. With no wrapper or a NONE request, the type
        // is stored with no check-out.
        if (rcl != null && desiredType != UCDLicenseType.NONE) {
            // check out license
            License license = rcl.getLicenseForAgent(agent, desiredType);
            rcl.checkout(license);

            // Only authorized types are recorded, so only those ids are seen by the cleaner.
            if (UCDLicenseType.AUTHORIZED.equals(desiredType) ||
                    UCDLicenseType.ZOS_AUTHORIZED.equals(desiredType)) {
                checkedOutLicenses.add(agent.getId());
            }

            if (log.isTraceEnabled()) {
                log.trace("Checked-out license: " + desiredType + " with key: "
                        + agent.getId());
            }
        }

        agent.setLicenseType(desiredType);
        if (log.isTraceEnabled()) {
            log.trace("Agent " + agent.getName() + " has been licensed with "
                    + desiredType);
        }
    }

    /**
     * Copies while holding the set's own lock, as iterating a synchronized set requires, so
     * callers may change the copy freely. Without RCL support it returns a new empty set.
     */
    public Set<UUID> getIdsForCheckedOutLicenses() {
        if (this.checkedOutLicenses != null) {
            synchronized (checkedOutLicenses) {
                return new HashSet<UUID>(checkedOutLicenses);
            }
        }
        return new HashSet<UUID>();
    }

    /**
     * A null id writes a plain entry. Otherwise the message goes with the first request found for
     * the id, trying component, application and then generic process requests. A lookup that
     * throws is traced and the next one tried. If none matches, the id is appended to the message
     * text.
     */
    private void logError(String message, UUID requestId) {
        if (requestId == null) {
            LicenseFactory.getInstance().createLicenseLogEntry(message);
        }
        else {
            try {
                ComponentProcessRequest compReq = DeployRuntimeFactory.getInstance()
                        .getComponentProcessRequest(requestId);
                if (compReq != null) {
                    LicenseFactory.getInstance().createLicenseLogEntry(message, compReq);
                    return;
                }
            }
            catch (Exception e) {
                if (log.isTraceEnabled()) {
                    log.trace("Could not find component process request", e);
                }
            }
            try {
                ApplicationProcessRequest appReq = DeployRuntimeFactory.getInstance()
                        .getApplicationProcessRequest(requestId);
                if (appReq != null) {
                    LicenseFactory.getInstance().createLicenseLogEntry(message, appReq);
                    return;
                }
            }
            catch (Exception e) {
                if (log.isTraceEnabled()) {
                    log.trace("Could not find application process request", e);
                }
            }
            try {
                ProcessRequest procReq = ProcessRequestFactory.getInstance()
                        .getProcessRequest(requestId);
                if (procReq != null) {
                    LicenseFactory.getInstance().createLicenseLogEntry(message, procReq);
                    return;
                }
            }
            catch (IllegalArgumentException e) {
                if (log.isTraceEnabled()) {
                    log.trace("Could not find generic process request", e);
                }
            }
            log.error("Unable to find any process request with ID: " + requestId);
            LicenseFactory.getInstance().createLicenseLogEntry(
                    message + NL + "Process Request: " + requestId);
        }
    }

    /**
     * requestId may be null; it only decides which request a failure entry is tied to.
     */
    public LicenserRunner buildLicenser(Agent agent, UCDLicenseType desiredType, UUID requestId) {
        return new LicenserRunner(agent, desiredType, requestId);
    }

    private class LicenserRunner implements Runnable {
        Agent agent;
        UCDLicenseType desiredType;
        UUID requestId;

        LicenserRunner(Agent agent, UCDLicenseType desiredType, UUID requestId) {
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
         * Returns as soon as the Licenser is handed to the pool, so the work that runs this does
         * not wait for the license server.
         */
        public void run() {
            exec.submit(new Licenser(agent, desiredType, requestId));
        }
    }

    private class Licenser implements Runnable {
        Agent agent;
        UCDLicenseType desiredType;
        UUID requestId;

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
         * Runs on a pool thread in its own forced transaction as the admin user, and afterwards
         * restores whatever user the thread had. The agent is reloaded with LockOptions.UPGRADE, a
         * pessimistic row lock, so two licensers cannot change the same agent at once. The commit
         * stores the agent's new license type.
         */
        public void run() {
            TxManager txman = UDTxManagerLookup.get();
            txman.forceBegin();

            SecurityUser currentUser = UserLookup.getUser();
            try {
                UserLookup.setUser(UserLookup.getAdminUser());

                this.agent = (Agent) txman.getSession().get(Agent.class, agent.getId(),
                        LockOptions.UPGRADE);

                if (desiredType == UCDLicenseType.NONE) {
                    unlicenseAgent(this.agent);
                }
                else {
                    try {
                        if (log.isDebugEnabled()) {
                            log.debug("Licenser: licesing agent: " + agent.getName());
                        }
                        licenseAgent(this.agent, desiredType);
                    }
                    catch (LicenseException e) {
                        // we may not have license this agent
                        log.warn("Unable to check-out license for agent " + agent.getName()
                                + " (" + agent.getId() + ")");
                        if (log.isDebugEnabled()) {
                            log.debug("Error doing check-out license: "
                                    + e.getLicenseError(), e);
                        }

                        // The failure goes to the license log, tied to the request if one is
                        // found, and the agent is set to NONE so the committed type matches a
                        // license that was not granted.
                        StringBuilder builder = new StringBuilder();
                        builder.append(TranslateUtil.getInstance()
                                .getValue("\"Failed to license agent: \"")).append(this.agent.
                                getName())
                                .append(" (").append(this.agent.getId().toString()).append(") ")
                                .append(NL)
                                .append(e.getMessage()).append(NL)
                                .append(e.getLicenseError());
                        logError(builder.toString(), requestId);
                        this.agent.setLicenseType(UCDLicenseType.NONE);
                    }

                }

                txman.commit();
            }
            catch (Throwable t) {
                log.error("Error while updating agent license type", t);
            }
            finally {
                UserLookup.setUser(currentUser);
                txman.forceEnd();
            }
        }
    }

    /**
     * The license is looked up by the id's string form, not by an Agent, so ids without a loaded
     * agent can still be returned. The id leaves the set only after check-in succeeds, so a failed
     * return leaves it for a later attempt.
     */
    protected void returnLicense(UUID id, UCDLicenseType type) throws LicenseException {
        // check in license
        License license = rcl.getLicenseForAgent(id.toString(), type);
        rcl.checkin(license);
        checkedOutLicenses.remove(id);
    }

    private boolean isRCLSupportedArch() {
        // return false on unsupported architectures
        log.debug("System Arch Detected: " + System.getProperty("os.arch").toLowerCase(Locale.US));

        SortedProperties props = UDeployServer.getInstance().getProps();
        String archList =
                props.getProperty(UNSUPPORTED_ARCH_PROP_NAME, UNSUPPORTED_ARCH_PROP_DEFAULT);
        // Entries are split on commas and not trimmed, so the property must list names without
        // spaces. A single match disables licensing.
        List<String> unLicensedArches = Arrays.asList(archList.split(","));

        for (String arch : unLicensedArches) {
            if (Os.isArch(arch)) {
                log.info("RKLS Does not support this arch. Continuing without licensing.");
                return false;
            }
        }

        return true;
    }
}
