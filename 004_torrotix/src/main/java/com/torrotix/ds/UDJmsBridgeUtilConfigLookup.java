/*
 * Holds one static UDJmsBridgeUtilConfig: init replaces it and get returns it, null until init
 * runs.
 */
package com.torrotix.ds;

import com.torrotix.ds.subsys.deploy.agent.jms.UDJmsBridgeUtilConfig;

public class UDJmsBridgeUtilConfigLookup {

    private static UDJmsBridgeUtilConfig config;

    public static synchronized void init(UDJmsBridgeUtilConfig bridgeUtilConfig) {
        config = bridgeUtilConfig;
    }

    public static synchronized UDJmsBridgeUtilConfig get() {
        return config;
    }
}
