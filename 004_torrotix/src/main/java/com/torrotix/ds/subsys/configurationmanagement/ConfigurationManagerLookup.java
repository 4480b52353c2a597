/*
 * Chooses the configuration management implementation named by the configManagerType system
 * property. The value "conserver" or "origami" maps to a helper class, and get() creates a new
 * instance of it on each call.
 */
package com.torrotix.ds.subsys.configurationmanagement;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.system.SystemPropertyFactory;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ConfigurationManagerLookup {
    private static Logger log = Logger.getLogger(ConfigurationManagerLookup.class);

    /**
     * Keys are the accepted configManagerType values; the static block fills the map once when the
     * class loads.
     */
    static Map<String, Class<? extends ConfigurationManagementInterface>> classMap = new HashMap<>();
    static {
        classMap.put("conserver", UDConfigurationManagementHelper.class);
        classMap.put("origami", OrigamiConfigurationManagementHelper.class);
    }

    public static ConfigurationManagementInterface get() {
        String configManagerType = getSystemPropertyFactory().getSystemPropSheet().getPropValue(
                "configManagerType");
        ConfigurationManagementInterface result = null;
        try {
            // An unset or unmapped type makes classMap.get return null. The resulting exception,
            // like any instantiation failure, is logged and rethrown as a TranslatableException.
            result = classMap.get(configManagerType).newInstance();
        }
        catch (Exception e) {
            log.error("Error finding class for configuration manangement!", e);
            throw new TranslatableException(
                    "Configuration Management is misconfigured! Please check that configManagerType system property is correctly set!",
                    e);
        }
        return result;
    }

    private static SystemPropertyFactory getSystemPropertyFactory() {
        return FactoryLookup.getSystemPropertyFactory();
    }
}
