/*
 * Static helpers that give security persistence code a Hibernate session plus begin, commit and
 * end calls. With a configured transaction manager every call delegates to it. Otherwise the
 * session comes from the session lookup and its transaction is held per thread, so calls must run
 * as begin, then an optional commit, then end.
 */
package com.torrotix.security.persistence.hibernate;

import com.torrotix.persistence.hibernate.SessionLookup;
import com.torrotix.persistence.hibernate.TxManager;

import org.hibernate.Session;
import org.hibernate.Transaction;

public class HibernateTransactionUtil {
    /**
     * Holder class, so the security config is read only when a method here first touches these
     * fields.
     */
    private static class TxLookup {
        final static TxManager txManager;
        final static SessionLookup sessionLookup;
        final static ThreadLocal<Transaction> tx;

        static {
            txManager = HibernateSecurityConfig.getInstance().getTxManager();
            sessionLookup = HibernateSecurityConfig.getInstance().getSessionLookup();
            tx = new ThreadLocal<Transaction>();
        }
    }

    public static Session getSession() {
        Session result;
        if (TxLookup.txManager != null) {
            result = TxLookup.txManager.getSession();
        }
        else {
            result = TxLookup.sessionLookup.getSession();
        }
        return result;
    }

    public static void beginTransaction() {
        if (TxLookup.txManager != null) {
            TxLookup.txManager.begin();
        }
        else {
            Session session = TxLookup.sessionLookup.getSession();
            TxLookup.tx.set(session.beginTransaction());
        }
    }

    public static void commitTransaction() {
        if (TxLookup.txManager != null) {
            TxLookup.txManager.commit();
        }
        else if (TxLookup.tx.get() != null) {
            TxLookup.tx.get().commit();
        }
    }

    public static void endTransaction() {
        if (TxLookup.txManager != null) {
            TxLookup.txManager.end();
        }
        else {
            try {
                // A transaction still active here was not committed, so its work is undone.
                if ((TxLookup.tx.get() != null) && TxLookup.tx.get().isActive()) {
                    TxLookup.tx.get().rollback();
                }
            }
            finally {
                // Clears the thread's slot even if rollback throws, so a reused thread does not
                // pick up a stale transaction.
                TxLookup.tx.remove();
            }
        }
    }
}
