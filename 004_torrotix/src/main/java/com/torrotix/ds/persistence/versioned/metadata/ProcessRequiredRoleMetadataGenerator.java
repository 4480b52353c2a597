package com.torrotix.ds.persistence.versioned.metadata;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.PersistentRecord;
import com.torrotix.air.vc.metadata.RecordMetadata;
import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.subsys.process.RoleLimitedProcess;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Metadata generator for process surrounding the role limit. Only processes with a
 * required role have metadata.
 */
public class ProcessRequiredRoleMetadataGenerator extends AbstractGenericMetadataGenerator {

    public static final String PROCESS_REQUIRED_ROLE_ID = "requiredRoleId"; //$NON-NLS$

    @Override
    public int getGeneratorVersion() {
        return 1;
    }

    /**
     * Generate metadata only if the process has a required role.
     */
    @Override
    public Collection<RecordMetadata> generateMetadata(PersistentRecord rec, Persistent obj) {
        Set<RecordMetadata> meta = new HashSet<RecordMetadata>();

        // Only generate metadata for RoleLimitedProcess instances which have a required role.
        if (obj instanceof RoleLimitedProcess) {
            // Processes that are not role limited, or whose role id is null or empty, produce an
            // empty set.
            RoleLimitedProcess roleLimitedProcess = (RoleLimitedProcess) obj;
            String requiredRoleId = roleLimitedProcess.getRequiredRoleId();
            // isEmpty treats null and "" alike, but a whitespace-only id still produces metadata.
            if (!StringUtils.isEmpty(requiredRoleId)) {
                meta.add(makeMetadata(rec, PROCESS_REQUIRED_ROLE_ID, requiredRoleId));
            }
        }

        return meta;
    }

    @Override
    public Collection<GeneratorFilter> getFilters() {
        Set<GeneratorFilter> filters = new HashSet<GeneratorFilter>();

        // Unlike ProcessMetadataGenerator, there is no top-level processes entry and no draft
        // entry, so processes there get no role metadata.
        filters.add(new GeneratorFilter(GeneratorFilterField.DIRECTORY,
                GeneratorFilterComparison.LIKE, "componentTemplates/%/processes")); //$NON-NLS$
        filters.add(new GeneratorFilter(GeneratorFilterField.DIRECTORY,
                GeneratorFilterComparison.LIKE, "components/%/processes")); //$NON-NLS$
        filters.add(new GeneratorFilter(GeneratorFilterField.DIRECTORY,
                GeneratorFilterComparison.LIKE, "applications/%/processes")); //$NON-NLS$

        // Environment approval processes are matched by their full path.
        filters.add(new GeneratorFilter(GeneratorFilterField.PATH,
                GeneratorFilterComparison.LIKE, "applications/%/environments/%/approvalProcess")); //$NON-NLS$

         return filters;
    }

    @Override
    public String getGeneratorDisplayName() {
        return TranslateUtil.i18n("Process Role Metadata Generator"); //$NON-NLS$
    }

    @Override
    public UUID getLockId() {
        return ServerConstants.PROCESS_REQ_ROLE_META_LOCK;
    }
}
