/*
 * Each method forwards to the TxManager registered in UDTxManagerLookup. Callers use an ordinary
 * object in place of the static lookup. The manager is looked up afresh on every call, so a later
 * init is picked up. Any call made before registration throws IllegalStateException.
 */
package com.torrotix.ds.persistence.database;

import com.torrotix.persistence.hibernate.TxManager;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;

/**
 * TxManager Wrapper
 * 
 * This class wraps TxManager class.
 * 
 * @see #getTxManager() which relies on UDTxManagerLookup class.
 */
public class UDTxManagerWrapper {

    /**
     * Resolved on every call and never cached, so this wrapper can exist before the manager is
     * registered.
     */
    public TxManager getTxManager() {
        return UDTxManagerLookup.get();
    }

    public void forceBegin() {
        getTxManager().forceBegin();
    }

    public void forceEnd() {
        getTxManager().forceEnd();
    }

    public void close() {
        getTxManager().close();
    }

    public boolean begin() {
        return getTxManager().begin();
    }

    public void commit() {
        getTxManager().commit();
    }

    public void end() {
        getTxManager().end();
    }

    public Session getSession() {
        return getTxManager().getSession();
    }

    public boolean isActive() {
        return getTxManager().isActive();
    }

    public void commitAndBegin() {
        getTxManager().commitAndBegin();
    }

    public void queuePreCommitWork(Runnable r) {
        getTxManager().queuePreCommitWork(r);
    }

    public void queuePostCommitWork(Runnable r) {
        getTxManager().queuePostCommitWork(r);
    }

    public void queueFinallyWork(Runnable r) {
        getTxManager().queueFinallyWork(r);
    }

    public Criteria getExecutableCriteria(DetachedCriteria detachedCriteria) {
        return getTxManager().getExecutableCriteria(detachedCriteria);
    }
}
