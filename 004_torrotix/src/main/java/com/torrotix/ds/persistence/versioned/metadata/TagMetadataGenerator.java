/*
 * Indexes component template records by tag name, emitting one entry named tag for each tag on a
 * Taggable object, so a template with tags a and b yields two entries sharing that name with
 * different values. The EQ filter restricts it to the top-level componentTemplates directory;
 * untagged objects and objects that are not Taggable give an empty set.
 */
package com.torrotix.ds.persistence.versioned.metadata;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.PersistentRecord;
import com.torrotix.air.vc.metadata.RecordMetadata;
import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.Taggable;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class TagMetadataGenerator extends AbstractGenericMetadataGenerator {

    public static final String TAG_METADATA_NAME = "tag"; //$NON-NLS$

    @Override
    public int getGeneratorVersion() {
        return 2;
    }

    @Override
    public Collection<RecordMetadata> generateMetadata(PersistentRecord rec, Persistent obj) {
        Set<RecordMetadata> meta = new HashSet<RecordMetadata>();
        
        if (obj instanceof Taggable) {
            Taggable taggable = (Taggable) obj;
            
            // Only each tag's name is kept; no other tag data reaches the metadata.
            for (Tag t : taggable.getTags()) {
                String name = t.getName();
                meta.add(makeMetadata(rec, TAG_METADATA_NAME, name));
            }
            
        }
        
        return meta;
    }

    @Override
    public Collection<GeneratorFilter> getFilters() {
        Set<GeneratorFilter> filters = new HashSet<GeneratorFilter>();
        filters.add(new GeneratorFilter(GeneratorFilterField.DIRECTORY, GeneratorFilterComparison.EQ, "componentTemplates")); //$NON-NLS$
        return filters;
    }

    @Override
    public String getGeneratorDisplayName() {
        return TranslateUtil.i18n("Tags Metadata Generator"); //$NON-NLS$
    }
    
    @Override
    public UUID getLockId() {
        return ServerConstants.TAG_META_LOCK;
    }

}
