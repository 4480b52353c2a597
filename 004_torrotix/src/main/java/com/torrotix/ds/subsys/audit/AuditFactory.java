/*
 * Records audit events and per-request entries by handing each one to a bounded background thread
 * pool. There, a small runnable opens its own transaction, saves one entity and commits, so
 * callers never wait on the database. The many createAuditEntry overloads funnel into two
 * filtering methods, one keyed by a SecurityUser and one by a user name. These drop entries for
 * system users, or for reads when read auditing is off, yet keep login, logout and "Audit Log"
 * events. The cleanup methods remove old rows in batches and commit between batches. The audit
 * cleanup runs under a cluster lock, so only one holder deletes at a time. stop shuts the pool
 * down, and start rebuilds it only after such a shutdown.
 */
package com.torrotix.ds.subsys.audit;

import com.torrotix.air.halock.HALockManager;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.repl.halock.UDHALockManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityAuditFactory;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class AuditFactory extends DatabaseFactory implements SecurityAuditFactory {

    public static AuditFactory getInstance() {
        return FactoryLookup.getAuditFactory();
    }

    private static Logger log = Logger.getLogger(AuditFactory.class);

    /**
     * System property name; when it is set to "true" (read on every call via Boolean.getBoolean),
     * every createAuditEntry call returns without queuing anything, while request entries are
     * still written.
     */
    static final String DISABLE_AUDIT_LOG =
        "com.torrotix.ds.subsys.audit.AuditFactory.disableAuditLog";

    /**
     * System property giving the number of days of request entries to keep;
     * deleteOldRestCallLogEntries uses 30 when it is absent.
     */
    static final String DAYS_TO_KEEP_REST_LOG =
        "com.torrotix.ds.subsys.audit.AuditFactory.daysToKeepRestLog";

    /**
     * Fixed identifier of the cluster lock, so every caller of the audit cleanup contends for the
     * same lock.
     */
    public static final UUID AUDIT_LOG_CLEANUP_LOCK = UUID.fromString("0f77567e-c82f-46bb-906e-0b4634aa3ff2");

    /**
     * Protected and non-final because start swaps in a new pool after stop; every entry write goes
     * through whichever pool is current.
     */
    protected ExecutorService executor;

    /**
     * Carries one audit entry's fields to a pool thread; either user or userName is filled,
     * depending on the constructor used, and run picks the matching AuditEntry constructor.
     */
    private static class AuditFactoryWriteRunnable implements Runnable {

        private SecurityUser user;
        private String userName;
        private String eventType;
        private String description;
        private String objType;
        private String objName;
        private String objId;
        private String status;
        private boolean deletable;
        private String ipAddress;

        private AuditFactoryWriteRunnable(
                SecurityUser user,
                String eventType,
                String description,
                String objType,
                String objName,
                String objId,
                String status) {
            this(user, eventType, description, objType, objName, objId, status, true);
        }

        private AuditFactoryWriteRunnable(
                SecurityUser user,
                String eventType,
                String description,
                String objType,
                String objName,
                String objId,
                String status,
                boolean deletable) {
            this(user, eventType, description, objType, objName, objId, status, true, null);
        }

        private AuditFactoryWriteRunnable(
                SecurityUser user,
                String eventType,
                String description,
                String objType,
                String objName,
                String objId,
                String status,
                boolean deletable,
                String ipAddress) {
            this.user = user;
            this.eventType = eventType;
            this.deletable = deletable;
            this.description = description;
            this.objType = objType;
            this.objName = objName;
            this.objId = objId;
            this.status = status;
            this.ipAddress = ipAddress;
        }

        private AuditFactoryWriteRunnable(
                String userName,
                String eventType,
                String description,
                String objType,
                String objName,
                String objId,
                String status,
                boolean deletable,
                String ipAddress) {
            this.userName = userName;
            this.eventType = eventType;
            this.deletable = deletable;
            this.description = description;
            this.objType = objType;
            this.objName = objName;
            this.objId = objId;
            this.status = status;
            this.ipAddress = ipAddress;
        }

        @Override
        public void run() {
            // The task runs on a pool thread, so it forces a transaction of its own instead of
            // joining the caller's; forceEnd in finally closes it even when save throws, in which
            // case commit is skipped.
            TxManager txMan = UDTxManagerLookup.get();
            txMan.forceBegin();
            try {
                AuditEntry result;
                // A non-null user selects the user-based AuditEntry constructor; otherwise the
                // name-based one gets userName, which is null when a null user came in through the
                // user path.
                if (user != null) {
                    result = new AuditEntry(user, eventType, description, objType, objName,
                        objId, status, ipAddress);
                }
                else {
                    result = new AuditEntry(userName, eventType, description, objType, objName,
                        objId, status, ipAddress);
                }
                result.setDeletable(deletable);
                UDTxManagerLookup.get().getSession().save(result);
                txMan.commit();
            }
            finally {
                txMan.forceEnd();
            }
        }
    }

    /**
     * Same one-transaction-per-task pattern as the audit runnable, for a single HTTP request
     * record; the primitive duration is boxed into a Long when stored.
     */
    private static class AuditFactoryRequestWriteRunnable implements Runnable {

        private SecurityUser user;
        private String url;
        private String fullUrl;
        private Long duration;
        private String method;

        private AuditFactoryRequestWriteRunnable(
                SecurityUser user,
                String url,
                String fullUrl,
                long duration,
                String method) {

            this.user = user;
            this.url = url;
            this.fullUrl = fullUrl;
            this.duration = duration;
            this.method = method;
        }

        @Override
        public void run() {
            TxManager txMan = UDTxManagerLookup.get();
            txMan.forceBegin();
            try {
                RequestAuditEntry result = new RequestAuditEntry(user, url, fullUrl, duration, method);
                UDTxManagerLookup.get().getSession().save(result);
                txMan.commit();
            }
            finally {
                txMan.forceEnd();
            }
        }
    }


    /**
     * Builds the pool: 10 core threads, growing to 20 only once the 1024-slot queue is full, with
     * extra threads retired after 300 idle seconds; daemon threads do not keep the JVM alive.
     */
    public AuditFactory() {
        // Setup our thread pool
        NamedThreadFactory threadFactory = new NamedThreadFactory("AuditFactory",
                NamedThreadFactory.ThreadMode.DAEMON);
        BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(1024);
        // With DiscardOldestPolicy, a write never blocks or throws on overload: when 20 threads
        // are busy and 1024 tasks wait, the oldest waiting entry is dropped to make room for the
        // new one.
        executor = new ThreadPoolExecutor(10, 20, 300, TimeUnit.SECONDS, workQueue, threadFactory,
                new ThreadPoolExecutor.DiscardOldestPolicy());
    }


    /**
     * Stops taking new entries, lets already queued ones run and waits at most 30 seconds before
     * returning; entries submitted after this and before start are silently discarded by the
     * rejection policy.
     */
    public void stop() {
        executor.shutdown();
        try {
            executor.awaitTermination(30, TimeUnit.SECONDS);
        }
        catch (InterruptedException e) {
            log.error("Failure while stopping auditing executor", e);
        }
    }

    /**
     * Loads every audit entry into one list, newest first by date, using the caller's session.
     */
    public List<AuditEntry> restoreAllAuditEntries() {
        Criteria crit = this.getSession().createCriteria(AuditEntry.class);
        crit.addOrder(Order.desc("date"));
        return crit.list();
    }

    /**
     * These overloads attribute the entry to the current user from UserLookup, or to an explicit
     * user, and all pass deletable true except createUndeletableAuditEntry.
     */
    public void createAuditEntry(
            String eventType,
            String description,
            String objType,
            String objName,
            String objId,
            String status,
            String ipAddress) {
        this.createAuditEntry(UserLookup.getUser(), eventType, description, objType, objName,
            objId, status, true, ipAddress);
    }

    public void createAuditEntry(
            String eventType,
            String description,
            String objType,
            String objName,
            String objId,
            String status) {
        this.createAuditEntry(UserLookup.getUser(), eventType, description, objType, objName,
                objId, status, true, null);
    }

    /**
     * Passing false keeps the entry out of cleanup, since getBatchOfAuditEntriesBeforeDate selects
     * only rows with deletable = true.
     */
    public void createUndeletableAuditEntry(
            String eventType,
            String description,
            String objType,
            String objName,
            String objId,
            String status) {
        this.createAuditEntry(UserLookup.getUser(), eventType, description, objType, objName,
                objId, status, false, null);
    }

    public void createUndeletableAuditEntry(
            SecurityUser user,
            String eventType,
            String description,
            String objType,
            String objName,
            String objId,
            String status) {
        this.createAuditEntry(user, eventType, description, objType, objName, objId, status,
                false, null);
    }

    @Override
    public void createAuditEntry(
            SecurityUser user,
            String eventType,
            String description,
            String objType,
            String objName,
            String objId,
            String status) {
        this.createAuditEntry(user, eventType, description, objType, objName, objId,
                status, true, null);
    }

    public void createAuditEntry(
            SecurityUser user,
            String eventType,
            String description,
            String objType,
            String objName,
            String objId,
            String status,
            String ipAddress) {
        this.createAuditEntry(user, eventType, description, objType, objName, objId,
                status, true, ipAddress);
    }

    public void createAuditEntry(
            SecurityUser user,
            String eventType,
            String description,
            String objType,
            String objName,
            String objId,
            String status,
            boolean deletable,
            String ipAddress) {

        // Checked first, so a disabled log skips even login and logout events.
        if (Boolean.getBoolean(DISABLE_AUDIT_LOG)) {
            return;
        }

        // A system user, or an event type equal to the upper-cased "Read" while read entries are
        // off in the system configuration, clears this flag; the final test can still override it.
        boolean createEntry = true;
        if (user != null && user.isSystem()) {
            createEntry = false;
        }

        if ("Read".toUpperCase().equals(eventType)
                && !SystemConfiguration.getInstance().isAuditLogReadEntriesEnabled()) {
            createEntry = false;
        }

        // Example: a system user logging in has createEntry false, yet "LOGIN" matches
        // equalsIgnoreCase("login"), so the entry is queued; the same user's "Update" event is
        // dropped.
        if (createEntry || eventType.equalsIgnoreCase("login") ||
                eventType.equalsIgnoreCase("logout") ||
                eventType.equalsIgnoreCase("Audit Log")) {
            Runnable runner = new AuditFactoryWriteRunnable(user, eventType, description, objType,
                    objName, objId, status, deletable, ipAddress);
            // Returns at once and the save happens later on a pool thread, so callers never see
            // save failures and the row may not exist yet when this returns.
            this.executor.execute(runner);
        }
    }

    /**
     * Same filter as the SecurityUser variant, minus the system-user check, for callers that only
     * have a name.
     */
    public void createAuditEntry(
            String userName,
            String eventType,
            String description,
            String objType,
            String objName,
            String objId,
            String status,
            boolean deletable,
            String ipAddress) {

        if (Boolean.getBoolean(DISABLE_AUDIT_LOG)) {
            return;
        }

        boolean createEntry = true;

        if ("Read".toUpperCase().equals(eventType)
                && !SystemConfiguration.getInstance().isAuditLogReadEntriesEnabled()) {
            createEntry = false;
        }

        if (createEntry || eventType.equalsIgnoreCase("login") ||
                eventType.equalsIgnoreCase("logout") ||
                eventType.equalsIgnoreCase("Audit Log")) {
            Runnable runner = new AuditFactoryWriteRunnable(userName, eventType, description, objType, objName,
                    objId, status, deletable, ipAddress);
            this.executor.execute(runner);
        }
    }

    /**
     * Queued without the disable property or any event filter, so every call produces a task.
     */
    public void createRequestAuditEntry(SecurityUser user, String url, String fullUrl, long duration, String method) {
        Runnable runner = new AuditFactoryRequestWriteRunnable(user, url, fullUrl, duration, method);
        this.executor.execute(runner);
    }

    /**
     * The cutoff is now minus the configured retention in days, by calendar arithmetic; with 90,
     * entries older than 90 days before this moment are deleted, and 0 puts the cutoff at the
     * present moment.
     */
    public void deleteOldAuditEntries() {
        int daysToKeepAuditLog = SystemConfiguration.getInstance().getAuditLogRetentionLength();
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1 * daysToKeepAuditLog);
        deleteAllAuditEntriesBeforeDate(calendar.getTimeInMillis());
    }

    /**
     * Returns up to 500000 ids of deletable entries older than the cutoff in milliseconds; the
     * caller reads another batch only when a full one came back.
     */
    private List<UUID> getBatchOfAuditEntriesBeforeDate(Long time) {
        Query query = this.getSession().createQuery(
                "select id from AuditEntry " +
                        "where date < :time " +
                        "and deletable = true");
        query.setParameter("time", time);
        query.setMaxResults(500000);
        return query.list();
    }

    public void deleteAllAuditEntriesBeforeDate(Long time) {
        TxManager txMan = UDTxManagerLookup.get();

        HALockManager lockManager = UDHALockManagerLookup.get();
        // createLock is called before tryLock so the lock exists on first use; a lock already held
        // elsewhere leads to the exception below.
        lockManager.createLock(AUDIT_LOG_CLEANUP_LOCK);
        if (lockManager.tryLock(AUDIT_LOG_CLEANUP_LOCK)) {
            try {
                // Built once and reused, with the ids list rebound before each delete.
                Query query = this.getSession().createQuery(
                        "delete from AuditEntry " +
                                "where id in :ids");

                List<UUID> selected = getBatchOfAuditEntriesBeforeDate(time);
                int initialSelectSize = selected.size();
                // Worked trace: 25000 ids give three commits of 10000, 10000 and 5000 rows, each
                // split into deletes of 500 ids; the list is then empty and, since 25000 is below
                // the cap, the loop ends.
                while (! selected.isEmpty()) {

                    // break selected into dt sized commits of 10000 deletes each.
                    for (int i = 0; i < initialSelectSize; i = i + 10000) {

                        // subList views shrink the remaining list from the front; min keeps the
                        // last commit in bounds when fewer than 10000 ids remain.
                        int commitSize = Math.min(selected.size(), 10000);
                        List<UUID> toCommit = selected.subList(0, commitSize);
                        selected =  selected.subList(commitSize, selected.size());

                        // Execute the deletes with at most 500 parameters each
                        for (int j = 0; j < commitSize; j = j + 500) {
                            int executeSize = Math.min(toCommit.size(),500);
                            List<UUID> toExecute = toCommit.subList(0, executeSize);
                            toCommit = toCommit.subList(executeSize, toCommit.size());

                            query.setParameterList("ids", toExecute);
                            query.executeUpdate();
                        }
                        // Commits after every chunk of up to 10000 deletes and starts a new
                        // transaction, so each transaction stays bounded and earlier chunks stay
                        // deleted if a later one fails.
                        txMan.commitAndBegin();
                    }

                    // Only a fetch that hit the 500000 cap can leave matching rows behind, so only
                    // then is the database queried again.
                    if (initialSelectSize == 500000) {
                        selected = getBatchOfAuditEntriesBeforeDate(time);
                        initialSelectSize = selected.size();
                    }
                }
            }
            finally {
                // Released in finally, so an exception during deletion does not leave the cleanup
                // lock held.
                lockManager.unlock(AUDIT_LOG_CLEANUP_LOCK);
            }
        }
        else {
            throw new TranslatableException("Cannot cleanup audit log. Cleanup may already be in progress.");
        }
    }

    public void deleteOldRestCallLogEntries() {
        // An unparsable value such as "abc" falls back to 30 days via NumberUtils.toLong.
        String daysToKeepRestLog = System.getProperty(DAYS_TO_KEEP_REST_LOG, "30");
        deleteOldRestCallLogEntries(NumberUtils.toLong(daysToKeepRestLog, 30));
    }

    public void deleteOldRestCallLogEntries(long daysToKeepRestLogs) {
        // Computed in long arithmetic because the parameter is a long; 30 days gives 2,592,000,000
        // ms, beyond the int range.
        long millisToDelete = daysToKeepRestLogs * 24 * 60 * 60 * 1000;
        long date = System.currentTimeMillis() - millisToDelete;
        List<UUID> oldRestCallIds = null;
        // Starts at null to force the first query; a batch of exactly 500 means more may remain,
        // so it repeats, and a shorter batch ends the loop; if exactly 500 rows remain, one extra
        // empty query stops it.
        while (oldRestCallIds == null || oldRestCallIds.size() == 500) {
            Criteria criteria = this.generateCriteria(RequestAuditEntry.class);
            criteria.add(Restrictions.lt("date", date));
            criteria.setProjection(Projections.id());
            // Fetches ids only, at most 500 per round, so each delete binds a bounded IN list.
            criteria.setMaxResults(500);

            oldRestCallIds = criteria.list();
            if (!oldRestCallIds.isEmpty()) {
                String queryString = "delete from RequestAuditEntry where id in :idList";
                Query query = this.getSession().createQuery(queryString);
                query.setParameterList("idList", oldRestCallIds);
                query.executeUpdate();
                TxManager txMan = UDTxManagerLookup.get();
                // Each delete of up to 500 rows is committed at once, and a fresh transaction
                // begins.
                txMan.commitAndBegin();
                if (log.isTraceEnabled()) {
                    log.trace("Deleted " + oldRestCallIds.size() + " request entries.");
                }
            }
        }
    }

    @Override
    public String getResourceRoleName(SecurityResourceRole role, SecurityResourceType resourceType) {
        // A null role yields a generic name from the resource type; for a type named "Application"
        // this gives "Standard Application".
        String roleName = null;
        if (role != null) {
            roleName = role.getName();
        }
        else {
            roleName = String.format("Standard %s", resourceType.getName());
        }
        return roleName;
    }

    /**
     * Does nothing while the pool built in the constructor still runs; after stop, it builds a
     * fresh pool with the same settings, so stop and start can be paired repeatedly.
     */
    public void start() {
        if (executor.isShutdown()) {
            NamedThreadFactory threadFactory = new NamedThreadFactory("AuditFactory",
                    NamedThreadFactory.ThreadMode.DAEMON);
            BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<>(1024);
            executor = new ThreadPoolExecutor(10, 20, 300, TimeUnit.SECONDS, workQueue, threadFactory,
                    new ThreadPoolExecutor.DiscardOldestPolicy());
        }
    }
}
