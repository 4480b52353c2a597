/*
 * Turns a path parameter into a UDApiKey, accepting either the key value or the key's UUID. The
 * UUID and UDApiKey constructors reduce their argument to the id string, so they resolve through
 * the same path.
 */
package com.torrotix.ds.web.rest.apikey;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.agent.jms.UDApiKey;
import com.torrotix.ds.subsys.deploy.agent.jms.UDApiKeyFactory;

import java.util.UUID;

public class APIKeyParam
    extends AbstractParam<UDApiKey> {

    public APIKeyParam(String param) {
        super(param);
    }

    public APIKeyParam(UUID id) {
        this(id.toString());
    }

    public APIKeyParam(UDApiKey key) {
        this(key.getId().toString());
    }

    @Override
    protected UDApiKey parse(String param) throws Throwable {
        // The key value is tried first. Only when that finds nothing is the text parsed as a UUID.
        // Text that is not a UUID raises a TranslatableException, while a valid UUID that matches
        // nothing returns null.
        UDApiKey result = getApiKeyFactory().getUDApiKeyByApiKey(param);
        if (result == null) {
            try {
                result = getApiKeyFactory().getUDApiKeyById(UUID.fromString(param));
            }
            catch (IllegalArgumentException e) {
                throw new TranslatableException("Could not find apikey with param %s", param, e);
            }
        }
        return result;
    }

    private UDApiKeyFactory getApiKeyFactory() {
        return FactoryLookup.getUDApiKeyFactory();
    }

}
