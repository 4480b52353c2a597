/*
 * Resolves a request parameter to a Version by UUID only, like VersionParam but through
 * getVersionForIdWithLock. The factory is set by a field initializer, so every constructor gets
 * it.
 */
package com.torrotix.ds.web.param.deploy;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionFactory;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

public class VersionWithLockParam extends AbstractParam<Version> {
    private final VersionFactory versionFactory = FactoryLookup.getVersionFactory();

    public VersionWithLockParam(Version value) {
        super(value);
    }

    public VersionWithLockParam(String param) throws WebApplicationException {
        super(param);
    }


    public VersionWithLockParam(UUID id) {
        this(id.toString());
    }


    @Override
    protected Version parse(String param) throws Throwable {
        Version result = null;
        // Non-UUID text leaves result null and yields the message "No version with id null".
        UUID id = attemptUUIDConversion(param);
        if (id != null) {
            // The locking lookup is the only difference from VersionParam's parse.
            result = versionFactory.getVersionForIdWithLock(id);
        }

        if (result == null) {
            throwNotFoundException("No version with id " + id);
        }
        return result;
    }
}
