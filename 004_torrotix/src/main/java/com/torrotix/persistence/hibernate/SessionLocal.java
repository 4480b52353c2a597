package com.torrotix.persistence.hibernate;

/**
 * Holds a value for the session of the calling thread's transaction, as a ThreadLocal holds one
 * for a thread. The value is dropped when that transaction ends, however it ends.
 *
 * @param <T> the type of the value held
 */
public class SessionLocal<T> {

    private final TxManager txManager;

    /**
     * @param txManager the manager whose per-thread session the values belong to
     */
    public SessionLocal(TxManager txManager) {
        this.txManager = txManager;
    }

    /**
     * @return the value set for the current session, or null if none was set
     * @throws IllegalStateException if the thread has no transaction
     */
    @SuppressWarnings("unchecked")
    public T get() {
        return (T) txManager.getSessionLocals().get(this);
    }

    /**
     * @throws IllegalStateException if the thread has no transaction
     */
    public void set(T value) {
        txManager.getSessionLocals().put(this, value);
    }

    /**
     * @throws IllegalStateException if the thread has no transaction
     */
    public void remove() {
        txManager.getSessionLocals().remove(this);
    }
}
