/*
 * Resolves a request parameter to a Component, by id when the text converts to a UUID and by name
 * otherwise; a null result goes to throwNotFoundException. The value and string constructors take
 * the factory from FactoryLookup, and the UUID constructor delegates to the string one.
 */
package com.torrotix.ds.web.param.deploy;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

public class ComponentParam extends AbstractParam<Component> {
     
    private final ComponentFactory componentFactory;
    
    public ComponentParam(Component value) {
        super(value);
        componentFactory = FactoryLookup.getComponentFactory();
    }
    
    
    public ComponentParam(UUID param) throws WebApplicationException {
        this(param.toString());
    }
    
    
    public ComponentParam(String param) throws WebApplicationException {
        super(param);
        componentFactory = FactoryLookup.getComponentFactory();        
    }


    @Override
    protected Component parse(String param) throws Throwable {
        Component result;
        
        // A null id means the text was not a UUID, e.g. "frontend", so the name branch runs.
        UUID id = attemptUUIDConversion(param);
        if (id != null) {
            result = componentFactory.getComponentForId(id);
        }
        else {
            result = componentFactory.getComponentForName(param);
        }
        
        if (result == null) {
            throwNotFoundException("No component for " + param);
        }
        return result;
    }
}
