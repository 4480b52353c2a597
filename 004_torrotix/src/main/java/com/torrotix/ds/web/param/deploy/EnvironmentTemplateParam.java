/*
 * Resolves a request parameter to an EnvironmentTemplate by UUID only. It overrides
 * throwNotFoundException, so every not-found case here ends in a 404 with the message text as a
 * plain-text body.
 */
package com.torrotix.ds.web.param.deploy;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class EnvironmentTemplateParam extends AbstractParam<EnvironmentTemplate> {
    
    public EnvironmentTemplateParam(EnvironmentTemplate value) {
        super(value);
    }
    
    public EnvironmentTemplateParam(String param) throws WebApplicationException {
        super(param);
    }


    @Override
    protected EnvironmentTemplate parse(String param) throws Throwable {
        EnvironmentTemplate result = null;
        UUID id = attemptUUIDConversion(param);
        if (id == null) {
            // The override always throws, so control never continues past this call with a null
            // id.
            throwNotFoundException("Invalid UUID: " + param);
        }
        else {
            result = FactoryLookup.getEnvironmentTemplateFactory().getEnvironmentTemplateById(id);
        }
        
        if (result == null) {
            // Reached only for a UUID that matches no template.
            throwNotFoundException("No environment template for " + param);
        }
        return result;
    }


    /**
     * The WebApplicationException carries an IllegalArgumentException as its cause and a NOT_FOUND
     * response whose entity is the same text, typed text/plain.
     */
    @Override
    protected void throwNotFoundException(String responseText) {
        throw new WebApplicationException(
                new IllegalArgumentException(responseText),
                Response.status(Response.Status.NOT_FOUND)
                    .entity(responseText)
                    .type(MediaType.TEXT_PLAIN_TYPE)
                    .build());
    }
}
