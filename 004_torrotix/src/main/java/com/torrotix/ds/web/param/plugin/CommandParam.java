/*
 * Resolves a parameter string to an automation command through the automation plugin factory. Only
 * UUIDs are accepted, and any other input is reported as not found.
 */
package com.torrotix.ds.web.param.plugin;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.automation.AutomationPluginFactory;
import com.torrotix.ds.plugin.automation.Command;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class CommandParam extends AbstractParam<Command> {

    public CommandParam(Command value) {
        super(value);
    }

    public CommandParam(String param) throws WebApplicationException {
        super(param);
    }

    @Override
    protected Command parse(String param) throws Throwable {
        UUID id = attemptUUIDConversion(param);

        // Starting at null means a string that is not a UUID skips the lookup and falls into the
        // not-found branch, so text like "restart" gets a 404 rather than a name search.
        Command result = null;
        if (id != null) {
            result = getAutomationPluginFactory().getCommandForId(id);
        }

        if (result == null) {
            // Builds the 404 response directly instead of using the inherited helper, and the text
            // says "name" even though only ids are looked up.
            throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).entity("No " + Command.class.getSimpleName() + " with name " + param).build());
        }

        return result;
    }

    private AutomationPluginFactory getAutomationPluginFactory() {
        return FactoryLookup.getAutomationPluginFactory();
    }
}
