/*
 * Resolves a request parameter to an Environment by UUID only. Text that is not a UUID goes to
 * throwNotFoundException as invalid rather than to a name lookup, and a null from the id lookup is
 * reported the same way.
 */
package com.torrotix.ds.web.param.deploy;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

public class EnvironmentParam extends AbstractParam<Environment> {
     
    private final EnvironmentFactory environmentFactory;
    
    public EnvironmentParam(Environment value) {
        super(value);
        environmentFactory = FactoryLookup.getEnvironmentFactory();
    }
    
    
    public EnvironmentParam(String param) throws WebApplicationException {
        super(param);
        environmentFactory = FactoryLookup.getEnvironmentFactory();        
    }
    
    
    public EnvironmentParam(UUID param) throws WebApplicationException {
        this(param.toString());
    }


    @Override
    protected Environment parse(String param) throws Throwable {
        Environment result = null;
        
        UUID id = attemptUUIDConversion(param);
        // For example, "prod" gives a null id and the message "Invalid UUID: prod".
        if (id == null) {
            throwNotFoundException("Invalid UUID: " + param);
        }
        else {
            result = environmentFactory.getEnvironmentForId(id);
        }
        
        if (result == null) {
            // The message reports the parsed id, so a well-formed but unknown UUID appears in its
            // canonical lowercase form.
            throwNotFoundException("No environment with id " + id);
        }
        return result;
    }
}
