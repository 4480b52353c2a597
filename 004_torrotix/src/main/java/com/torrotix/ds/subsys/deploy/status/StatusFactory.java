/*
 * Creates and looks up Status rows through the DatabaseFactory session, and keeps a per-thread
 * cache of name-and-type lookups. getCache ties that cache to the current session: a new session
 * replaces the cache, and a finally-work job queued on the transaction manager removes it from the
 * thread. createStatus saves a new row and seeds the cache. getStatusByNameAndType checks the
 * cache before it queries. The list queries always go to the database, return only live statuses
 * and sort them by name; the get-or-create methods combine the single lookup with createStatus.
 */
package com.torrotix.ds.subsys.deploy.status;

import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.status.Status.StatusType;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class StatusFactory
extends DatabaseFactory {
    
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    
    private static final Logger log = Logger.getLogger(StatusFactory.class);
    
    /**
     * @deprecated Use {@link FactoryLookup#getStatusFactory()}
     */
    @Deprecated
    public static StatusFactory getInstance() {
        return FactoryLookup.getStatusFactory();
    }
    
    //**********************************************************************************************
    // Inner Classes
    //**********************************************************************************************
    
    static final class Key {
        /**
         * The name is used exactly as given, without trimming, while the query trims it. So "
         * Ready" and "Ready" are different keys, even though both find the same row.
         */
        final String name;
        final Status.StatusType type;
        
        /**
         * Both parts are required, so a null name or type throws here, before any cache access or
         * query runs.
         */
        Key (String name, Status.StatusType type) {
            if (name == null) {
                throw new NullPointerException("Name for key is null");
            }
            if (type == null) {
                throw new NullPointerException("type for key is null");
            }
            
            this.name = name;
            this.type = type;
        }
        
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // The hash mixes name and type in the same way equals compares them, so equal keys
            // always produce the same hash.
            result = prime * result + name.hashCode();
            result = prime * result + type.hashCode();
            return result;
        }
        
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Key) {
                Key other = (Key) obj;
                return other.name.equals(name) && other.type.equals(type);
            }
            
            return false;
        }
    }
    
    /**
     * Holds the session it was built for, so getCache can tell by reference identity when the
     * current session has changed.
     */
    static final class Cache {
        final Session session;
        final Map<Key,Status> key2status;
        
        Cache(Session session) {
            if (StatusFactory.log.isTraceEnabled()) {
                StatusFactory.log.trace("Creating cache for session: " + session.toString());
            }
            
            this.session = session;
            this.key2status = new HashMap<Key,Status>();
        }
        
        public Status get(Key key) {
            Status s = key2status.get(key);
            
            if (StatusFactory.log.isTraceEnabled()) {
                if (s == null) {
                    StatusFactory.log.trace("Session: " + session.toString() +
                            " cache miss for " + key.name + ", " + key.type + ", " + key.hashCode());
                }
                else {
                    StatusFactory.log.trace("Session: " + session.toString() + " cache hit for "
                                    + key.name + ", " + key.type);
                }
            }
            
            return s;
        }
        
        public void put(Key key, Status status) {
            if (StatusFactory.log.isTraceEnabled()) {
                StatusFactory.log.trace("Session: " + session.toString() + " caching key: "
                        + key.name + ", " + key.type + ", " + key.hashCode());
            }
            
            key2status.put(key, status);
        }
        
        /**
         * Only logs; the map itself is dropped when the finally work calls cache.remove.
         */
        public void logDelete() {
            if (StatusFactory.log.isTraceEnabled()) {
                StatusFactory.log.trace("Deleting cache for session: " + session.toString());
            }
        }
    }
    
    //**********************************************************************************************
    // Fields
    //**********************************************************************************************
    
    private final ThreadLocal<Cache> cache = new ThreadLocal<Cache>();
    
    private Cache getCache() {
        Cache c = cache.get();
        // Identity comparison: a different session object, even one for the same database,
        // discards the old entries and starts an empty cache.
        if (c == null || c.session != getSession()) {
            c = new Cache(getSession());
            cache.set(c);
            TxManager txman = UDTxManagerLookup.get();
            // Cleanup is queued only when a new cache is created, so each cache gets one cleanup
            // job. Because the cache is a ThreadLocal, the job clears whatever cache is bound to
            // the thread that runs it.
            txman.queueFinallyWork(new Runnable () {
                @Override
                public void run() {
                    Cache c = cache.get();
                    if (c != null) {
                        c.logDelete();
                    }
                    cache.remove();
                }
            });
        }
        return c;
    }
    
    //**********************************************************************************************
    // Instance
    //**********************************************************************************************
    
    public Status createStatus(Status.StatusType type, String name) {
        // The permission check comes first, so a caller without rights gets no new row and no
        // cache entry.
        SecuritySchemaHelper.getInstance().assertAction("Manage Statuses");
        
        // The constructor validates and trims the name, so an invalid name throws before save.
        Status result = new Status(type, name);
        getSession().save(result);
        
        // The key uses the raw name, as getStatusByNameAndType does, so a later lookup with the
        // same argument hits this entry.
        Key key = new Key(name, type);
        Cache cache = getCache();
        cache.put(key, result);
        
        return result;
    }
    
    // inventory
    @SuppressWarnings("unchecked")
    public List<Status> getInventoryStatuses() {
    	return getStatusesByType(StatusType.INVENTORY);
    }
    
    public Status getInventoryStatus(String name) {
        return getStatusByNameAndType(name, StatusType.INVENTORY);
    }
    
    public Status getOrCreateInventoryStatus(String name) {
        // This can return a ghosted status (see getStatusByNameAndType), and then no new status is
        // created; a new one is created only when no row with the name exists.
        Status status = getStatusByNameAndType(name, StatusType.INVENTORY);
        if (status == null) {
            status = createStatus(Status.StatusType.INVENTORY, name);
        }
        return status;
    }
    
    // version
    @SuppressWarnings("unchecked")
    public List<Status> getVersionStatuses() {
    	return getStatusesByType(StatusType.VERSION);
    }
    
    @SuppressWarnings("unchecked")
    public List<Status> getAllVersionStatusesWithRole(String roleId) {
        return getStatusesByRoleAndType(roleId, StatusType.VERSION);
    }
    
    public Status getVersionStatus(String name) {
        return getStatusByNameAndType(name, StatusType.VERSION);
    }
    
    public Status getOrCreateVersionStatus(String name) {
        Status status = getStatusByNameAndType(name, StatusType.VERSION);
        if (status == null) {
            status = createStatus(Status.StatusType.VERSION, name);
        }
        return status;
    }

    // snapshot
    @SuppressWarnings("unchecked")
    public List<Status> getSnapshotStatuses() {
        return getStatusesByType(StatusType.SNAPSHOT);
    }
    
    @SuppressWarnings("unchecked")
    public List<Status> getAllSnapshotStatusesWithRole(String roleId) {
        return getStatusesByRoleAndType(roleId, StatusType.SNAPSHOT);
    }
    
    public Status getSnapshotStatus(String name) {
        return getStatusByNameAndType(name, StatusType.SNAPSHOT);
    }

    public Status getStatus(UUID id) {
        return (Status) getEntityForId(Status.class, id, "status");
    }
    
    //**********************************************************************************************
    // Support
    //**********************************************************************************************
    
    @SuppressWarnings("unchecked")
    private List<Status> getStatusesByType(StatusType type) {
        Criteria criteria = getSession().createCriteria(Status.class);
        // Keeps only live rows; ghosted statuses never appear in these lists.
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        
        criteria.add(Restrictions.eq("statusType", type));
        
        criteria.addOrder(Order.asc("name"));
        return criteria.list();
    }
    
    private Status getStatusByNameAndType(String name, Status.StatusType type) {
        Key key = new Key(name, type);
        Cache cache = getCache();
        Status status = cache.get(key);
        if (status != null) {
            return status;
        }
        
        Criteria criteria = getSession().createCriteria(Status.class);
        criteria.add(Restrictions.eq("statusType", type));
        // Name is trimmed to match the trimmed value stored by Status.setName; a null name cannot
        // reach here because the Key constructor rejects it.
        criteria.add(Restrictions.eq("name", name.trim()));
        // Ascending ghostedDate puts live rows (0) first.
        criteria.addOrder(Order.asc("ghostedDate"));
        
        Status result = null;
        @SuppressWarnings("unchecked")
        List<Status> statuses = criteria.list();
        if (statuses.size() > 0) {
            // If the first row is live, it is returned. Otherwise every row is ghosted and the
            // last one, with the largest date, is returned. For example, for dates 5 and 9 the
            // status ghosted at 9 is returned.
            if (!statuses.get(0).isDeleted()) {
                result = statuses.get(0);
            }
            else {
                result = statuses.get(statuses.size() - 1);
            }
        }
        
        // A null result is also stored, but Cache.get returns null for it just as for a miss, so
        // the next lookup queries again.
        cache.put(key, result);
        return result;
    }
    
    @SuppressWarnings("unchecked")
    private List<Status> getStatusesByRoleAndType(String roleId, Status.StatusType type) {
        Criteria criteria = getSession().createCriteria(Status.class);
        criteria.add(Restrictions.eq("statusType", type));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.addOrder(Order.asc("name"));

        // A null roleId does not mean "any role": it restricts the result to live statuses of the
        // type that have no role.
        if (roleId == null) { // show only those not associated with a role
            criteria.add(Restrictions.isNull("roleId"));
        }
        else {
            criteria.add(Restrictions.eq("roleId", roleId));
        }

        return criteria.list();
    }
}
