package com.torrotix.ds.util.zos;

import com.torrotix.ds.subsys.deploy.config.Version;

/**
 * A version that holds a z/OS artifact, with the deploy action the version takes on it.
 */
public class ZosVersionItem {

    private final Version version;
    private final String action;

    public ZosVersionItem(Version version, String action) {
        this.version = version;
        this.action = action;
    }

    public Version getVersion() {
        return version;
    }

    public String getAction() {
        return action;
    }
}
