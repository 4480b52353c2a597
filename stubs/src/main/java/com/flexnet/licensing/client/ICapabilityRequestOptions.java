/*
 * Stand-in for the licence-server client library of this package, which no reachable registry
 * serves. Only the members the project calls are here. No licence server is reachable through it:
 * every licence request fails, whatever key, setting or date is given.
 */
package com.flexnet.licensing.client;

import com.flexnet.lm.SharedConstants;

/**
 * The options of a capability request. The stand-in never produces one.
 */
public interface ICapabilityRequestOptions {

    void setRequestOperation(SharedConstants.RequestOperation operation);

    void forceResponse();

    void requestAllFeatures();

    void setBorrowInterval(int interval);

    void setBorrowUnits(SharedConstants.ExpirationUnits units);

    void addDesiredFeature(String name, String version, int count);
}
