/*
 * A shared single instance gives the agent upgrade jar's download URL, built from the configured
 * external URL, and its fixed relative file path.
 */
package com.torrotix.ds.subsys.deploy.agent;

import com.torrotix.ds.subsys.system.SystemConfiguration;

public class UpgradeHelper {

    private static UpgradeHelper instance = new UpgradeHelper();
    private static String jarOffset = "rest/agent/upgradeJar";
    private static String jarLocation = "../opt/air-agentupgrade.jar";

    public static UpgradeHelper getInstance() {
        return UpgradeHelper.instance;
    }

    public String getJarUrl() {
        SystemConfiguration config = SystemConfiguration.getInstance();
        String webUrl = config.getExternalURL();
        String jarUrl = webUrl;
        // Adds a slash only when one is missing, so an external URL ending in "/ds" or "/ds/" both
        // give ".../ds/rest/agent/upgradeJar".
        if (!jarUrl.endsWith("/")) {
            jarUrl += "/";
        }
        jarUrl += jarOffset;
        return jarUrl;
    }

    public String getJarLocation() {
        return UpgradeHelper.jarLocation;
    }

}
