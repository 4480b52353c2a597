package com.torrotix.ds.security;

import com.torrotix.security.SecurityResource;

import java.io.Serializable;

import javax.persistence.MappedSuperclass;

/**
 * Base for persisted secured objects that can also be executed on (environments, resources): the
 * checks of {@link SecuredAbstractEntity} plus the EXECUTE permission.
 *
 * @param <I> the type of the primary id
 */
@MappedSuperclass
public abstract class SecuredExecutableAbstractEntity<I extends Serializable>
extends SecuredAbstractEntity<I> {
    private static final long serialVersionUID = 1L;

    /**
     * For hibernate only
     */
    protected SecuredExecutableAbstractEntity() {
        super();
    }

    /**
     * @param resource the security resource for this object
     */
    public SecuredExecutableAbstractEntity(SecurityResource resource) {
        super(resource);
    }

    /**
     * @return whether or not the current user has EXECUTE permission to this object
     */
    public boolean hasExecute() {
        return getHelper().hasExecute();
    }

    /**
     * @throws SecurityException if the current user is not allowed EXECUTE to this object
     */
    public void assertExecute() throws SecurityException {
        getHelper().assertExecute();
    }
}
