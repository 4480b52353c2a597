/*
 * Tracks agent licenses for one feature on a FlexNet license server over HTTP. Build an instance
 * with withDefaults, then call initialize with the server URL. That sends a PREVIEW capability
 * request and keeps the matching feature, whose presence marks the wrapper as initialized and
 * supplies the maximum count. syncLicenses needs that state. It borrows up to that maximum for a
 * fixed interval and stores the returned feature for getCurrentLicenseCount. It then acquires the
 * same count and returns it. Calling getMaxLicenseCount or syncLicenses before a successful
 * initialize throws a RuntimeException.
 */
package com.torrotix.ds.subsys.deploy.license.hcl;

import com.flexnet.licensing.client.ICapabilityRequestOptions;
import com.flexnet.licensing.client.ICapabilityResponseData;
import com.flexnet.licensing.client.IFeature;
import com.flexnet.licensing.client.ILicense;
import com.flexnet.licensing.client.ILicenseManager;
import com.flexnet.licensing.client.ILicensing;
import com.flexnet.licensing.client.LicensingFactory;
import com.flexnet.lm.FlxException;
import com.flexnet.lm.SharedConstants;
import com.flexnet.lm.net.Comm;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseType;

import java.util.List;
import java.util.NoSuchElementException;

import org.apache.log4j.Logger;

public class FlexNetWrapper {
    private final ILicenseManager licenseManager;
    private final FlexNetCommWrapper flexnetCommWrapper;

    private static final Logger log = Logger.getLogger(FlexNetWrapper.class);
    /**
     * Both the preview and the checkout filter server features by this name.
     */
    private final String featureName = UCDLicenseType.HCL_AUTHORIZED.getFeatureString();
    private final String version = "1.0";
    /**
     * Each checkout borrows the licenses for 180 units of borrowUnits, which is seconds.
     */
    private final int borrowInterval = 180;
    private final SharedConstants.ExpirationUnits borrowUnits = SharedConstants.ExpirationUnits.SECOND;

    private String serverUrl;
    /**
     * Non-null only after a successful preview; isInitialized depends on that.
     */
    private IFeature previewAgentFeature;
    /**
     * Holds the feature from the last checkout, or null before the first syncLicenses.
     */
    private IFeature agentFeature;

    /**
     * A FlxException while setting up the manager becomes an unchecked RuntimeException, so
     * construction either fully succeeds or throws.
     */
    private FlexNetWrapper(ILicensing licensing, FlexNetCommWrapper comm) {
        this.flexnetCommWrapper = comm;
        try {
            this.licenseManager = licensing.getLicenseManager();
            licenseManager.setHostName("TorroTix Deploy");
            licenseManager.setHostType("FLX_CLIENT");
        }
        catch (FlxException e) {
            throw new RuntimeException("Error configuring licensing", e);
        }
    }

    /**
     * Passes override as the third argument of the licensing factory, and turns factory failures
     * into a RuntimeException.
     */
    public static FlexNetWrapper withDefaults(String override) {
        try {
            ILicensing licensing = LicensingFactory.getLicensing(IdentityClient.IDENTITY_DATA, null, override);
            return new FlexNetWrapper(licensing, new FlexNetCommWrapper());
        } catch (FlxException e) {
            throw new RuntimeException("Error configuring licensing", e);
        }
    }
    /**
     * Package-private factory that lets callers in the package supply their own licensing and comm
     * objects.
     */
    static FlexNetWrapper withILicensing(ILicensing licensing, FlexNetCommWrapper ucdCom) {
        return new FlexNetWrapper(licensing, ucdCom);
    }

    /**
     * The URL is stored even when null or empty, but then no preview runs and the wrapper stays
     * uninitialized. Preview failures are logged, not thrown, so callers must check isInitialized.
     */
    public void initialize(String serverUrl) {
        this.serverUrl = serverUrl;

        if (serverUrl != null && serverUrl.length() > 0) {
            try {
                previewAgentFeature = getAgentFeaturePreview();
            }
            catch (NoSuchElementException e) {
                log.error("Agent feature not found on the license server.");
            }
            catch (FlxException e) {
                log.error("Could not establish connection to license server.");
            }
            catch (UnsatisfiedLinkError e) {
                log.error("Failed to load FlxCore library. Ensure it's in PATH (Windows) or LD_LIBRARY_PATH (other platforms).");
            }
        }
    }

    public boolean isInitialized() {
        return previewAgentFeature != null;
    }

    public void assertInitialized() {
        if (!isInitialized()) {
            throw new RuntimeException("The connection to the license server has not been initialized");
        }
    }

    /**
     * Reports the checked-out count, or 0 when no checkout has happened or the last one has
     * expired.
     */
    public int getCurrentLicenseCount() {
        if (agentFeature != null  && !agentFeature.getAcquisitionStatus().equals(IFeature.AcquisitionStatus.EXPIRED)) {
            return (int) agentFeature.getMaxCount();
        }

        return 0;
    }

