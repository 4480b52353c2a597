/*
 * Hands event work to the transaction manager from HibernateSecurityConfig: fireEventOnCommit
 * queues it as post-commit work and queueFinallyWork queues it as finally work, so neither method
 * runs the Runnable itself.
 */
package com.torrotix.security.persistence.hibernate;

import com.torrotix.security.persistence.EventFactory;

import org.apache.log4j.Logger;

/**
 *
 * Hibernate implementation of the {@link EventFactory} interface
 *
 */
public class HibernateEventFactory extends HibernateBaseFactory implements EventFactory {

    /** Logger */
    private static final Logger log =
        Logger.getLogger(HibernateEventFactory.class);

    @Override
    public void fireEventOnCommit(Runnable work) {
        getTxManager().queuePostCommitWork(work);
    }

    @Override
    public void queueFinallyWork(Runnable work) {
        getTxManager().queueFinallyWork(work);
    }
}
