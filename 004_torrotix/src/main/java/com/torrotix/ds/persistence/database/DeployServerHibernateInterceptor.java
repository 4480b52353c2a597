package com.torrotix.ds.persistence.database;

import com.torrotix.ds.subsys.deploy.config.HasLastModified;

import java.io.Serializable;
import java.util.Arrays;

import org.hibernate.EmptyInterceptor;
import org.hibernate.type.Type;

/**
 * The session-wide interceptor that PersistenceConfig installs on the server's Configuration (a
 * Configuration holds a single one). Permission checks on entities are made by the entities and
 * factories themselves (assertAction, assertRead and the security criteria of DatabaseFactory),
 * not at flush. It stamps the lastModified time of a HasLastModified entity that is saved or
 * changed, which the release feed's modifiedAfter queries read.
 */
public class DeployServerHibernateInterceptor extends EmptyInterceptor {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        return stampLastModified(entity, state, propertyNames);
    }

    @Override
    public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState,
            String[] propertyNames, Type[] types) {
        return stampLastModified(entity, currentState, propertyNames);
    }

    private boolean stampLastModified(Object entity, Object[] state, String[] propertyNames) {
        int index = Arrays.asList(propertyNames).indexOf("lastModified");
        if (!(entity instanceof HasLastModified) || index < 0) {
            return false;
        }
        long now = System.currentTimeMillis();
        ((HasLastModified) entity).setLastModified(now);
        state[index] = now;
        return true;
    }
}
