/*
 * Maps a parameter string to a source configuration plugin, by id when it converts to a UUID and
 * otherwise by name. For a name it picks the latest plugin carrying that name. The factory comes
 * from FactoryLookup on every call, and an unmatched string is reported through the inherited
 * not-found helper.
 */
package com.torrotix.ds.web.param.plugin;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.source.SourceConfigPlugin;
import com.torrotix.ds.plugin.source.SourceConfigPluginFactory;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

public class SourceConfigPluginParam extends AbstractParam<SourceConfigPlugin> {

    public SourceConfigPluginParam(SourceConfigPlugin value) {
        super(value);
    }

    public SourceConfigPluginParam(String param) throws WebApplicationException {
        super(param);
    }

    @Override
    protected SourceConfigPlugin parse(String param) throws Throwable {
        UUID id = attemptUUIDConversion(param);

        SourceConfigPlugin result;
        if (id != null) {
            result = getSourceConfigPluginFactory().getPluginForId(id);
        }
        else {
            // Several plugins may share a name, so this branch returns only the latest one for it
            // and never a list.
            result = getSourceConfigPluginFactory().getLatestPluginForName(param);
        }

        if (result == null) {
            // The message keeps the "with name" wording for an id that found nothing, because
            // param is echoed unchanged.
            throwNotFoundException("No " + SourceConfigPlugin.class.getSimpleName() + " with " + "name " + param);
        }

        return result;
    }

    private SourceConfigPluginFactory getSourceConfigPluginFactory() {
        return FactoryLookup.getSourceConfigPluginFactory();
    }
}
