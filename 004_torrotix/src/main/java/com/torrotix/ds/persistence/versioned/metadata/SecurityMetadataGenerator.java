/*
 * Tags each Secured object with two name/value entries, its security resource id and the name of
 * its resource type, so records can be found by security resource. The filters feed it records
 * from the top-level componentTemplates, applicationTemplates and processes directories and from
 * environmentTemplates directories under any application template; objects that are not Secured
 * give an empty set.
 */
package com.torrotix.ds.persistence.versioned.metadata;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.PersistentRecord;
import com.torrotix.air.vc.metadata.RecordMetadata;
import com.torrotix.ds.ServerConstants;
import com.torrotix.security.Secured;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class SecurityMetadataGenerator extends AbstractGenericMetadataGenerator {

    public static final String RESOURCE_ID = "securityResourceId"; //$NON-NLS$
    public static final String RESOURCE_TYPE_NAME = "securityResourceTypeName"; //$NON-NLS$

    @Override
    public int getGeneratorVersion() {
        return 3;
    }

    @Override
    public Collection<RecordMetadata> generateMetadata(
            PersistentRecord rec, Persistent obj) {
        Set<RecordMetadata> md = new HashSet<RecordMetadata>();

        if (obj instanceof Secured) {
            Secured sec = (Secured) obj;

            String resourceId = sec.getSecurityResourceId();
            // getResourceType must not return null, as getName is called on it directly; the type
            // is stored by name, not as the object.
            String resourceType = sec.getResourceType().getName();
            md.add(makeMetadata(rec, RESOURCE_ID, resourceId));
            md.add(makeMetadata(rec, RESOURCE_TYPE_NAME, resourceType));
        }

        return md;
    }

    @Override
    public Collection<GeneratorFilter> getFilters() {
        Set<GeneratorFilter> filters = new HashSet<GeneratorFilter>();
        filters.add(new GeneratorFilter(GeneratorFilterField.DIRECTORY, GeneratorFilterComparison.EQ, "componentTemplates")); //$NON-NLS$
        filters.add(new GeneratorFilter(GeneratorFilterField.DIRECTORY, GeneratorFilterComparison.EQ, "applicationTemplates")); //$NON-NLS$
        filters.add(new GeneratorFilter(GeneratorFilterField.DIRECTORY, GeneratorFilterComparison.LIKE, "applicationTemplates/%/environmentTemplates")); //$NON-NLS$
        // EQ matches only the top-level processes directory, so processes nested under components
        // or applications are not covered here, unlike in ProcessMetadataGenerator.
        filters.add(new GeneratorFilter(GeneratorFilterField.DIRECTORY, GeneratorFilterComparison.EQ, "processes")); //$NON-NLS$
        return filters;
    }

    @Override
    public String getGeneratorDisplayName() {
        return TranslateUtil.i18n("Security Metadata Generator"); //$NON-NLS$
    }
    
    @Override
    public UUID getLockId() {
        return ServerConstants.SECURITY_META_LOCK;
    }

}
