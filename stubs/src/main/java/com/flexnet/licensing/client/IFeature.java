/*
 * Stand-in for the licence-server client library of this package, which no reachable registry
 * serves. Only the members the project calls are here. No licence server is reachable through it:
 * every licence request fails, whatever key, setting or date is given.
 */
package com.flexnet.licensing.client;

import java.util.Date;

/**
 * A feature a licence server offers or has granted. The stand-in never produces one.
 */
public interface IFeature {

    enum AcquisitionStatus {
        EXPIRED
    }

    String getName();

    AcquisitionStatus getAcquisitionStatus();

    long getMaxCount();

    long getCount();

    long getAvailableAcquisitionCount();

    Date getExpiration();

    boolean isMetered();
}
