/*
 * Records a user's last login time off the calling thread: updateUserLastLoginDate only queues a
 * task on a fixed pool of 15 threads, made by NamedThreadFactory in its DAEMON mode, and returns
 * at once. Each task opens a transaction, has the configured UserFactory write the date, and
 * commits. A failure is logged and never reaches the caller, and the transaction is ended in every
 * case. Updates still queued when the JVM exits may never run.
 */
package com.torrotix.security;

import com.torrotix.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.security.persistence.UserFactory;
import com.torrotix.security.persistence.hibernate.HibernateTransactionUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * An asynchronous implementation of {@link LastLoginUpdater}.
 */
public class AsynchronousLastLoginUpdater implements LastLoginUpdater {
    //************************************************************************
    // Static
    //************************************************************************
    
    private static final Logger log = Logger.getLogger(AsynchronousLastLoginUpdater.class);
   
    //************************************************************************
    // Instance
    //************************************************************************
    private final ExecutorService exec = new ThreadPoolExecutor(15, 
            15, 
            30, 
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(),
            new NamedThreadFactory("LastLoginUpdater", NamedThreadFactory.ThreadMode.DAEMON));
    
    // Public
    //************************************************************************
    @Override
    public void updateUserLastLoginDate(String userId, Long lastLoginDate) {
        // Update the user on a pool thread, in its own transaction.
        exec.execute(new SetLastLoginForUserRunnable(userId, lastLoginDate));
    }
    
    //************************************************************************
    // Private
    //************************************************************************
    /*
     * The executor's queue is unbounded, so tasks may pile up if the
     * updates cannot keep pace with logins.
     */
    private class SetLastLoginForUserRunnable implements Runnable {
        private final String userId;
        private final Long lastLoginDate;

        public SetLastLoginForUserRunnable(String userId, Long lastLoginDate) {
            this.userId = userId;
            this.lastLoginDate = lastLoginDate;
        }

        @Override
        public void run() {
            // Opened before the try, so if this call throws, the finally is skipped and the
            // exception escapes run().
            HibernateTransactionUtil.beginTransaction();
            try{

                // The factory is looked up on the pool thread when the task runs, not when it was
                // queued.
                UserFactory userFactory = SecurityConfiguration.getUserFactory();
                userFactory.updateUserLastLoginDate(userId, lastLoginDate);

                // Reached only when the update did not throw; on an exception the commit is
                // skipped and only the error is logged.
                HibernateTransactionUtil.commitTransaction();
            }
            catch(Exception e) {
                log.error("Error updating last login date", e);
            }
            finally {
                // Ends the transaction whether or not the commit ran.
                HibernateTransactionUtil.endTransaction();
            }
        }
    }

}
