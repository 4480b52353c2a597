/*
 * Maps a parameter string to an automation plugin. It looks the plugin up by id when the string
 * converts to a UUID, and otherwise by name, where the latest plugin with that name is chosen. The
 * factory is fetched from FactoryLookup on each call rather than stored.
 */
package com.torrotix.ds.web.param.plugin;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.automation.AutomationPlugin;
import com.torrotix.ds.plugin.automation.AutomationPluginFactory;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

public class AutomationPluginParam extends AbstractParam<AutomationPlugin> {

    public AutomationPluginParam(AutomationPlugin value) {
        super(value);
    }

    public AutomationPluginParam(String param) throws WebApplicationException {
        super(param);
    }

    @Override
    protected AutomationPlugin parse(String param) throws Throwable {
        UUID id = attemptUUIDConversion(param);

        AutomationPlugin result;
        if (id != null) {
            result = getAutomationPluginFactory().getPluginForId(id);
        }
        else {
            // A name lookup returns only the latest plugin registered under that name, so a name
            // shared by several plugins still yields one result.
            result = getAutomationPluginFactory().getLatestPluginForName(param);
        }

        if (result == null) {
            // The same "with name" wording is used whether the missing key was an id or a name.
            throwNotFoundException("No " + AutomationPlugin.class.getSimpleName() + " with name " + param);
        }

        return result;
    }

    private AutomationPluginFactory getAutomationPluginFactory() {
        return FactoryLookup.getAutomationPluginFactory();
    }
}
