/*
 * Resolves a parameter to a resource role, treating it as an id when it parses as a UUID and as a
 * role name otherwise. The resource factory is looked up once per instance in an initializer that
 * every constructor shares.
 */
package com.torrotix.ds.web.param.resource;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

public class ResourceRoleParam extends AbstractParam<ResourceRole> {

    private final ResourceFactory resourceFactory;

    {
        resourceFactory = FactoryLookup.getResourceFactory();
    }

    public ResourceRoleParam(ResourceRole value) {
        super(value);
    }

    public ResourceRoleParam(String param) throws WebApplicationException {
        super(param);
    }

    public ResourceRoleParam(UUID uuid) throws WebApplicationException {
        // Delegates through toString, so a UUID-built param goes through the same string parse as
        // any other.
        this(uuid.toString());
    }

    @Override
    protected ResourceRole parse(String param) throws Throwable {
        ResourceRole result;

        try {
            // Both calls sit inside the try block, so an IllegalArgumentException raised by
            // getResourceRoleForId would also send the input on to the name lookup.
            UUID id = UUID.fromString(param);
            result = resourceFactory.getResourceRoleForId(id);
        }
        catch (IllegalArgumentException e) {
            // not a UUID, so look the role up by name
            result = resourceFactory.getResourceRoleForName(param);
        }

        if (result == null) {
            throwNotFoundException("No resource role with id or name " + param);
        }

        return result;
    }
}
