/*
 * Resolves a request parameter to an ApplicationProcessRequest by id only, using the deploy
 * runtime factory fetched in each non-delegating constructor. There is no name fallback.
 */
package com.torrotix.ds.web.param.deploy;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

public class ApplicationProcessRequestParam extends AbstractParam<ApplicationProcessRequest> {
    
    private final DeployRuntimeFactory deployRuntimeFactory;
    
    public ApplicationProcessRequestParam(ApplicationProcessRequest value) {
        super(value);
        this.deployRuntimeFactory = FactoryLookup.getDeployRuntimeFactory();
    }
    
    
    public ApplicationProcessRequestParam(String param) throws WebApplicationException {
        super(param);
        this.deployRuntimeFactory = FactoryLookup.getDeployRuntimeFactory();        
    }
    
    public ApplicationProcessRequestParam(UUID uuid) throws WebApplicationException {
        this(uuid.toString());
    }


    @Override
    protected ApplicationProcessRequest parse(String param) throws Throwable {
        // For text that is not a UUID, UUID.fromString throws IllegalArgumentException out of
        // parse, so a malformed value never reaches the factory or the not-found message.
        final UUID id = UUID.fromString(param);
        ApplicationProcessRequest result = deployRuntimeFactory.getApplicationProcessRequest(id);
        if (result == null) {
            // The message shows the parsed id in the UUID's canonical lowercase form.
            throwNotFoundException("No application process request with id " + id);
        }
        return result;
    }
}
