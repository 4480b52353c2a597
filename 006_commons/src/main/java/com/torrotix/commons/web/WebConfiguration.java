package com.torrotix.commons.web;

import com.torrotix.persistence.hibernate.SessionLookup;

/**
 * Gives web code such as HibernateTableFilter the Hibernate session of the current request.
 */
public class WebConfiguration {

    private static final WebConfiguration instance = new WebConfiguration();

    public static WebConfiguration getInstance() {
        return instance;
    }

    private volatile SessionLookup sessionLookup;

    /**
     * Null until the application sets one at start-up.
     */
    public SessionLookup getSessionLookup() {
        return sessionLookup;
    }

    public void setSessionLookup(SessionLookup sessionLookup) {
        this.sessionLookup = sessionLookup;
    }
}
