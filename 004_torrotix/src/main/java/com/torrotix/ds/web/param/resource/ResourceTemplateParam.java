/*
 * Maps a parameter to a resource template, by UUID or by name. A name lookup is narrowed by an
 * optional application that is set on the instance after construction. The template factory is
 * fetched from FactoryLookup on each lookup, and an unmatched string produces a 404 response.
 */
package com.torrotix.ds.web.param.resource;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class ResourceTemplateParam extends AbstractParam<ResourceTemplate> {

    /**
     * Starts null and is only changed through setApplication, so a name lookup made before that
     * call passes a null application.
     */
    private Application application;

    {
        application = null;
    }

    public ResourceTemplateParam(ResourceTemplate value) {
        super(value);
    }

    public ResourceTemplateParam(UUID id) {
        this(id.toString());
    }

    public ResourceTemplateParam(String param) throws WebApplicationException {
        super(param);
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    @Override
    protected ResourceTemplate parse(String param) throws Throwable {
        UUID id = attemptUUIDConversion(param);

        ResourceTemplate result;
        if (id != null) {
            result = FactoryLookup.getResourceTemplateFactory().getResourceTemplateForId(id);
        }
        else {
            // Only this branch uses the application, because a UUID names a template on its own.
            result = FactoryLookup.getResourceTemplateFactory().getResourceTemplateForName(param, application);
        }

        if (result == null) {
            throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).entity("No " + ResourceTemplate.class.getSimpleName()
                    + " with id or name " + param).build());
        }

        return result;
    }
}
