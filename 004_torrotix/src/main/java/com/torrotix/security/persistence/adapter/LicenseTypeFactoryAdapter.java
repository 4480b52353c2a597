/*
 * Serves no license types: the feature and UUID lookups and the full list all return null, and the
 * explicit no-argument constructor only calls Object's constructor.
 */
package com.torrotix.security.persistence.adapter;

import com.torrotix.security.RclLicenseType;
import com.torrotix.security.persistence.LicenseTypeFactory;

import java.util.List;
import java.util.UUID;

public class LicenseTypeFactoryAdapter implements LicenseTypeFactory {
    
    public LicenseTypeFactoryAdapter() {
        super();
    }

    @Override
    public List<RclLicenseType> getAllLicenseTypes() {
        return null;
    }

    @Override
    public RclLicenseType getLicenseTypeByFeature(String feature) {
        return null;
    }

    @Override
    public RclLicenseType getLicenseTypeById(UUID id) {
        return null;
    }

}
