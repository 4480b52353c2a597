/*
 * Turns a path or query string into a lock request and accepts only a UUID, with no fallback to a
 * name. Each parse asks FactoryLookup again for the lock request factory instead of keeping one in
 * a field.
 */
package com.torrotix.ds.web.param.lock;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.locking.LockRequest;
import com.torrotix.ds.subsys.locking.LockRequestFactory;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class LockRequestParam extends AbstractParam<LockRequest> {
    public LockRequestParam(LockRequest value) {
        super(value);
    }

    public LockRequestParam(String param) throws WebApplicationException {
        super(param);
    }

    public LockRequestParam(UUID param) {
        // Delegates through toString, so a null UUID fails here with a NullPointerException before
        // any lookup runs.
        this(param.toString());
    }

    @Override
    protected LockRequest parse(String param) throws Throwable {
        // UUID.fromString throws IllegalArgumentException for text that is not a UUID, so such
        // input never reaches the factory and never gets the 404 built below.
        UUID lockId = UUID.fromString(param);

        LockRequest result = getLockRequestFactory().getLockRequestForId(lockId);

        if (result == null) {
            throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).entity("No lock with id " + param).build());
        }

        return result;
    }

    private LockRequestFactory getLockRequestFactory() {
        return FactoryLookup.getLockRequestFactory();
    }
}
