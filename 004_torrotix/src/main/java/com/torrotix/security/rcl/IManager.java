package com.torrotix.security.rcl;

import com.ibm.rcl.ibmratl.License;
import com.ibm.rcl.ibmratl.LicenseControl;
import com.torrotix.security.SecurityUser;

/**
 * License operations. Most calls take the License or LicenseControl for the connection being
 * checked.
 */
public interface IManager {
    /**
     * Check the existing license.
     */
    License checkExisting(License controlUnit, ILicenseStatus status);

    /**
     * Check out the features needed by the server.
     * @return An array of exception messages, if any.
     */
    String[] checkServerFeatures(LicenseControl controlUnit);

    /**
     * @return the status of the checkout
     */
    ILicenseStatus checkout(License controlUnit);

    /**
     * @return the status of the checkin
     */
    ILicenseStatus checkin(License controlUnit);
    
    /**
     * @param status sets the information from reading the propertyPath
     */
    LicenseControl connect(String propertyPath, ILicenseStatus status);
    
    /**
     * All counts and the expiration are looked up per feature key on the given control unit.
     */
    int getAvailableLicenses(String featureKey, LicenseControl controlUnit);
    
    License getLicense(String featureKey, String version, ILicenseStatus status);
    
    int getLicenseExpiration(String featureKey, LicenseControl controlUnit);
    
    int getUsedLicenses(String featureKey, LicenseControl controlUnit);
    
    boolean reserve(SecurityUser user, LicenseControl controlUnit, String featureKey);
    
    /**
     * Takes only the user, unlike reserve, which also needs a control unit and feature key.
     */
    boolean unreserve(SecurityUser user);

}
