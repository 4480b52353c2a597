package com.torrotix.persistence.hibernate;

import org.hibernate.SessionFactory;

/**
 * Holds the session factory that the persistence configuration built.
 */
public class HibernateUtil2 {

    private SessionFactory sessionFactory;

    public void init(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * @return the session factory given to init, or null before init
     */
    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }
}
