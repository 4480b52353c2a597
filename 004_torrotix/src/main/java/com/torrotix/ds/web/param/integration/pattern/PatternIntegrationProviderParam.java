/*
 * Resolves a request parameter string to a pattern integration provider, trying it first as a UUID
 * and otherwise as a provider name. The factory is fetched from FactoryLookup once per instance. A
 * string that matches nothing ends in a 404 response instead of a null value.
 */
package com.torrotix.ds.web.param.integration.pattern;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProvider;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProviderFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class PatternIntegrationProviderParam extends AbstractParam<PatternIntegrationProvider> {

    private final PatternIntegrationProviderFactory patternIntegrationProviderFactory;

    {
        // Instance initializers run for every constructor, so the value form and the string form
        // both hold the factory that parse uses for its two lookup branches.
        patternIntegrationProviderFactory = FactoryLookup.getPatternIntegrationProviderFactory();
    }

    public PatternIntegrationProviderParam(PatternIntegrationProvider value) {
        super(value);
    }

    public PatternIntegrationProviderParam(String param) throws WebApplicationException {
        super(param);
    }

    @Override
    protected PatternIntegrationProvider parse(String param) throws Throwable {
        UUID id = attemptUUIDConversion(param);

        PatternIntegrationProvider result;

        // A string in canonical UUID form goes to the id lookup, and any other text, such as a
        // plain name, is searched as a provider name.
        if (id != null) {
            result = patternIntegrationProviderFactory.getIntegrationProviderForId(id);
        }
        else {
            result = patternIntegrationProviderFactory.getIntegrationProviderForName(param);
        }

        if (result == null) {
            // The raw param is echoed as it was given, so the message says "name" even when the
            // lookup was by id.
            throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).entity("No " + PatternIntegrationProvider.class.getSimpleName()
                    + " with name " + param).build());
        }

        return result;
    }
}
