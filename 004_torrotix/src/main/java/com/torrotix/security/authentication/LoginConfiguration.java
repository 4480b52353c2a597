/*
 * Supplies JAAS login module entries built fresh on every lookup from the enabled authentication
 * realms, ignoring the application name asked for. Each realm gives one SUFFICIENT entry, so the
 * first module to succeed completes the login, and a realm's module receives its own realm object
 * in its options under AUTH_REALM_OPTION.
 */
package com.torrotix.security.authentication;

import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.SecurityConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * Handles an in-memory dynamic JAAS configuration.
 */
public class LoginConfiguration extends Configuration {
    public static final String AUTH_REALM_OPTION = "AuthenticationRealm";
    public static final String SECONDARY_REALMS = "SecondStageRealms";

    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String applicationName) {
        AppConfigurationEntry[] result = null;

        try {
            final List<AuthenticationRealm> realms =
                    SecurityConfiguration.getAuthenticationRealmFactory().getEnabledAuthenticationRealms();
            final List<AppConfigurationEntry> entryList = new ArrayList<AppConfigurationEntry>();

            // Create a login module entry for each enabled realm.
            for (AuthenticationRealm realm : realms) {
                // Setup the entry options for the realm.
                final Map<String, Object> map = new HashMap<String, Object>();
                // The realm object itself goes into the options, so the login module reads its
                // settings from the realm.
                map.put(AUTH_REALM_OPTION, realm);

                // Create the entry and add it to the list.
                final AppConfigurationEntry entry = new AppConfigurationEntry(
                        realm.getLoginModuleClassName(),
                        AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT,
                        map);

                entryList.add(entry);
            }

            // With no enabled realms this is an empty array, not null.
            result = entryList.toArray(new AppConfigurationEntry[entryList.size()]);
        }
        catch (SecurityException e) {
            // SecurityException is rethrown as is so it is not wrapped twice; any other exception
            // is wrapped in a SecurityException.
            throw e;
        }
        catch (Exception e) {
            throw new SecurityException(e.getMessage(), e);
        }

        return result;
    }

    /**
     * Nothing needs reloading, because entries are rebuilt on each call.
     */
    @Override
    public void refresh() {
    }
}