    /**
     * The maximum comes from the preview taken at initialize and does not change until initialize
     * runs again.
     */
    public int getMaxLicenseCount() {
        assertInitialized();
        return (int) previewAgentFeature.getMaxCount();
    }

    /**
     * If no feature has the expected name, get throws NoSuchElementException, which initialize
     * catches and logs.
     */
    private IFeature getAgentFeaturePreview() throws FlxException {
        return previewFeatures()
                .stream()
                .filter(feature -> feature.getName().equals(featureName))
                .findFirst()
                .get();
    }

    /**
     * A PREVIEW asks which features the server offers without checking any out. The reply is read
     * with getResponseDetails, whereas a checkout goes through processCapabilityResponse.
     */
    private List<IFeature> previewFeatures() throws FlxException {
        log.debug("Requesting agent feature preview");

        ICapabilityRequestOptions options = licenseManager.createCapabilityRequestOptions();
        options.setRequestOperation(SharedConstants.RequestOperation.PREVIEW);
        options.forceResponse();
        options.requestAllFeatures();

        byte[] requestData = licenseManager.generateCapabilityRequest(options);
        byte[] responseData = sendRequest( requestData, serverUrl);
        ICapabilityResponseData responseDetails = licenseManager.getResponseDetails(responseData);

        return responseDetails.getFeatures();
    }

    /**
     * Unlike the preview path, a missing feature here throws NoSuchElementException straight out
     * of syncLicenses.
     */
    private IFeature getAgentFeatureFromResponse(ICapabilityResponseData responseData) throws FlxException {
        return responseData
                .getFeatures()
                .stream()
                .filter(feature -> feature.getName().equals(featureName))
                .findFirst()
                .get();
    }

    /**
     * On a null or empty reply it returns the previously stored feature, which may be null.
     * Otherwise the manager processes the reply and the matching feature is returned.
     */
    private IFeature checkOutLicenses(int count) throws FlxException {
        log.debug(String.format("Checking out %d agent licenses, this will refresh existing licenses.", count));
        ICapabilityRequestOptions options = licenseManager.createCapabilityRequestOptions();
        options.setBorrowInterval(borrowInterval);
        options.setBorrowUnits(borrowUnits);

        options.addDesiredFeature(featureName, this.version, count);
        byte[] requestData = licenseManager.generateCapabilityRequest(options);
        byte[] responseData = sendRequest(requestData, serverUrl);
        if (null == responseData || 0 == responseData.length) {
            log.debug("Got empty response data from the server, using existing agent feature");
            return agentFeature;
        }
        ICapabilityResponseData responseDetails = licenseManager.processCapabilityResponse(responseData);

        return getAgentFeatureFromResponse(responseDetails);
    }

    /**
     * Acquires the requested count and returns it at once, so no acquisition is held after the
     * call.
     */
    private void acquireLicense(int countRequested) throws FlxException {
        assertInitialized();
        log.debug("Acquiring " + countRequested + " instances of the feature: " + featureName );
        ILicense license = licenseManager.acquire(featureName, this.version, countRequested);
        licenseManager.returnLicense(license);
    }

    /**
     * Example: if the preview maximum is 10 and 25 are requested, the count is logged and clamped
     * to 10. Then 10 are checked out and 10 are acquired and returned. A request of 0 or less
     * throws IllegalArgumentException before any server call.
     */
    public void syncLicenses(int countRequested) throws FlxException {
        log.debug(String.format("syncLicenses(%d)", countRequested));
        assertInitialized();
        if (countRequested <= 0) {
            throw new IllegalArgumentException("Cannot refresh 0 or fewer liceses");
        }

        int maxCount = getMaxLicenseCount();
        if (countRequested > maxCount) {
            log.error(String.format("Attempted to accuire more licenses than available, %d requested, %d available", countRequested,  maxCount));
            countRequested = maxCount;
        }

        agentFeature = checkOutLicenses(countRequested);
        if (agentFeature != null) {
            log.debug(String.format("AgentFeature acquisitionStatus %s, availableAcquisitionCount %d, count: %d, maxCount: %d, expiration: %s, isMetered: %b", agentFeature.getAcquisitionStatus(), agentFeature.getAvailableAcquisitionCount(), agentFeature.getCount(), agentFeature.getMaxCount(), agentFeature.getExpiration().toString(), agentFeature.isMetered()));
            log.debug("Capability Request Expiration: " + agentFeature.getExpiration());
        }

        // Acquire the licenses and hand them straight back
        acquireLicense(countRequested);
    }

    /**
     * Opens a new HTTP comm for each request. A FlxException is printed and null is returned, so
     * callers receive null instead of an exception.
     */
    private byte[] sendRequest( byte[] request, String uri ) {
        byte[] response = null;

        try {
            Comm httpConnection = flexnetCommWrapper.getHttpInstance(uri);
            response = httpConnection.sendBinaryMessage( request );
        }
        catch (FlxException e) {
            e.printStackTrace();
        }

        return response;
    }

}
