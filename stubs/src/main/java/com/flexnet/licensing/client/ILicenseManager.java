/*
 * Stand-in for the licence-server client library of this package, which no reachable registry
 * serves. Only the members the project calls are here. No licence server is reachable through it:
 * every licence request fails, whatever key, setting or date is given.
 */
package com.flexnet.licensing.client;

import com.flexnet.lm.FlxException;

/**
 * Builds capability requests, reads the answers and acquires licences.
 */
public interface ILicenseManager {

    void setHostName(String hostName) throws FlxException;

    void setHostType(String hostType) throws FlxException;

    ICapabilityRequestOptions createCapabilityRequestOptions() throws FlxException;

    byte[] generateCapabilityRequest(ICapabilityRequestOptions options) throws FlxException;

    ICapabilityResponseData getResponseDetails(byte[] response) throws FlxException;

    ICapabilityResponseData processCapabilityResponse(byte[] response) throws FlxException;

    ILicense acquire(String feature, String version, int count) throws FlxException;

    void returnLicense(ILicense license) throws FlxException;
}
