/*
 * Holds one feature's license checkout at a requested count and tracks the amount it asked for in
 * numLicensesCheckedOut. A change request compares the wanted count with that counter. Lowering
 * checks everything in and then checks out the new count, while raising checks out the new count
 * directly. Each checkout builds a License for the whole target count through the shared
 * UCDLicenseControlFactory. When the library reports the count unavailable, a bisecting retry
 * settles on the largest count it can get between the current holding and the target; any other
 * LicenseException propagates and leaves the counter at its last value.
 */
package com.torrotix.ds.rcl;

import com.ibm.rcl.ibmratl.License;
import com.ibm.rcl.ibmratl.LicenseException;
import com.ibm.rcl.ibmratl.LicenseNotAvailableException;

import org.apache.log4j.Logger;

public class MultiLicenseRCLConnection
{
    private final String featureName;
    private final String licenseKey;

    
    /**
     * Changed only after a check-in or check-out call returns without throwing, or set to 0 when a
     * zero checkout is skipped. It holds what this object requested, not a count read back from
     * the server.
     */
    private int numLicensesCheckedOut = 0;
    
    private static final Logger log = Logger
            .getLogger(MultiLicenseRCLConnection.class);
    
    public MultiLicenseRCLConnection(String featureName, String licenseKey) {
        this.featureName = featureName;
        this.licenseKey = licenseKey;
    }
    
    /*
     * Number of licenses that are checked out but have not been released yet.
     * Does not imply number of available licenses.
     */
    public int getNumberCheckedOutLicenses() {
        return numLicensesCheckedOut;
    }
    
    /*
     * Returns the number of licenses checked out after attempting to change to
     * the desired number.
     */
    public int attemptToChangeLicenseNumber(int numberLicenses)
            throws LicenseException {
        
        // Equal counts make no license call at all.
        if (numberLicenses < numLicensesCheckedOut) {
            decreaseToLicenseNumber(numberLicenses);
        } else if (numberLicenses > numLicensesCheckedOut) {
            increaseToLicenseNumber(numberLicenses);
        } else if (log.isDebugEnabled()) {
            log.debug(String.format("No change in number of licenses (%d), no RLKS action needed.", numberLicenses));
        }
        
        return numLicensesCheckedOut;
    }
    
    public String getFeatureName() {
        return featureName;
    }
    
    private int decreaseToLicenseNumber(int numberLicenses) throws LicenseException {
        if (log.isTraceEnabled()) {
            log.trace(String.format("Attempting to decrease licenses to %d", numberLicenses));
        }
        
        // Check-in comes first, so the counter is 0 before the new checkout, and a refused
        // checkout searches upward from 0. Example: holding 5 and asking for 2 checks all 5 in,
        // then checks out 2.
        doCheckin();
        doCheckout(numberLicenses);
        
        return numLicensesCheckedOut;
    }
    
    private int increaseToLicenseNumber(int desiredNumber) throws LicenseException {
        if (log.isTraceEnabled()) {
            log.trace(String.format("Attempting to increase licenses to %d", desiredNumber));
        }
        
        // No check-in happens here. A single License for the full desired count is requested, and
        // on success the counter is set to that count, not raised by the difference.
        doCheckout(desiredNumber);
        
        return numLicensesCheckedOut;
    }
    
    private void doCheckin() throws LicenseException {
        if (log.isTraceEnabled()) {
            log.trace("Checking in all licenses");
        }
        
        // A License with count 0 is built only to issue the check-in. The counter is reset only if
        // In_Name returns without throwing.
        License licenseToCheckIn = createLicense(0);
        licenseToCheckIn.In_Name();
        numLicensesCheckedOut = 0;
    }
    
    private int doCheckout(int targetNumber) throws LicenseException
    {
        // Zero skips the library call entirely.
        if (targetNumber == 0) {
            if (log.isTraceEnabled()) {
                log.trace("Skipping check-out of 0 licenses.");
            }
            numLicensesCheckedOut = 0;
            return 0;
        }
        
        if (log.isTraceEnabled()) {
            log.trace(String.format("Checking out %d licenses", targetNumber));
        }
        
        License license = createLicense(targetNumber);

        try {
            license.Out_Name();
            numLicensesCheckedOut = targetNumber;
        }
        catch (LicenseNotAvailableException e) {
            // Only the not-available case is recovered. The counter still holds the previous
            // amount, which becomes the lower bound of the search.
            recoverAsManyLicensesAsPossible(targetNumber);
        }
        
        if (log.isDebugEnabled()) {
            log.debug(String.format("Checked out %d licenses", numLicensesCheckedOut));
        }
        return numLicensesCheckedOut;
    }
    
    /*
     * If we couldn't check out all the licenses we requested, bisect the numbers until we're 
     * sticking closely to the actual number of available licenses.
     */
    private int recoverAsManyLicensesAsPossible(int targetNumber) throws LicenseException {
        if (log.isTraceEnabled()) {
            log.trace(String.format("License Recovery Status: %d licenses so far, hoping for %d", 
                    numLicensesCheckedOut, targetNumber));
        }
        // Each step either raises the held count to bisect or lowers the target to bisect - 1,
        // which is never below the held count. The gap therefore shrinks until the two meet.
        if (numLicensesCheckedOut >= targetNumber) {
            return numLicensesCheckedOut;
        }
        
        // Example: holding 3 with target 10 gives bisect 7, and success holds 7. Next, bisect 9
        // fails, so the target becomes 8; bisect 8 then succeeds and the search ends at 8. Holding
        // 0 with target 1 and nothing free gives bisect 1, which fails, so the target becomes 0
        // and the result is 0.
        int bisect = Math.floorDiv(numLicensesCheckedOut + targetNumber, 2) + 1;
        
        License license = createLicense(bisect);
        int nextTarget = targetNumber;
        try {
            license.Out_Name();
            numLicensesCheckedOut = bisect;
        } catch (LicenseNotAvailableException e) {
            nextTarget = bisect - 1;
        } 
        
        return recoverAsManyLicensesAsPossible(nextTarget);
    }
    
    private License createLicense(int licenseCount) throws LicenseException {
        // These fixed arguments go with every License, for checkout and check-in alike; only the
        // count varies.
        final int featureVersion = 2;
        final int flags = 0;
        final int[] expiry = {30};
        
        return getUCDLicenseControlFactory().newLicense(featureName, licenseKey, featureVersion, licenseCount, flags, expiry);
    }
    
    private UCDLicenseControlFactory getUCDLicenseControlFactory() {
        return UCDLicenseControlFactory.getInstance();
    }
}
