/*
 * Reads RclLicenseType records through the Hibernate session from the base class: either all of
 * them, or a single one looked up by feature or by id. Both single lookups reject a null argument
 * with IllegalArgumentException and return null when nothing matches.
 */
package com.torrotix.security.persistence.hibernate;

import com.torrotix.security.RclLicenseType;
import com.torrotix.security.persistence.LicenseTypeFactory;

import java.util.List;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

/**
 * Hibernate-based implementation of {@link LicenseTypeFactory}.
 */
public class HibernateLicenseTypeFactory extends HibernateBaseFactory implements LicenseTypeFactory {

    /**
     * {@inheritDoc}
     */
    @Override
    public List<RclLicenseType> getAllLicenseTypes() {
        Criteria criteria = getSession().createCriteria(RclLicenseType.class);
        // No ordering or distinct transformer is applied; rows come back as the query yields them.
        List<RclLicenseType> result = criteria.list();
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RclLicenseType getLicenseTypeByFeature(String feature) {
        if (feature == null) {
            throw new IllegalArgumentException("feature is required");
        }
        Criteria criteria = getSession().createCriteria(RclLicenseType.class);
        criteria.add(Restrictions.eq("feature", feature));
        // Only the first matching row is kept, so uniqueResult yields one license type or null,
        // even if several rows share the feature.
        criteria.setMaxResults(1);
        
        return (RclLicenseType) criteria.uniqueResult();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public RclLicenseType getLicenseTypeById(UUID id) {
        if (id == null) {
            throw new IllegalArgumentException("id is required");
        }
        Criteria criteria = getSession().createCriteria(RclLicenseType.class);
        // The id property is compared with the string form of the UUID, so a stored id matches
        // only if it equals UUID.toString() of the argument.
        criteria.add(Restrictions.eq("id", id.toString()));
        criteria.setMaxResults(1);
        
        return (RclLicenseType) criteria.uniqueResult();
    }
}
