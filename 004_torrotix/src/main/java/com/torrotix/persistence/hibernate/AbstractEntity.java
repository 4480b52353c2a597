package com.torrotix.persistence.hibernate;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.Version;

import org.hibernate.Hibernate;
import org.hibernate.Session;

/**
 * Base of the Hibernate entities. A subclass maps its own id and returns it from getId; this class
 * adds the version column that Hibernate uses for optimistic locking, and equality by class and
 * id.
 *
 * @param <I> the type of the primary id
 */
@MappedSuperclass
public abstract class AbstractEntity<I extends Serializable> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until the entity is first saved; Hibernate raises it on every update.
     */
    @Version
    @Column(name = "version")
    private Long version;

    /**
     * @return the primary id
     */
    public abstract I getId();

    /**
     * @return the optimistic locking version, null if the entity was never saved
     */
    public Long getVersion() {
        return version;
    }

    /**
     * Deletes this entity in the session of the calling thread's transaction.
     *
     * @throws IllegalStateException if the thread has no transaction
     */
    public void delete() {
        Session session = TxManager.getThreadSession();
        if (session == null) {
            throw new IllegalStateException("No transaction is active on this thread");
        }
        session.delete(this);
    }

    /**
     * Entities are equal when they are of the same class and have the same id; an entity without
     * an id is only equal to itself.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AbstractEntity)) {
            return false;
        }
        AbstractEntity<?> other = (AbstractEntity<?>) obj;
        // a lazy proxy's class is a generated subclass, so both sides are reduced to the entity class
        if (Hibernate.getClass(this) != Hibernate.getClass(other)) {
            return false;
        }
        Object id = getId();
        return id != null && id.equals(other.getId());
    }

    @Override
    public int hashCode() {
        Object id = getId();
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + getId();
    }
}
