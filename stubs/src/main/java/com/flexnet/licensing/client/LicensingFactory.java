/*
 * Stand-in for the licence-server client library of this package, which no reachable registry
 * serves. Only the members the project calls are here. No licence server is reachable through it:
 * every licence request fails, whatever key, setting or date is given.
 */
package com.flexnet.licensing.client;

import com.flexnet.lm.FlxException;

/**
 * Makes the licensing client. Its licence manager accepts the host name and type and refuses
 * every request: no capability request can be made, no answer read and no licence acquired.
 */
public final class LicensingFactory {

    private LicensingFactory() {
    }

    public static ILicensing getLicensing(byte[] identityData, String storagePath, String hostId)
            throws FlxException {
        return new ILicensing() {
            @Override
            public ILicenseManager getLicenseManager() {
                return new RefusingLicenseManager();
            }
        };
    }

    private static class RefusingLicenseManager implements ILicenseManager {

        @Override
        public void setHostName(String hostName) {
        }

        @Override
        public void setHostType(String hostType) {
        }

        @Override
        public ICapabilityRequestOptions createCapabilityRequestOptions() throws FlxException {
            throw refused();
        }

        @Override
        public byte[] generateCapabilityRequest(ICapabilityRequestOptions options)
                throws FlxException {
            throw refused();
        }

        @Override
        public ICapabilityResponseData getResponseDetails(byte[] response) throws FlxException {
            throw refused();
        }

        @Override
        public ICapabilityResponseData processCapabilityResponse(byte[] response)
                throws FlxException {
            throw refused();
        }

        @Override
        public ILicense acquire(String feature, String version, int count) throws FlxException {
            throw refused();
        }

        @Override
        public void returnLicense(ILicense license) throws FlxException {
            throw refused();
        }

        private static FlxException refused() {
            return new FlxException("No licence server is reachable");
        }
    }
}
