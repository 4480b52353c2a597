/*
 * Emits id and name metadata for persisted component, application and environment templates.
 * generateMetadata checks the runtime type of the persistent object, reads the template's id and
 * name, and wraps each with the record through the inherited makeMetadata; any other type yields
 * an empty set. getFilters limits the records the generator applies to by directory: exact matches
 * on the application and component template directories, and a LIKE pattern for environment
 * templates nested under an application template. getLockId returns a fixed server lock id for
 * template metadata, and the display name goes through i18n translation.
 */
package com.torrotix.ds.persistence.versioned.metadata;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.PersistentRecord;
import com.torrotix.air.vc.metadata.RecordMetadata;
import com.torrotix.air.vc.metadata.RecordMetadataGenerator;
import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * A generator that records the id and name of component, application and
 * environment templates as metadata.
 */
public class TemplateMetadataGenerator extends AbstractGenericMetadataGenerator {
    /**
     * Key under which the template's UUID is stored, converted to its string form.
     */
    public static final String TEMPLATE_ID = "id";
    /**
     * Key under which the template's name is stored, passed through unchanged, including null.
     */
    public static final String TEMPLATE_NAME = "name";

    /**
     * @see com.torrotix.air.vc.metadata.RecordMetadataGenerator#getGeneratorVersion()
     */
    public int getGeneratorVersion() {
        return 1;
    }

    /**
     * @see com.torrotix.air.vc.metadata.RecordMetadataGenerator#generateMetadata(com.torrotix.air.vc.PersistentRecord, com.torrotix.air.vc.Persistent)
     */
    public Collection<RecordMetadata> generateMetadata(PersistentRecord record, Persistent p) {
        // A HashSet, so entries collapse by RecordMetadata equality; an object that matches none
        // of the three template types returns this set empty.
        Set<RecordMetadata> result = new HashSet<RecordMetadata>();

        // The three checks are separate ifs rather than else-if, so an object of more than one of
        // these types adds its id and name once per match, and the set absorbs equal entries.
        if (p instanceof ComponentTemplate) {
            ComponentTemplate template = (ComponentTemplate) p;
            // A template whose getId() returns null throws a NullPointerException here, before
            // anything is added for it.
            String templateId = template.getId().toString();
            String templateName = template.getName();
            result.add(makeMetadata(record, TEMPLATE_ID, templateId));
            result.add(makeMetadata(record, TEMPLATE_NAME, templateName));
        }

        if (p instanceof ApplicationTemplate) {
            ApplicationTemplate template = (ApplicationTemplate) p;
            String templateId = template.getId().toString();
            String templateName = template.getName();
            result.add(makeMetadata(record, TEMPLATE_ID, templateId));
            result.add(makeMetadata(record, TEMPLATE_NAME, templateName));
        }

        if (p instanceof EnvironmentTemplate) {
            EnvironmentTemplate template = (EnvironmentTemplate) p;
            String templateId = template.getId().toString();
            String templateName = template.getName();
            result.add(makeMetadata(record, TEMPLATE_ID, templateId));
            result.add(makeMetadata(record, TEMPLATE_NAME, templateName));
        }

        return result;
    }

    /**
     * @see com.torrotix.air.vc.metadata.RecordMetadataGenerator#getFilters()
     */
    public Collection<RecordMetadataGenerator.GeneratorFilter> getFilters() {
        Set<RecordMetadataGenerator.GeneratorFilter> result = new HashSet<RecordMetadataGenerator.GeneratorFilter>();
        
        result.add(new RecordMetadataGenerator.GeneratorFilter(
                RecordMetadataGenerator.GeneratorFilterField.DIRECTORY, RecordMetadataGenerator.GeneratorFilterComparison.EQ, "applicationTemplates"));
        result.add(new RecordMetadataGenerator.GeneratorFilter(
                RecordMetadataGenerator.GeneratorFilterField.DIRECTORY, RecordMetadataGenerator.GeneratorFilterComparison.EQ, "componentTemplates"));
        // The % is the LIKE wildcard for the segment between the two fixed parts, so
        // applicationTemplates/abc/environmentTemplates matches; environment templates are only
        // picked up under that nested layout.
        result.add(new RecordMetadataGenerator.GeneratorFilter(RecordMetadataGenerator.GeneratorFilterField.DIRECTORY, RecordMetadataGenerator.GeneratorFilterComparison.LIKE, "applicationTemplates/%/environmentTemplates"));

        return result;
    }

    /**
     * @see com.torrotix.air.vc.metadata.RecordMetadataGenerator#getGeneratorDisplayName()
     */
    @Override
    public String getGeneratorDisplayName() {
        return TranslateUtil.i18n("Template Metadata Generator");
    }

    /**
     * @return the lock id used for template metadata
     */
    public UUID getLockId() {
        return ServerConstants.TEMPLATE_META_LOCK;
    }
}
