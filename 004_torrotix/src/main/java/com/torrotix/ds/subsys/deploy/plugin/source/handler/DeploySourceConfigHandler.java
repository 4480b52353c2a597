/*
 * Maps deployment components to version-control repositories and versions to labelled change sets.
 * A component's repository id is kept in its "code_station" prop sheet; the first lookup creates
 * both the sheet, if absent, and a new repository, then records its UUID so later lookups reuse
 * it. Versions resolve through their component's repository by label, and files come from that
 * change set.
 */
package com.torrotix.ds.subsys.deploy.plugin.source.handler;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.vfs.ChangeSet;
import com.torrotix.vfs.PathEntry;
import com.torrotix.vfs.Repository;
import com.torrotix.vfs.RepositoryFactory;
import com.torrotix.vfs.util.VFSHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DeploySourceConfigHandler {
    protected static final String CODESTATION_PROP_SHEET_NAME = "code_station";
    protected static final String REPOSITORY_ID = "repository";

    /**
     * Copies the entries into a fresh list, so callers get an empty list rather than null when no
     * change set carries the version's label.
     */
    public static List<PathEntry> getFilesForVersion(Version version) {
        List<PathEntry> result = new ArrayList<PathEntry>();
        ChangeSet changeSet = getChangeSetForVersion(version);
        if (changeSet != null) {
            for (PathEntry entry : changeSet.getEntries()) {
                result.add(entry);
            }
        }
        return result;
    }

    public static Repository getRepositoryForComponent(Component component) {
        Repository result = null;
        try {
            RepositoryFactory repositoryFactory =
                VFSHelper.getInstance().getRepositoryFactory(REPOSITORY_ID);
            PropSheet csPropSheet = getOrCreateCodestationPropSheet(component.getPropSheetGroup());
            String repositoryId = csPropSheet.getPropValue(REPOSITORY_ID);
            if (repositoryId == null) {
                result = repositoryFactory.createRepository();
                // Persisting the new id is what makes the next call take the getRepository branch
                // instead of creating another repository.
                csPropSheet.setPropValue(REPOSITORY_ID, result.getId().toString());
            } else {
                result = repositoryFactory.getRepository(UUID.fromString(repositoryId));
            }
        }
        catch (Exception e) {
            // Any failure, including a malformed stored UUID, surfaces as an unchecked exception
            // naming the component.
            throw new RuntimeException("Unable to get a repository for component " + component, e);
        }
        return result;
    }

    public static ChangeSet getChangeSetForVersion(Version version) {
        ChangeSet result = null;
        Component component = version.getComponent();

        Repository repository = getRepositoryForComponent(component);
        try {
            // The version's name serves as the change-set label; a lookup failure is wrapped with
            // the version in the message.
            result = repository.getChangeSetByLabel(version.getName());
        } catch (Exception e) {
            throw new RuntimeException("Unable to get files for version " + version, e);
        }
        return result;
    }

    private static PropSheet getOrCreateCodestationPropSheet(PropSheetGroup propSheetGroup) {
        PropSheet csPropSheet = propSheetGroup.getPropSheet(CODESTATION_PROP_SHEET_NAME);
        if (csPropSheet == null) {
            // Creates a versioned sheet under the group with a null first argument when the group
            // has none of that name.
            csPropSheet = PropSheetFactoryRegistry.getFactory().
                createVersionedPropSheet(null, propSheetGroup, CODESTATION_PROP_SHEET_NAME);
        }
        return csPropSheet;
    }
}
