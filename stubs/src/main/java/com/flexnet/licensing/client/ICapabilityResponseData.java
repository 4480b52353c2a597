/*
 * Stand-in for the licence-server client library of this package, which no reachable registry
 * serves. Only the members the project calls are here. No licence server is reachable through it:
 * every licence request fails, whatever key, setting or date is given.
 */
package com.flexnet.licensing.client;

import java.util.List;

/**
 * A licence server's answer to a capability request. The stand-in never produces one.
 */
public interface ICapabilityResponseData {

    List<IFeature> getFeatures();
}
