/*
 * Resolves a request parameter to a Snapshot. Text that parses as a UUID is looked up by id
 * through the snapshot factory, while other text is taken as a snapshot name within the
 * Application given to setApplication. Without an application, a name cannot match and the result
 * is reported as not found. The not-found message names the application when one is set.
 */
package com.torrotix.ds.web.param.deploy;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.SnapshotFactory;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

public class SnapshotParam extends AbstractParam<Snapshot> {
    
    private final SnapshotFactory snapshotFactory;
    /**
     * Package-visible and null until setApplication is called; parse reads it both for name
     * lookups and for the error text.
     */
    Application application;
    
    
    public SnapshotParam(Snapshot value) {
        super(value);
        this.snapshotFactory = FactoryLookup.getSnapshotFactory();
    }
    
    
    public SnapshotParam(UUID value) {
        this(value.toString());
    }
    
    
    public SnapshotParam(String param) throws WebApplicationException {
        super(param);
        this.snapshotFactory = FactoryLookup.getSnapshotFactory();
    }
    
    
    public void setApplication(Application application) {
        this.application = application;
    }
    
    
    @Override
    protected Snapshot parse(String param) throws Throwable {
        Snapshot result = null;

        // try to convert the param to a UUID
        try {
            final UUID id = UUID.fromString(param);
            // An IllegalArgumentException from getSnapshotForId also falls through to the name
            // branch.
            result = snapshotFactory.getSnapshotForId(id);
        }
        catch (IllegalArgumentException e) {
            // not a UUID, so look it up by name in the set application
            if (application != null) {
                // A name lookup only works if the application was set before parse runs.
                result = application.getSnapshot(param);
            }
        }
        
        if (result == null) {
            String message;
            if (application == null) {
                message = "No snapshot with id or name " + param;
            }
            else {
                message = "No snapshot with id or name \"" + param + "\" exists in application " 
                    + application.getName();
            }
            throwNotFoundException(message);
        }

        return result;
    }
}
