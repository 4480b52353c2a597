/*
 * Resolves a request parameter to an Application, by id when the text converts to a UUID and by
 * name otherwise. Each constructor that does not delegate takes the factory from FactoryLookup,
 * and parse reports a missing application through throwNotFoundException.
 */
package com.torrotix.ds.web.param.deploy;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

public class ApplicationParam extends AbstractParam<Application> {
     
    private final ApplicationFactory applicationFactory;
    
    public ApplicationParam(Application value) {
        super(value);
        applicationFactory = FactoryLookup.getApplicationFactory();
    }
    
    
    public ApplicationParam(String param) throws WebApplicationException {
        super(param);
        applicationFactory = FactoryLookup.getApplicationFactory();        
    }
    
    public ApplicationParam(UUID uuid) throws WebApplicationException {
        this(uuid.toString());
    }


    @Override
    protected Application parse(String param) throws Throwable {
        Application result;
        
        // A null here is treated as "not a UUID", so text like "web-app" goes to the name lookup
        // instead of failing.
        UUID id = attemptUUIDConversion(param);
        if (id != null) {
            result = applicationFactory.getApplicationForId(id);
        }
        else {
            result = applicationFactory.getApplicationForName(param);
        }
        
        if (result == null) {
            // The message carries the original text, not the parsed id.
            throwNotFoundException("No application for " + param);
        }
        return result;
    }
}
