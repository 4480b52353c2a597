/*
 * Indexes process records by their id and, except for approval processes, by their name, so each
 * matched record yields one or two name/value entries. The filter set decides which records reach
 * generateMetadata: the top-level processes directory, processes under components, component
 * templates, their draft copies and applications, plus approval processes kept at a fixed path
 * under each application environment. Objects that are not PersistentProcess instances yield an
 * empty set.
 */
package com.torrotix.ds.persistence.versioned.metadata;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.PersistentRecord;
import com.torrotix.air.vc.metadata.RecordMetadata;
import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.subsys.process.PersistentProcess;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcess;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class ProcessMetadataGenerator extends AbstractGenericMetadataGenerator {

    public static final String PROCESS_ID = "id"; //$NON-NLS$
    public static final String PROCESS_NAME = "name"; //$NON-NLS$

    @Override
    public int getGeneratorVersion() {
        return 2;
    }

    @Override
    public Collection<RecordMetadata> generateMetadata(
            PersistentRecord rec, Persistent obj) {
        Set<RecordMetadata> md = new HashSet<RecordMetadata>();

        if (obj instanceof PersistentProcess) {
            PersistentProcess process = (PersistentProcess) obj;
            // The id is stored as its UUID text; the name is read for every process but used only
            // in the non-approval branch.
            String processId  = process.getId().toString();
            String processName = process.getName();

            md.add(makeMetadata(rec, PROCESS_ID, processId));

            // Register the name metadata for any process which is not an approval process
            if (!(obj instanceof ApprovalProcess)) {
                // Example: an ApprovalProcess at applications/a/environments/e/approvalProcess
                // yields only an id entry, while a plain process under processes yields both id
                // and name.
                md.add(makeMetadata(rec, PROCESS_NAME, processName));
            }
        }

        return md;
    }

    @Override
    public String getGeneratorDisplayName() {
        return TranslateUtil.i18n("Process Metadata Generator"); //$NON-NLS$
    }

    @Override
    public Collection<GeneratorFilter> getFilters() {
        Set<GeneratorFilter> filters = new HashSet<GeneratorFilter>();
        // EQ matches the top-level processes directory only; the LIKE entries below cover nested
        // process directories, where % stands for any run of characters such as a component id.
        filters.add(new GeneratorFilter(GeneratorFilterField.DIRECTORY, GeneratorFilterComparison.EQ, "processes")); //$NON-NLS$

        filters.add(new GeneratorFilter(GeneratorFilterField.DIRECTORY, GeneratorFilterComparison.LIKE, "componentTemplates/%/processes")); //$NON-NLS$
        filters.add(new GeneratorFilter(GeneratorFilterField.DIRECTORY, GeneratorFilterComparison.LIKE, "components/%/processes")); //$NON-NLS$
        filters.add(new GeneratorFilter(GeneratorFilterField.DIRECTORY, GeneratorFilterComparison.LIKE, "draft/componentTemplates/%/processes")); //$NON-NLS$
        filters.add(new GeneratorFilter(GeneratorFilterField.DIRECTORY, GeneratorFilterComparison.LIKE, "draft/components/%/processes")); //$NON-NLS$

        filters.add(new GeneratorFilter(GeneratorFilterField.DIRECTORY, GeneratorFilterComparison.LIKE, "applications/%/processes")); //$NON-NLS$

        // Environment approval processes are matched by their full path.
        filters.add(new GeneratorFilter(GeneratorFilterField.PATH, GeneratorFilterComparison.LIKE, "applications/%/environments/%/approvalProcess")); //$NON-NLS$

        return filters;
    }
    
    @Override
    public UUID getLockId() {
        return ServerConstants.PROCESS_META_LOCK;
    }

}
