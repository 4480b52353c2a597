/*
 * Resolves a parameter to a resource, by UUID or else by path. A path lookup is scoped by an
 * optional resource template held on the instance, which starts null and is changed through
 * setTemplate. An id lookup ignores the template entirely.
 */
package com.torrotix.ds.web.param.resource;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

public class ResourceParam extends AbstractParam<Resource> {

    /**
     * Not final, unlike the factory, so a caller can attach a template after the object is
     * constructed.
     */
    private ResourceTemplate template;
    private final ResourceFactory resourceFactory;

    {
        template = null;
        resourceFactory = FactoryLookup.getResourceFactory();
    }

    public ResourceParam(Resource value) {
        super(value);
    }

    public ResourceParam(String param) throws WebApplicationException {
        super(param);
    }

    public ResourceParam(UUID uuid) throws WebApplicationException {
        this(uuid.toString());
    }

    /**
     * Only a path lookup that runs after this call sees the new template.
     */
    public void setTemplate(ResourceTemplate template) {
        this.template = template;
    }

    @Override
    protected Resource parse(String param) throws Throwable {
        UUID id = attemptUUIDConversion(param);

        Resource result;
        if (id != null) {
            result = resourceFactory.getResourceForId(id);
        }
        else {
            // Any string that is not a UUID, such as a slash-separated path, is resolved under the
            // current template, which is null unless setTemplate ran first.
            result = resourceFactory.getResourceForPath(param, template);
        }

        if (result == null) {
            throwNotFoundException("No resource with id/path " + param);
        }

        return result;
    }
}
