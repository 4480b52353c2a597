package com.torrotix.air.vc;

import com.torrotix.air.vc.interceptors.InterceptorRegistry;
import com.torrotix.air.vc.metadata.RecordMetadataCondition;
import com.torrotix.air.vc.metadata.RecordMetadataService;
import com.torrotix.air.vc.xml.DocumentBuilderHelper;
import com.torrotix.air.vc.xml.XMLVCHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.hibernate.LockOptions;
import org.hibernate.Query;
import org.hibernate.type.StandardBasicTypes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * One thread's work with a repository. It reads stored versions back as objects and keeps track
 * of them, and of the objects given to {@link #saveOrUpdate(Persistent)}; when its transaction
 * commits, those marked dirty are written as new versions. Within a session the latest version
 * of a path is always the same object.
 * <p>
 * Paths given as "like" patterns use SQL LIKE: "%" matches any run of characters, "_" any one.
 * Reads go through the database transaction of the repository's transaction manager.
 */
public class Session {

    private final Repository repository;
    private final List<Persistent> tracked = new ArrayList<Persistent>();
    private final Set<Persistent> trackedSet =
            Collections.newSetFromMap(new IdentityHashMap<Persistent, Boolean>());
    private final Map<String, Persistent> latest = new HashMap<String, Persistent>();
    private Transaction transaction;

    Session(Repository repository) {
        this.repository = repository;
    }

    public Repository getRepository() {
        return repository;
    }

    private org.hibernate.Session getHibernateSession() {
        return repository.getTxManager().getSession();
    }

    //----------------------------------------------------------------------------------------------
    // transactions
    //----------------------------------------------------------------------------------------------

    public Transaction beginTransaction() {
        repository.transactionBegun();
        transaction = new Transaction(this);
        return transaction;
    }

    public Transaction getCurrentTransaction() {
        return transaction;
    }

    /**
     * Forgets every object and the transaction; changes not yet committed are lost.
     */
    public void close() {
        tracked.clear();
        trackedSet.clear();
        latest.clear();
        transaction = null;
        repository.sessionClosed(this);
    }

    /**
     * Keeps the object in this session, so that it is written when it is dirty at commit.
     */
    public void saveOrUpdate(Persistent persistent) {
        track(persistent);
        PersistenceData data = persistent.getPersistenceData();
        if (data.getPath() != null && data.getRelativeVersion() == data.getVersionCount()) {
            latest.put(data.getPath(), persistent);
        }
    }

    private void track(Persistent persistent) {
        if (trackedSet.add(persistent)) {
            tracked.add(persistent);
            int maxSize = repository.getConfiguration().getMaxSessionSize();
            if (maxSize > 0 && tracked.size() > maxSize) {
                forgetCleanObjects(persistent);
            }
        }
    }

    private void forgetCleanObjects(Persistent keep) {
        Iterator<Persistent> iterator = tracked.iterator();
        while (iterator.hasNext()) {
            Persistent persistent = iterator.next();
            if (persistent != keep && !persistent.getPersistenceData().isDirty()) {
                iterator.remove();
                trackedSet.remove(persistent);
                String path = persistent.getPersistenceData().getPath();
                if (path != null && latest.get(path) == persistent) {
                    latest.remove(path);
                }
            }
        }
    }

    void commit(Transaction tx, String user) {
        if (tx != transaction) {
            throw new IllegalStateException("The transaction is not the session's current one");
        }
        try {
            Commit commit = null;
            List<Persistent> dirty = getDirtyObjects();
            // write interceptors may mark more objects dirty; those are written in the next round
            while (!dirty.isEmpty()) {
                if (commit == null) {
                    commit = createCommit(user, tx.getCurrentComment());
                }
                for (Persistent persistent : dirty) {
                    InterceptorRegistry.getInstance().interceptWrite(persistent);
                    write(persistent, commit);
                }
                dirty = getDirtyObjects();
            }
        }
        finally {
            transaction = null;
        }
    }

    private List<Persistent> getDirtyObjects() {
        List<Persistent> result = new ArrayList<Persistent>();
        for (Persistent persistent : tracked) {
            if (persistent.getPersistenceData().isDirty()) {
                result.add(persistent);
            }
        }
        return result;
    }

    private Commit createCommit(String user, String comment) {
        org.hibernate.Session hibernateSession = getHibernateSession();
        CommitLock lock = (CommitLock) hibernateSession.get(CommitLock.class,
                Integer.valueOf(CommitLock.ID), LockOptions.UPGRADE);
        if (lock == null) {
            lock = new CommitLock();
            hibernateSession.save(lock);
        }
        Commit result = new Commit(lock.nextCommit(), user, comment);
        hibernateSession.save(result);
        return result;
    }

    private void write(Persistent persistent, Commit commit) {
        PersistenceData data = persistent.getPersistenceData();
        String path = data.getPath();
        if (path == null) {
            throw new IllegalStateException("Cannot save " + persistent + ": it has no path");
        }
        XMLVCHelper<Persistent> helper = getHelper(persistent);
        String xml = toXMLString(helper, persistent);

        org.hibernate.Session hibernateSession = getHibernateSession();
        LatestVersionEntry entry = (LatestVersionEntry) hibernateSession.get(LatestVersionEntry.class, path);
        int version = entry == null ? 1 : entry.getRecord().getRelativeVersion() + 1;
        PersistentRecord record = new PersistentRecord(path, version, commit,
                helper.getPersistentClass().getName(), xml, data.isDeleted());
        hibernateSession.save(record);
        if (entry == null) {
            hibernateSession.save(new LatestVersionEntry(record));
        }
        else {
            entry.setRecord(record);
        }
        hibernateSession.save(new CommitPathEntry(commit, path, data.isDeleted()));
        new RecordMetadataService(repository).generateMetadata(record, persistent);

        data.written(record);
        latest.put(path, persistent);
    }

    @SuppressWarnings("unchecked")
    private XMLVCHelper<Persistent> getHelper(Persistent persistent) {
        XMLVCHelper<?> result = repository.getHelperRegistry().getHelperForClass(persistent.getClass());
        if (result == null) {
            throw new IllegalStateException("No VC helper is registered for " + persistent.getClass());
        }
        return (XMLVCHelper<Persistent>) result;
    }

    private String toXMLString(XMLVCHelper<Persistent> helper, Persistent persistent) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            helper.write(persistent, out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
        catch (ParserConfigurationException e) {
            throw new IllegalStateException("Cannot write " + persistent.getPersistenceData().getPath(), e);
        }
        catch (TransformerException e) {
            throw new IllegalStateException("Cannot write " + persistent.getPersistenceData().getPath(), e);
        }
    }

    //----------------------------------------------------------------------------------------------
    // reading single objects
    //----------------------------------------------------------------------------------------------

    /**
     * Reads the version a handle names: the latest, a relative version, or the one current at a
     * commit. The registered read interceptors see it first, unless it is a new object of this
     * session, not yet written (its owner may not be saved yet).
     *
     * @return the object, null if there is no such version
     */
    public Persistent restore(Handle handle) {
        Persistent result;
        if (handle.getCommit() != null) {
            result = materialize(getRecordAtCommit(handle.getPath(), handle.getCommit().longValue()));
        }
        else if (handle.isLatest()) {
            result = latest.get(handle.getPath());
            if (result == null) {
                LatestVersionEntry entry = getLatestEntry(handle.getPath());
                result = entry == null ? null : materialize(entry.getRecord());
            }
        }
        else {
            result = materialize((PersistentRecord) getHibernateSession()
                    .createQuery("from PersistentRecord r where r.path = :path and r.relativeVersion = :version")
                    .setParameter("path", handle.getPath())
                    .setParameter("version", handle.getVersion())
                    .uniqueResult());
        }
        if (result != null && result.getPersistenceData().getCommit() != 0) {
            InterceptorRegistry.getInstance().interceptRead(result);
        }
        return result;
    }

    /**
     * Reads the latest version of a path, as {@link #restore(Handle)} does.
     *
     * @return the object, null if there is none or it is deleted and deleted ones are not wanted
     */
    public Persistent readLatestWithPath(String path, boolean includeDeleted) {
        Persistent result = restore(new Handle(path, Integer.valueOf(-1)));
        if (result != null && !includeDeleted && result.getPersistenceData().isDeleted()) {
            result = null;
        }
        return result;
    }

    /**
     * @return the object the record stores, the session's own one if the record is its latest
     */
    public Persistent getPersistentForRecord(PersistentRecord record) {
        return materialize(record);
    }

    private LatestVersionEntry getLatestEntry(String path) {
        return (LatestVersionEntry) getHibernateSession().get(LatestVersionEntry.class, path);
    }

    private PersistentRecord getRecordAtCommit(String path, long commit) {
        return (PersistentRecord) getHibernateSession()
                .createQuery("from PersistentRecord r where r.path = :path and r.commit.id <= :commit "
                        + "order by r.relativeVersion desc")
                .setParameter("path", path)
                .setParameter("commit", Long.valueOf(commit))
                .setMaxResults(1)
                .uniqueResult();
    }

    private Persistent materialize(PersistentRecord record) {
        Persistent result = null;
        if (record != null) {
            String path = record.getPath();
            int versionCount = getLatestEntry(path).getRecord().getRelativeVersion();
            boolean isLatest = record.getRelativeVersion() == versionCount;
            if (isLatest) {
                result = latest.get(path);
            }
            if (result == null) {
                result = read(record);
                result.getPersistenceData().restored(record, versionCount);
                track(result);
                if (isLatest) {
                    latest.put(path, result);
                }
            }
        }
        return result;
    }

    private Persistent read(PersistentRecord record) {
        XMLVCHelper<?> helper = repository.getHelperRegistry().getHelper(record.getPersistentClass());
        if (helper == null) {
            throw new IllegalStateException("No VC helper is registered for "
                    + record.getPersistentClass() + " of " + record.getPath());
        }
        try {
            String xml = XMLVCHelper.replaceIllegalXmlChars(record.getPersistentData());
            return (Persistent) helper.toObject(DocumentBuilderHelper.getDocumentBuilder().parse(
                    new InputSource(new StringReader(xml))));
        }
        catch (ParserConfigurationException e) {
            throw readFailure(record, e);
        }
        catch (SAXException e) {
            throw readFailure(record, e);
        }
        catch (IOException e) {
            throw readFailure(record, e);
        }
    }

    private IllegalStateException readFailure(PersistentRecord record, Exception cause) {
        return new IllegalStateException("Cannot read version " + record.getRelativeVersion()
                + " of " + record.getPath(), cause);
    }

    //----------------------------------------------------------------------------------------------
    // reading many objects
    //----------------------------------------------------------------------------------------------

    private <T extends Persistent> List<T> materializeAll(Class<T> type, List<PersistentRecord> records) {
        List<T> result = new ArrayList<T>();
        for (PersistentRecord record : records) {
            Persistent persistent = materialize(record);
            if (type.isInstance(persistent)) {
                result.add(type.cast(persistent));
            }
        }
        return result;
    }

    private List<Persistent> materializeAll(List<PersistentRecord> records) {
        return materializeAll(Persistent.class, records);
    }

    private Query bindDeleted(Query query, boolean includeDeleted) {
        if (!includeDeleted) {
            query.setParameter("deleted", Boolean.FALSE, StandardBasicTypes.YES_NO);
        }
        return query;
    }

    private List<PersistentRecord> getLatestRecords(String where, String path, boolean includeDeleted) {
        Query query = getHibernateSession().createQuery("select e.record from LatestVersionEntry e where "
                + where + (includeDeleted ? "" : " and e.deleted = :deleted") + " order by e.path")
                .setParameter("path", path);
        return bindDeleted(query, includeDeleted).list();
    }

    /**
     * @return the latest versions, not deleted, of the objects of the type directly in the folder
     */
    public <T extends Persistent> List<T> restoreAllInPath(Class<T> type, String path) {
        return materializeAll(type, getLatestRecords("e.record.directory = :path", path, false));
    }

    /**
     * @return the latest versions, deleted ones too, of the objects of the type directly in the
     * folder
     */
    public <T extends Persistent> List<T> restoreAllInPathIncludingDeleted(Class<T> type, String path) {
        return materializeAll(type, getLatestRecords("e.record.directory = :path", path, true));
    }

    /**
     * @return the latest versions of the objects of the type whose paths are like the pattern,
     * deleted ones only when asked for
     */
    public <T extends Persistent> List<T> restoreAllLikePath(Class<T> type, String pathLike,
            boolean includeDeleted) {
        return materializeAll(type, getLatestRecords("e.path like :path", pathLike, includeDeleted));
    }

    /**
     * @return the versions current at the commit of the objects of the type directly in the
     * folder, leaving out those deleted at that commit
     */
    public <T extends Persistent> List<T> restoreAllInPathForCommit(Class<T> type, String path,
            Long commit) {
        List<PersistentRecord> records = getHibernateSession()
                .createQuery("from PersistentRecord r where r.directory = :path and r.commit.id <= :commit "
                        + "and r.relativeVersion = (select max(r2.relativeVersion) from PersistentRecord r2 "
                        + "where r2.path = r.path and r2.commit.id <= :commit) "
                        + "and r.deleted = :deleted order by r.path")
                .setParameter("path", path)
                .setParameter("commit", commit)
                .setParameter("deleted", Boolean.FALSE, StandardBasicTypes.YES_NO)
                .list();
        return materializeAll(type, records);
    }

    /**
     * @return the latest versions, not deleted, of the objects of the type whose paths are like
     * the pattern and that were written after the given time (milliseconds)
     */
    public <T extends Persistent> List<T> restoreAllInPartialPathModifiedSince(Class<T> type,
            String pathLike, long modifiedAfter) {
        Query query = getHibernateSession().createQuery("select e.record from LatestVersionEntry e "
                + "where e.path like :path and e.deleted = :deleted and e.record.commit.time > :time "
                + "order by e.path")
                .setParameter("path", pathLike)
                .setParameter("time", Long.valueOf(modifiedAfter));
        return materializeAll(type, bindDeleted(query, false).list());
    }

    /**
     * @return every version of the path, oldest first
     */
    public List<Persistent> getAllPersistentVersionsInPath(String path) {
        List<PersistentRecord> records = getHibernateSession()
                .createQuery("from PersistentRecord r where r.path = :path order by r.relativeVersion")
                .setParameter("path", path)
                .list();
        return materializeAll(records);
    }

    /**
     * @return the latest version number of each path that starts with the prefix, leaving out
     * deleted ones
     */
    public Map<String, Integer> getLatestVersionsForPathLike(String pathPrefix) {
        Query query = getHibernateSession().createQuery("select e.path, e.record.relativeVersion "
                + "from LatestVersionEntry e where e.path like :path and e.deleted = :deleted")
                .setParameter("path", pathPrefix + "%");
        Map<String, Integer> result = new LinkedHashMap<String, Integer>();
        for (Object row : bindDeleted(query, false).list()) {
            Object[] values = (Object[]) row;
            result.put((String) values[0], (Integer) values[1]);
        }
        return result;
    }

    /**
     * @return whether anything not deleted is stored below the path
     */
    public boolean persistentExistsUnderPath(String path) {
        Query query = getHibernateSession().createQuery("select count(e) from LatestVersionEntry e "
                + "where e.path like :path and e.deleted = :deleted")
                .setParameter("path", path + "/%");
        return ((Number) bindDeleted(query, false).uniqueResult()).longValue() > 0;
    }

    //----------------------------------------------------------------------------------------------
    // reading by metadata
    //----------------------------------------------------------------------------------------------

    private static String metadataClause(String recordAlias, RecordMetadataCondition[] conditions) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < conditions.length; i++) {
            result.append(" and exists (select m.id from GenericRecordMetadata m where m.record = ")
                .append(recordAlias)
                .append(" and m.generator = :generator").append(i)
                .append(" and m.key = :key").append(i)
                .append(" and m.value = :value").append(i)
                .append(")");
        }
        return result.toString();
    }

    private static Query bindConditions(Query query, RecordMetadataCondition[] conditions) {
        for (int i = 0; i < conditions.length; i++) {
            query.setParameter("generator" + i, conditions[i].getGenerator().getName());
            query.setParameter("key" + i, conditions[i].getKey());
            query.setParameter("value" + i, conditions[i].getValue());
        }
        return query;
    }

    private List<PersistentRecord> getLatestRecordsWithMetadata(String pathLike,
            boolean ignoreDeleted, RecordMetadataCondition[] conditions) {
        Query query = getHibernateSession().createQuery("select e.record from LatestVersionEntry e "
                + "where 1 = 1"
                + (pathLike == null ? "" : " and e.path like :path")
                + (ignoreDeleted ? " and e.deleted = :deleted" : "")
                + metadataClause("e.record", conditions)
                + " order by e.path");
        if (pathLike != null) {
            query.setParameter("path", pathLike);
        }
        return bindDeleted(bindConditions(query, conditions), !ignoreDeleted).list();
    }

    private Persistent first(List<Persistent> persistents) {
        return persistents.isEmpty() ? null : persistents.get(0);
    }

    /**
     * @return the latest versions, deleted ones too, whose metadata meets every condition
     */
    public List<Persistent> getLatestPersistentsWithAllMetadata(RecordMetadataCondition... conditions) {
        return materializeAll(getLatestRecordsWithMetadata(null, false, conditions));
    }

    public List<Persistent> getLatestPersistentsWithAllMetadata(boolean ignoreDeleted,
            RecordMetadataCondition... conditions) {
        return materializeAll(getLatestRecordsWithMetadata(null, ignoreDeleted, conditions));
    }

    /**
     * @return the first (by path) latest version whose metadata meets every condition, null if none
     */
    public Persistent getLatestPersistentWithAllMetadata(boolean ignoreDeleted,
            RecordMetadataCondition... conditions) {
        return first(materializeAll(getLatestRecordsWithMetadata(null, ignoreDeleted, conditions)));
    }

    /**
     * @return the latest versions, deleted ones too, whose paths are like the pattern and whose
     * metadata meets every condition
     */
    public List<Persistent> getLatestPersistentsWithAllMetadataInPath(String pathLike,
            RecordMetadataCondition... conditions) {
        return materializeAll(getLatestRecordsWithMetadata(pathLike, false, conditions));
    }

    public List<Persistent> getLatestPersistentsWithAllMetadataInPath(String pathLike,
            boolean ignoreDeleted, RecordMetadataCondition... conditions) {
        return materializeAll(getLatestRecordsWithMetadata(pathLike, ignoreDeleted, conditions));
    }

    public Persistent getLatestPersistentWithAllMetadataInPath(String pathLike, boolean ignoreDeleted,
            RecordMetadataCondition... conditions) {
        return first(materializeAll(getLatestRecordsWithMetadata(pathLike, ignoreDeleted, conditions)));
    }

    /**
     * @return whether a latest version, not deleted, with a path like the pattern meets every
     * condition
     */
    public boolean doesPersistentWithMetadataExistInLikePath(String pathLike,
            RecordMetadataCondition... conditions) {
        return !getLatestRecordsWithMetadata(pathLike, true, conditions).isEmpty();
    }

    /**
     * @return the first (by path) object whose given relative version meets every condition
     */
    public Persistent getPersistentWithMetadataAndVersion(int version,
            RecordMetadataCondition... conditions) {
        return getPersistentWithMetadataAndVersion(version, null, conditions);
    }

    public Persistent getPersistentWithMetadataAndVersion(int version, String pathLike,
            RecordMetadataCondition... conditions) {
        Query query = getHibernateSession().createQuery("from PersistentRecord r "
                + "where r.relativeVersion = :version"
                + (pathLike == null ? "" : " and r.path like :path")
                + metadataClause("r", conditions)
                + " order by r.path")
                .setParameter("version", Integer.valueOf(version));
        if (pathLike != null) {
            query.setParameter("path", pathLike);
        }
        return first(materializeAll(bindConditions(query, conditions).list()));
    }

    /**
     * @return the first (by path) object whose version current at the commit meets every
     * condition and is not a deletion
     */
    public Persistent getPersistentWithMetadataAtCommit(long commit,
            RecordMetadataCondition... conditions) {
        return getPersistentWithMetadataAtCommit(commit, null, conditions);
    }

    public Persistent getPersistentWithMetadataAtCommit(long commit, String pathLike,
            RecordMetadataCondition... conditions) {
        Query query = getHibernateSession().createQuery("from PersistentRecord r "
                + "where r.commit.id <= :commit"
                + (pathLike == null ? "" : " and r.path like :path")
                + metadataClause("r", conditions)
                + " order by r.path, r.relativeVersion desc")
                .setParameter("commit", Long.valueOf(commit));
        if (pathLike != null) {
            query.setParameter("path", pathLike);
        }
        List<PersistentRecord> candidates = bindConditions(query, conditions).list();

        Persistent result = null;
        String lastPath = null;
        for (PersistentRecord candidate : candidates) {
            // the first candidate of each path is its newest one that meets the conditions; it
            // counts only if it is also the path's version at the commit
            if (!candidate.getPath().equals(lastPath)) {
                lastPath = candidate.getPath();
                PersistentRecord atCommit = getRecordAtCommit(lastPath, commit);
                if (atCommit.getId().equals(candidate.getId()) && !atCommit.isDeleted()) {
                    result = materialize(atCommit);
                    break;
                }
            }
        }
        return result;
    }

    //----------------------------------------------------------------------------------------------
    // commits
    //----------------------------------------------------------------------------------------------

    public Commit getCommit(Long commitId) {
        return (Commit) getHibernateSession().get(Commit.class, commitId);
    }

    /**
     * @return the commits that wrote or deleted the object's path, newest first
     */
    public List<Commit> getCommitsForPersistent(Persistent persistent) {
        return getCommitsForPersistent(persistent.getPersistenceData().getPath());
    }

    public List<Commit> getCommitsForPersistent(String path) {
        return getHibernateSession()
                .createQuery("from Commit c where c.id in (select e.commit.id from CommitPathEntry e "
                        + "where e.path = :path) order by c.id desc")
                .setParameter("path", path)
                .list();
    }

    /**
     * @return the commits that wrote or deleted the path or anything below it, newest first
     */
    public List<Commit> getCommitsForPath(String path) {
        return getHibernateSession()
                .createQuery("from Commit c where c.id in (select e.commit.id from CommitPathEntry e "
                        + "where e.path = :path or e.path like :below) order by c.id desc")
                .setParameter("path", path)
                .setParameter("below", path + "/%")
                .list();
    }

    /**
     * @return the relative version of the object's path that was current at the commit, 0 if the
     * path did not exist yet
     */
    public int getVersionForCommit(Persistent persistent, long commit) {
        PersistentRecord record = getRecordAtCommit(persistent.getPersistenceData().getPath(), commit);
        return record == null ? 0 : record.getRelativeVersion();
    }
}
