package com.torrotix.persistence.hibernate;

import org.hibernate.Session;

/**
 * Gives access to the Hibernate session that the caller works in.
 */
public interface SessionLookup {

    /**
     * @return the session of the current unit of work
     */
    Session getSession();
}
