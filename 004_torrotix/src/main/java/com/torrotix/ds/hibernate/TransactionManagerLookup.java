package com.torrotix.ds.hibernate;

import java.util.Properties;

import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.hibernate.HibernateException;

/* 
 * Supplies Hibernate with the Arjuna JTA transaction manager.
 */
public class TransactionManagerLookup implements org.hibernate.transaction.TransactionManagerLookup {

    /**
     * @param properties
     * @return {@link TransactionManager}
     *         Returns the Arjuna JTA transaction manager
     * @throws {@link HibernateException}
     */
    public TransactionManager getTransactionManager(Properties properties)
            throws HibernateException {
        // The transaction manager comes from Arjuna's static accessor. The properties argument is
        // not consulted.
        return com.arjuna.ats.jta.TransactionManager.transactionManager();
    }

    /**
     * Returns "java:comp/env/UserTransaction"
     */
    public String getUserTransactionName() {
        return "java:comp/env/UserTransaction";
    }

    /**
     * @param transaction
     * @return The hash code of the transaction.
     */
    public Object getTransactionIdentifier(Transaction transaction) {
        // Hibernate uses this value to identify the transaction. It is the transaction's own
        // hashCode, boxed to an Integer.
        return transaction.hashCode();
    }
}
