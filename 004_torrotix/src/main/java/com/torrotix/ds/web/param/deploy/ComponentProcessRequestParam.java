/*
 * Resolves a request parameter to a ComponentProcessRequest by UUID only, then calls assertRead on
 * it before returning it. The factory is fetched from FactoryLookup on each use.
 */
package com.torrotix.ds.web.param.deploy;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

public class ComponentProcessRequestParam extends AbstractParam<ComponentProcessRequest> {
     
    public ComponentProcessRequestParam(ComponentProcessRequest value) {
        super(value);
    }
    
    public ComponentProcessRequestParam(String param) throws WebApplicationException {
        super(param);
    }

    @Override
    protected ComponentProcessRequest parse(String param) throws Throwable {
        ComponentProcessRequest result = null;
        
        // Without a UUID no lookup happens: result stays null and the message reads "No component
        // process request with id null".
        UUID id = attemptUUIDConversion(param);
        if (id != null) {
            result = getDeployRuntimeFactory().getComponentProcessRequest(id);
        }
        
        if (result == null) {
            throwNotFoundException("No component process request with id " + id);
        }
        // assertRead is called on the found request before parse returns it.
        result.assertRead();
        return result;
    }
    
    
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
}
