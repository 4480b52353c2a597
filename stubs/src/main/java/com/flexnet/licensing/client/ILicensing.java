/*
 * Stand-in for the licence-server client library of this package, which no reachable registry
 * serves. Only the members the project calls are here. No licence server is reachable through it:
 * every licence request fails, whatever key, setting or date is given.
 */
package com.flexnet.licensing.client;

import com.flexnet.lm.FlxException;

/**
 * The licensing client of one identity.
 */
public interface ILicensing {

    ILicenseManager getLicenseManager() throws FlxException;
}
