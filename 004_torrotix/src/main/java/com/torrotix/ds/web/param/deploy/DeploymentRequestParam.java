/*
 * Resolves a request parameter to a DeploymentRequest by UUID, then checks environment read access
 * on that request's root request. The factory is looked up on each use.
 */
package com.torrotix.ds.web.param.deploy;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.DeploymentRequest;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

public class DeploymentRequestParam extends AbstractParam<DeploymentRequest> {
    
    public DeploymentRequestParam(DeploymentRequest value) {
        super(value);
    }
    
    public DeploymentRequestParam(String param) throws WebApplicationException {
        super(param);
    }
    
    
    public DeploymentRequestParam(UUID id) {
        this(id.toString());
    }


    @Override
    protected DeploymentRequest parse(String param) throws Throwable {
        // Non-UUID text makes UUID.fromString throw IllegalArgumentException; there is no name
        // lookup.
        final UUID id = UUID.fromString(param);
        DeploymentRequest result = getDeployRuntimeFactory().getDeploymentRequest(id);
        if (result == null) {
            throwNotFoundException("No deployment request with id " + id);
        }
        // The check targets the root request, so a child request is allowed or refused by its
        // root's environment.
        result.getRootRequest().assertReadEnvironment();
        return result;
    }
    
    
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
}
