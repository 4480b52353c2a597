/*
 * Reads the stamp column of one fixed row in ds_database_version through the transaction manager
 * from UDTxManagerLookup. A transaction is force-begun before the native SQL query and force-ended
 * in a finally block. A missing row or a Hibernate failure yields null instead of an exception.
 */
package com.torrotix.ds.version;

import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.persistence.hibernate.TxManager;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Query;

public class ServerVersionRecordFactory extends DatabaseFactory {
    private static final Logger log = Logger.getLogger(ServerVersionRecordFactory.class);
    public ServerVersionRecordFactory() {
        super();
    }

    public String getStamp() {
        TxManager txman = UDTxManagerLookup.get();
        // Opens the transaction before any session use; the finally block below ends it on every
        // path.
        txman.forceBegin();
        String result = null;

        try {
            Query query = txman.getSession().createSQLQuery("SELECT stamp FROM ds_database_version WHERE id = :id");
            query.setParameter("id", "00000000-0000-0000-0000-000000000000");
            // uniqueResult gives null when no row matches, so a missing record also returns null.
            result = (String) query.uniqueResult();
        }
        catch (HibernateException e) {
            // The exception is only logged, so callers must treat a null stamp as "unknown".
            log.error("Could not find server version record", e);
        }
        finally {
            txman.forceEnd();
        }
        return result;
    }
}
