/*
 * Produces one resourceTemplateId name/value entry for each environment template record. Its
 * filter limits it to records stored under an environmentTemplates directory inside any
 * application template. Any other persisted object passes through with an empty set.
 */
package com.torrotix.ds.persistence.versioned.metadata;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.PersistentRecord;
import com.torrotix.air.vc.metadata.RecordMetadata;
import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class EnvironmentTemplateMetadataGenerator extends AbstractGenericMetadataGenerator {

    public static final String RESOURCE_TEMPLATE_ID = "resourceTemplateId"; //$NON-NLS$

    @Override
    public int getGeneratorVersion() {
        return 1;
    }

    @Override
    public Collection<RecordMetadata> generateMetadata(
            PersistentRecord rec, Persistent obj) {
        Set<RecordMetadata> md = new HashSet<RecordMetadata>();

        if (obj instanceof EnvironmentTemplate) {
            EnvironmentTemplate envTemp = (EnvironmentTemplate) obj;
            // The template must carry a resource template id, since toString is called on it with
            // no null check; the UUID is stored in its text form.
            String resourceTemplateId = envTemp.getResourceTemplateId().toString();
            md.add(makeMetadata(rec, RESOURCE_TEMPLATE_ID, resourceTemplateId));
        }

        return md;
    }

    @Override
    public Collection<GeneratorFilter> getFilters() {
        Set<GeneratorFilter> filters = new HashSet<GeneratorFilter>();
        // % matches any run of characters, so applicationTemplates/abc/environmentTemplates
        // matches, while a top-level environmentTemplates directory does not.
        filters.add(new GeneratorFilter(GeneratorFilterField.DIRECTORY, GeneratorFilterComparison.LIKE, "applicationTemplates/%/environmentTemplates")); //$NON-NLS$
        return filters;
    }
    
    @Override
    public String getGeneratorDisplayName() {
        return TranslateUtil.i18n("Environment Template Metadata Generator"); //$NON-NLS$
    }

    @Override
    public UUID getLockId() {
        return ServerConstants.ENVIRONMENT_TEMPLATE_META_LOCK;
    }
}
