/*
 * Gives the security factories their Hibernate session and transaction manager, fetched from the
 * HibernateSecurityConfig singleton on each call, so subclasses keep no session state.
 */
package com.torrotix.security.persistence.hibernate;

import com.torrotix.persistence.hibernate.TxManager;

import org.hibernate.Session;

/**
 * Base class for the Hibernate security factories.
 */
public abstract class HibernateBaseFactory {

    protected Session getSession() {
        return HibernateSecurityConfig.getInstance().getSessionLookup().getSession();
    }

    protected TxManager getTxManager() {
        return HibernateSecurityConfig.getInstance().getTxManager();
    }

    public static final int HIBERNATE_MAX_LIST_QUERY = 500;
}
