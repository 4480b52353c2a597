/*
 * Resolves a request parameter to a Version by UUID only. The value and string constructors take a
 * VersionFactory from FactoryLookup, and the UUID constructor delegates to the string one.
 */
package com.torrotix.ds.web.param.deploy;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionFactory;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

public class VersionParam extends AbstractParam<Version> {
    private final VersionFactory versionFactory;


    public VersionParam(Version value) {
        super(value);
        versionFactory = FactoryLookup.getVersionFactory();
    }


    public VersionParam(UUID value) {
        this(value.toString());
    }


    public VersionParam(String param) throws WebApplicationException {
        super(param);
        versionFactory = FactoryLookup.getVersionFactory();
    }


    @Override
    protected Version parse(String param) throws Throwable {
        Version result = null;
        // Non-UUID text skips the lookup and leaves result null, so the message reads "No version
        // with id null".
        UUID id = attemptUUIDConversion(param);
        if (id != null) {
            // This is the plain id lookup; VersionWithLockParam uses the locking variant instead.
            result = versionFactory.getVersionForId(id);
        }
        
        if (result == null) {
            throwNotFoundException("No version with id " + id);
        }
        return result;
    }
}
