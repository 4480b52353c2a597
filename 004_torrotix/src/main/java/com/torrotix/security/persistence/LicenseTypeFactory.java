/*
 * Read-only lookups of license types by feature string or UUID id, plus a full listing.
 */
package com.torrotix.security.persistence;

import com.torrotix.security.RclLicenseType;

import java.util.List;
import java.util.UUID;

public interface LicenseTypeFactory {
    
    public RclLicenseType getLicenseTypeByFeature(String feature);
    
    public RclLicenseType getLicenseTypeById(UUID id);
    
    public List<RclLicenseType> getAllLicenseTypes();

}
