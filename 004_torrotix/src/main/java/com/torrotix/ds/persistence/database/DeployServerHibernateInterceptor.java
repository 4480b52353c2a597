package com.torrotix.ds.persistence.database;

import org.hibernate.EmptyInterceptor;

/**
 * The session-wide interceptor that PersistenceConfig installs on the server's Configuration (a
 * Configuration holds a single one). It changes none of Hibernate's defaults: permission checks on
 * entities are made by the entities and factories themselves (assertAction, assertRead and the
 * security criteria of DatabaseFactory), not at flush.
 */
public class DeployServerHibernateInterceptor extends EmptyInterceptor {

    private static final long serialVersionUID = 1L;
}
