package com.torrotix.ds.subsys.deploy.config;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.inventory.DesiredInventoryUpdater;
import com.torrotix.air.inventory.InventoryService;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.TeamSpace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.hibernate.Criteria;
import org.hibernate.FlushMode;
import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class SnapshotFactory extends DatabaseFactory {

    private static final Logger log = Logger.getLogger(SnapshotFactory.class);


    /**
     * 86,400,000 ms. It is a long, so products such as 30 * MS_IN_DAY = 2,592,000,000 are computed
     * in long arithmetic and do not overflow int.
     */
    private static final long MS_IN_DAY = 24 * 60 * 60 * 1000;

    /**
     * Create a {@link Snapshot}
     */
    public Snapshot createSnapshot(Application application, String name) {
        // A duplicate name is rejected before the permission check runs, so the name clash is
        // reported even to users without "Manage Snapshots".
        if (application.getSnapshot(name) != null) {
            throw new TranslatableException(
                "Snapshot with name %s already exists for this application.",
                new Object[] { name });
        }
        application.assertAction("Manage Snapshots");

        // The false flag marks a persisted snapshot. createTransientSnapshot passes true and never
        // saves its result.
        Snapshot result = new Snapshot(application, name, false);
        // The snapshot is saved before being attached, so the application only ever holds a
        // snapshot that the session tracks.
        getSession().save(result);
        application.addSnapshot(result);
        return result;
    }

    /**
     * Create a {@link SnapshotVersionMapping} entity
     */
    public SnapshotVersionMapping createSnapshotVersionMapping(Snapshot snapshot, Version version) {
        return new SnapshotVersionMapping(snapshot, version);
    }

    /**
     * Create a transient snapshot.
     * @param application The application to create the snapshot for.
     * @param idString The id of the snapshot.
     */
    public Snapshot createTransientSnapshot(Application application, String idString) {
        // The snapshot is not saved to the session. Only the id string given here serves as its
        // name.
        return new Snapshot(application, idString, true);
    }

    /**
     * Retrieve a {@link Snapshot} for the database id
     */
    public Snapshot getSnapshotForId(UUID id) {
        // Read permission is checked on the owning application only after loading, so the entity
        // is fetched even if the assert then fails.
        Snapshot snapshot = (Snapshot) getEntityForId(Snapshot.class, id, "application snapshot");
        Application application = snapshot.getApplication();
        application.assertRead();
        return snapshot;
    }

    /**
     * Create a new snapshot or modify an existing one
     * @param existingId If null, create a new snapshot. Else update the existing snapshot indicated by the id. 
     */
    public Snapshot createOrUpdateSnapshot(String name, String description, Application application, UUID existingId) {
        Snapshot snapshot;
        if (existingId == null) {
            snapshot = createSnapshot(application, name);
        }
        else {
            snapshot = getSnapshotForId(existingId);
            // getSnapshotForId only asserts read, so the update path must assert the write action
            // itself. createSnapshot covers the create path.
            snapshot.getApplication().assertAction("Manage Snapshots");
            snapshot.setName(name);
        }

        snapshot.setDescription(description);
        return snapshot;
    }

    public List<Snapshot> getSnapshotsInApplication(Application application, int numResults) {
        application.assertRead();

        Criteria criteria = getSession().createCriteria(Snapshot.class);
        criteria.add(Restrictions.eq("application", application));
        // Only snapshots whose ghostedDate is 0 are listed. A numResults of zero or less means no
        // limit, and the newest snapshots come first.
        criteria.add(Restrictions.eq("ghostedDate", 0l));
        if (numResults > 0) {
            criteria.setMaxResults(numResults);
        }
        criteria.addOrder(Order.desc("dateCreated"));
        return criteria.list();
    }

    public List<Snapshot> getSnapshotsWithComponent(Component component) {
        component.assertRead();

        List<Snapshot> result = new ArrayList<Snapshot>();
        // distinct is required because the joins over versionMappings yield one row per matching
        // mapping of the same snapshot.
        Query query = getSession().createQuery(
            "select distinct ss from Snapshot ss" + " join ss.versionMappings pm" + " join pm.componentVersion p"
                + " join p.component c" + " where c = :component" + " and ss.ghostedDate = 0"
                + " order by ss.name");
        query.setParameter("component", component);
        List<Snapshot> snapshots = query.list();
        result.addAll(snapshots);

        return result;
    }

    /**
     * Adds the versions whose names match the given pattern to the snapshot
     * @param snapshot The snapshot to be updated.
     * @param name The name pattern ('*' as wildcard) of the versions to include.
     */
    public void setSnapshotVersionsWithNameLike(Snapshot snapshot, String name) {
        assertSnapshotWritePermission(snapshot);

        List<Component> components = snapshot.getApplication().getComponentList();

        // Both "\*" and a bare "*" end up as "%". For example, "1.*" becomes "1.%".
        name = name.replace("\\*", "*");
        name = name.replace('*', '%');
        for (Component component : components) {
            component.assertRead();

            List<Version> versions = getComponentFactory().getVersionsForComponentLikeName(component, name);
            // Versions are added in the reverse of the order the factory returns them.
            Collections.reverse(versions);

            for (Version v : versions) {
                snapshot.addVersion(v);
            }
        }
    }

    /**
     * Give a snapshot and a component return a list of versions for that component that are not in the snapshot 
     * @param snapshot A snapshot that may exclude some currently existing versions of a component.
     * @param component The component to find excluded versions for.
     */
    public List<Version> getVersionsNotInSnapshot(Snapshot snapshot, Component component) {
        Application application = snapshot.getApplication();
        application.assertRead();

        List<SnapshotVersionMapping> versionMappingsForComponent = snapshot.getVersionMappingsForComponent(component);
        List<Version> versionsForComponent = new ArrayList<Version>();
        for (SnapshotVersionMapping mapping : versionMappingsForComponent) {
            versionsForComponent.add(mapping.getComponentVersion());
        }

        List<Version> versionsNotInSnapshot = new ArrayList<Version>();
        for (Version version : component.getActiveVersionList()) {
            // This relies on Version.equals and is a linear scan per active version.
            if (!versionsForComponent.contains(version)) {
                versionsNotInSnapshot.add(version);
            }
        }
        return versionsNotInSnapshot;
    }

    /**
     * Add the latest active version of each component to the given snapshot 
     */
    public void setSnapshotVersionsAsLatestVersions(Snapshot snapshot) {
        assertSnapshotWritePermission(snapshot);

        Application application = snapshot.getApplication();
        List<Component> components = application.getComponentList();
        // Components are added in their natural order. The list returned by getComponentList is
        // sorted in place.
        Collections.sort(components);

        List<Version> versions = new ArrayList<Version>();

        for (Component component : components) {
            List<Version> sortedVersions = getComponentFactory().getActiveVersionsForComponent(component);
            if (sortedVersions.size() > 0) {
                // Only the first entry of the active list is taken. Components with no active
                // versions contribute nothing.
                versions.add(sortedVersions.get(0));
            }
        }

        snapshot.addVersions(versions);
    }

    /**
     * Replace the versions in the snapshot with the versions of the environment's inventory, in inventory order 
     */
    public void orderAndAddComponentVersionsToSnapshot(Snapshot snapshot, Environment environment) {
        assertSnapshotWritePermission(snapshot);

        Application application = snapshot.getApplication();
        if (!(environment.getApplication().equals(application))) {
            throw new TranslatableException("Source snapshot is not from the same application.",
                new Object[] {});
        }
        // Existing versions are cleared first, so the result replaces the snapshot's content
        // instead of merging into it.
        snapshot.clearVersions();
        for (Component component : application.getComponentList()) {
            // ZOS components take the environment's non-redundant version list. All other
            // components are rebuilt from the desired inventory, reversed, one version lookup per
            // entry.
            if(component.getComponentType().equals(Component.ComponentType.ZOS)) {
                List<Version> versionList = environment.getNoRedundantVersionsForComponent(component);
                for (Version version : versionList) {
                    snapshot.addVersion(version);
                }
            } else {
                List<DesiredInventoryEntry> entries = environment.getDesiredInventoryForComponent(component);
                    Collections.reverse(entries);
                for (DesiredInventoryEntry entry : entries) {
                    Version version = FactoryLookup.getVersionFactory().getVersionForId(entry.getVersionUuid()); 
                    snapshot.addVersion(version);
                }
            }
        }
    }
    
    /**
     * Copies versions from the sourceSnapshot and adds them to the target snapshot 
     */
    public void copySnapshotVersionsFromSnapshot(Snapshot snapshot, Snapshot sourceSnapshot) {
        assertSnapshotWritePermission(snapshot);

        Application sourceApplication = sourceSnapshot.getApplication();
        sourceApplication.assertRead();

        Application application = snapshot.getApplication();
        if (!(sourceApplication.equals(application))) {
            throw new TranslatableException("Source snapshot is not from the same application.",
                new Object[] {});
        }
        // Copying a snapshot onto itself is skipped. Otherwise clearVersions would empty the
        // source before it is read.
        if (!(snapshot.equals(sourceSnapshot))) {
            snapshot.clearVersions();
            for (Component component : application.getComponentList()) {
                List<SnapshotVersionMapping> mappings = sourceSnapshot.getVersionMappingsForComponent(component);

                for (SnapshotVersionMapping mapping : mappings) {
                    snapshot.addVersion(mapping.getComponentVersion());
                }
            }
        }
    }


    /**
     * Order the version mappings on the snapshot according to the position of versionsToMove
     * @param afterVersion   Position versionsToMove after this version.  Use null to indicate versionsToMove
     *                      should be the first versions.
     * @param versionsToMove versions that should be moved to the position following afterVersion.
     */
    public void orderSnapshotVersions(Snapshot snapshot, Component component,
                                      Version afterVersion, List<Version> versionsToMove) throws JSONException {
        assertSnapshotWritePermission(snapshot);

        List<Version> newVersionList = new ArrayList<Version>();
        // With a null afterVersion, the moved versions come first. Example: mappings A,B,C,D; move
        // [D] after B gives A,B,D,C, so the indexes are A=0, B=1, D=2, C=3.
        if(afterVersion == null) {
            newVersionList.addAll(versionsToMove);
        }
        for (SnapshotVersionMapping mapping : snapshot.getVersionMappingsForComponent(component)) {
            Version version = mapping.getComponentVersion();
            if(!versionsToMove.contains(version)) {
                newVersionList.add(version);
            }
            // If afterVersion is not among this component's mappings, the moved versions are never
            // re-added, and their index below becomes -1.
            if (afterVersion != null && afterVersion.equals(version)) {
                newVersionList.addAll(versionsToMove);
            }
        }

        for (SnapshotVersionMapping mapping : snapshot.getVersionMappingsForComponent(component)) {
            // Indexes are rewritten in place on the existing mappings. No mapping is added or
            // removed.
            mapping.setIndex(newVersionList.indexOf(mapping.getComponentVersion()));
        }
    }

    /**
     * Gets the possible statuses for a given snapshot
     * @param snapshot The snapshot to get statuses for
     * @return The statuses
     */
    public List<Status> getPossibleStatusList(Snapshot snapshot) {
        Application application = snapshot.getApplication();
        application.assertRead();

        List<Status> possibleStatuses = new ArrayList<Status>();

        List<TeamSpace> teamsForApplication = SecurityConfiguration.getTeamFactory().getAllTeamsWithResource(
            snapshot.getApplication().getSecurityResource());

        // Statuses with a null role are offered to everyone. Role-bound statuses are added for
        // each role the current user holds in any team owning the application, without duplicates.
        possibleStatuses.addAll(getStatusFactory().getAllSnapshotStatusesWithRole(null));

        for (TeamSpace team : teamsForApplication) {
            List<Role> rolesForUser = SecurityConfiguration.getRoleFactory().getAllRolesForUserInTeam(team,
                UserLookup.getUser());

            for (Role role : rolesForUser) {
                List<Status> snapshotStatuses = getStatusFactory().getAllSnapshotStatusesWithRole(role.getId());
                for (Status status : snapshotStatuses) {
                    if (!possibleStatuses.contains(status)) {
                        possibleStatuses.add(status);
                    }
                }
            }
        }

        return possibleStatuses;
    }

    /**
     * Adds a status to a snapshot.
     * @param snapshot The snapshot
     * @param status The status
     */
    public void addStatusToSnapshot(Snapshot snapshot, Status status) {
        assertSnapshotWritePermission(snapshot);

        Application application = snapshot.getApplication();

        // A status with no role id needs only "Manage Snapshots". Otherwise the user must hold
        // that exact role in at least one team that has the application.
        if (status.getRoleId() != null) {
            boolean hasRequiredRole = false;
            List<TeamSpace> teamsForApplication = SecurityConfiguration.getTeamFactory().getAllTeamsWithResource(
                application.getSecurityResource());

            for (TeamSpace team : teamsForApplication) {
                List<Role> rolesForUser = SecurityConfiguration.getRoleFactory().getAllRolesForUserInTeam(team,
                    UserLookup.getUser());

                for (Role role : rolesForUser) {
                    if (role.getId().equals(status.getRoleId())) {
                        hasRequiredRole = true;
                    }
                }
            }

            if (!hasRequiredRole) {
                throw new TranslatableException(
                    "The user %s does not have the required role on application %s to add the status %s to snapshot %s",
                    new Object[] { UserLookup.getUser(), application.getName(), status.getName(),
                        snapshot.getName() });
            }
        }

        snapshot.addStatus(status);
    }

    /**
     * Saves a snapshot from an environment.
     * @param environment The environment
     * @param snapshotName The name of the snapshot
     * @param description The description of the snapshot
     */
    public Snapshot saveSnapshotFromEnvironment(Environment environment, String snapshotName, String description) {
        Application application = environment.getApplication();
        application.assertAction("Manage Snapshots");

        Snapshot snapshot = createSnapshot(application, snapshotName);
        snapshot.setDescription(description);

        orderAndAddComponentVersionsToSnapshot(snapshot, environment);

        InventoryService inventoryService = InventoryService.getInstance();
        DesiredInventoryUpdater desiredInventoryUpdater = inventoryService.getDesiredInventoryUpdater();
        // The snapshot id is stored in the slot where a version id would go.
        // getSnapshotsToKeepBasedOnInventory matches di.versionId against snap.id through these
        // entries.
        desiredInventoryUpdater.addUniqueEntry(environment.getId(), null, application.getId(), snapshot.getId(),
            "_DEPLOYED_SNAPSHOT", null);

        return snapshot;
    }

    public List<Snapshot> getUpToFourSnapshotsWithComponentOnApplication(Application application,
        Component component) {
        List<Snapshot> result = new ArrayList<Snapshot>();
        Query query = getSession().createQuery(
            "select distinct ss from Snapshot ss" + " join ss.versionMappings pm" + " join pm.componentVersion p"
                + " join p.component c" + " where ss.application = :application" + " and c = :component"
                + " and ss.ghostedDate = 0" + " order by ss.name");
        query.setParameter("application", application);
        query.setParameter("component", component);
        // At most four snapshots, taken in name order.
        query.setMaxResults(4);
        List<Snapshot> snapshots = query.list();
        result.addAll(snapshots);

        return result;
    }


    public SnapshotConfigurationMapping getConfigurationMappingForPath(Snapshot snapshot, String path) {
        Query q = getSession().createQuery("from SnapshotConfigurationMapping m where m.snapshot = :snapshot and m.path = :path");
        q.setParameter("snapshot", snapshot);
        q.setParameter("path", path);
        // Limiting to one row keeps uniqueResult from throwing when several mappings share the
        // path.
        q.setMaxResults(1);

        return (SnapshotConfigurationMapping) q.uniqueResult();
    }

    /**
     * @param snapshot the snapshot record we use to get the path mapping
     * @param path get the version for this path in the snapshot mapping
     * @return the version of the configuration on this path is this snapshot
     */
    public Integer getConfigurationVersionForPath(Snapshot snapshot, String path) {
        Query q = getSession().createQuery("select m.persistentVersion from SnapshotConfigurationMapping m where m.snapshot = :snapshot and m.path = :path");
        q.setParameter("snapshot", snapshot);
        q.setParameter("path", path);
        q.setMaxResults(1);

        Integer version = (Integer) q.uniqueResult();

        if (version == null) {
            // -1 means the snapshot has no mapping for this path.
            version = -1;
        }

        return version;
    }

    public Map<String, Integer> getConfigurationMappingsAsMutableMap(Snapshot snapshot) {

        Map<String, Integer> map  = new HashMap<String, Integer>();
        Query q = getSession().createQuery("select m.path, m.persistentVersion from SnapshotConfigurationMapping m where m.snapshot = :snapshot");
        q.setParameter("snapshot", snapshot);

        List<Object[]> results = q.list();

        for (Object[] row : results) {
            String path = (String) row[0];
            Integer version = (Integer) row[1];
            // If a path appears twice, the later row overwrites the earlier one.
            map.put(path, version);
        }

        return map;
    }


    /**
     * Checks whether the configuration mappings of the snapshot have been loaded.
     */
    boolean isConfigurationMappingsInitialized(Snapshot snapshot) {
        // This checks the lazy collection without loading it.
        return Hibernate.isInitialized(snapshot.configurationMappings);
    }

    public static class TemplatePSDVCPathVersion {
        private String path;
        private int version;
        private UUID templateId;

        public TemplatePSDVCPathVersion(String path, int version, UUID templateId) {
            this.path = path;
            this.version = version;
            this.templateId = templateId;
        }

        public String getPath() {
            return path;
        }

        public int getVersion() {
            return version;
        }

        public UUID getTemplateId() {
            return templateId;
        }
    }

    /**
     *
     * @param application get the the templates and their propSheetDef for components in the application
     * @return for each component id, the path and latest version of its component template's envPropSheetDef
     */
    public Map<UUID,TemplatePSDVCPathVersion> getComponentTemplatePropSheetDefVersionsForApplication(Application application) {
        Map<UUID,TemplatePSDVCPathVersion> comp2compTemplateEnvPropSheetRelativeVersionMap = new HashMap<UUID, TemplatePSDVCPathVersion>();

        // For each non-ghosted component with a template version, this finds the commit of that
        // template version. It then takes the highest envPropSheetDef relative_version committed
        // at or before it. Example: the template is at commit 50, and the sheet has versions 1, 2
        // and 3 at commits 10, 40 and 60, so the result is 2.
        String sqlQuery = "select compTemps.id, compTemps.temp_id, psd.path as psd_path, max(psd.relative_version) from ("                                +
                          "        select comp.id as id, comp.template_id as temp_id, tempRec.commit_id as temp_commit, "                           +
                          "                {fn concat('componentTemplates/', comp.template_id)} as baseTempPath from ds_application app "            +
                          "            join ds_application_to_component c2a on app.id = c2a.application_id "                                 +
                          "            join ds_component comp on comp.id = c2a.component_id "                                                 +
                          "            join vc_persistent_record tempRec on tempRec.path = {fn concat('componentTemplates/',comp.template_id)} and tempRec.relative_version = comp.template_version "                                                    +
                          "            where app.id = ?"                                                                                                          +
                          "                  and comp.template_version != -1 and comp.template_version is not null and comp.ghosted_date = 0"   +
                          "    ) compTemps "                                                                                                                  +
                          "        join vc_persistent_record psd "                                                                                      +
                          "            on psd.path = {fn concat(compTemps.baseTempPath,'/envPropSheetDef')} and psd.commit_id <= compTemps.temp_commit" +
                          " group by compTemps.id, compTemps.temp_id, psd.path"                                                                                  ;

        Query query = getSession().createSQLQuery(sqlQuery);
        // The application id is bound as a string, matching the UUID.fromString parsing of ids
        // below.
        query.setParameter(0, application.getId().toString());

        List<Object[]> results = query.list();
        for (Object[] row : results) {
            // Read through Number because the numeric type returned for max() varies by database
            // driver.
            Integer ver = ((Number)row[3]).intValue();
            comp2compTemplateEnvPropSheetRelativeVersionMap.put(UUID.fromString((String)row[0]), new TemplatePSDVCPathVersion((String)row[2], ver, UUID.fromString((String)row[1])));

        }

        return comp2compTemplateEnvPropSheetRelativeVersionMap;
    }

    /**
     * Get the latest versions of all snapshotable objects that are related to this application.
     * @param snapshot the snapshot whose application's objects are looked up.
     * @return a map containing values of path and relative_version
     */
    public Map<String, Integer> getAllLatestVersionLockables(Snapshot snapshot) {
        Application application = snapshot.getApplication();
        application.assertRead();

        Map<String, Integer> result = new HashMap<String, Integer>();

        TxManager txMan = UDTxManagerLookup.get();
        Session sess = txMan.getSession();
        FlushMode mode = sess.getFlushMode();
        try {
            // Flush only on commit while collecting the versions
            sess.setFlushMode(FlushMode.COMMIT);

            // Applications
            result.putAll(VCUtil.getInstance().getSession().getLatestVersionsForPathLike("applications/"
                    + application.getId()));

            //Resources
            result.putAll(getAllLatestVersionLockablesForResources(snapshot));

            // Components & Component Templates
            result.putAll(getAllLatestVersionsLockablesForComponents(snapshot));

            // System Properties Sheet
            result.putAll(VCUtil.getInstance().getSession().getLatestVersionsForPathLike("system/properties"));
        }
        finally {
            sess.setFlushMode(mode);
        }

        return result;
    }


    /**
     * @return a list of snapshot ids that are going to be used based on {@link Environment}'s keep by days mechanisms
     */
    public List<UUID> getSnapshotsToKeepBasedOnInventory(Application application) {
        // A snapshot is kept if any desired inventory entry references it and one of these holds:
        // the entry is not ghosted; the environment's days value is negative, which keeps it
        // forever; the entry was ghosted within the environment's positive days; or, when the
        // environment's days value is 0, the entry was ghosted after the system-wide cutoff.
        String queryText = ""
            + "    select "
            + "        snap.id"
            + "    from "
            + "        Snapshot snap"
            + "    where "
            + "    exists ( "
            + "        select "
            + "            1"
            + "        from "
            + "            DesiredInventoryEntry di,"
            + "            Environment env"
            + "        where "
            + "            env.id = di.environmentId"
            + "            and di.versionId = snap.id"
            + "            and snap.application.id= :appId"
            + "            and snap.ghostedDate = 0"
            + "            and ("
            + "                          di.ghostedDate = 0"
            + "                          or env.snapshotDaysToKeep < 0"
            + "                          or ("
            + "                              env.snapshotDaysToKeep > 0"
            + "                              and di.ghostedDate > :currentTime - env.snapshotDaysToKeep * :msInDay"
            + "                          )"
            + "                          or ("
            + "                              env.snapshotDaysToKeep = 0"
            + "                              and di.ghostedDate > :cutoffTime"
            + "                          )"
            + "            )"
            + "    )";

        Query query = getSession().createQuery(queryText);
        // Example: snapshotDaysToKeep 3 keeps entries ghosted within the last 259,200,000 ms.
        query.setParameter("currentTime", System.currentTimeMillis());
        query.setParameter("msInDay", MS_IN_DAY);
        query.setParameter("appId", application.getId());
        // cutoffTime is now minus the system days to keep. For example, 30 days is 2,592,000,000
        // ms. currentTime and cutoffTime are read from separate clock calls.
        query.setParameter("cutoffTime", System.currentTimeMillis() - (SystemConfiguration.getInstance().getSnapshotCleanupDaysToKeep() * MS_IN_DAY));

        return query.list();
    }


    /**
     * @return a list of snapshot ids that are going to be used based on application keep by days mechanisms
     */
    public List<UUID> getSnapshotsToKeepBasedOnCreationDate(Application app) {
        String queryText = ""
                         + "    select "
                         + "        snap.id"
                         + "    from "
                         + "        Snapshot snap"
                         + "    where "
                         + "        snap.application.id = :appId"
                         + "        and snap.ghostedDate = 0"
                         + "        and snap.dateCreated > :cutoffTime";

        Query query = getSession().createQuery(queryText);
        query.setParameter("appId", app.getId());
        // The same system-wide cutoff as the inventory rule, applied here to creation time.
        query.setParameter("cutoffTime", System.currentTimeMillis() - (SystemConfiguration.getInstance().getSnapshotCleanupDaysToKeep() * MS_IN_DAY));
        return query.list();
    }


    /**
     * @return the latest versions of the paths of all included components and their templates.
     */
    private Map<String, Integer> getAllLatestVersionsLockablesForComponents(
            Snapshot snapshot) {
        Application application = snapshot.getApplication();
        Map<String, Integer> result = new HashMap<String, Integer>();

        for (Component component : application.getComponentList()) {
            // Read is asserted per component, so one unreadable component fails the whole
            // collection.
            component.assertRead();
            result.putAll(VCUtil.getInstance().getSession().getLatestVersionsForPathLike("components/"
                    + component.getId()));

            ComponentTemplate componentTemplate = component.getComponentTemplate();
            if (componentTemplate != null) {
                componentTemplate.assertRead();
                result.putAll(VCUtil.getInstance().getSession().getLatestVersionsForPathLike("componentTemplates/"
                        + componentTemplate.getId()));
            }
        }
        return result;
    }

    /**
     * @return the latest versions of the paths of the resources of all active
     *         environments and of their parent resources.
     */
    private Map<String, Integer> getAllLatestVersionLockablesForResources(
            Snapshot snapshot) {
        Application application = snapshot.getApplication();
        Map<String, Integer> result = new HashMap<String, Integer>();
        Set<String> seenPaths = new HashSet<String>();
        Set<String> parentPaths = new HashSet<String>();

        for (Environment environment : application.getActiveEnvironmentList()) {
            environment.assertRead();
            for (Resource resource : environment.getFullResourceList()) {
                String path = resource.getPath();
                // add returns false for a path already seen, so a resource shared by several
                // environments is looked up once.
                if (seenPaths.add(path)) {
                    // add the resource to the result list
                    result.putAll(VCUtil.getInstance().getSession().getLatestVersionsForPathLike("resources/"
                            + resource.getId()));

                    // mark its parent path if present so we can look it up
                    String parentPath = resource.getParentPath();
                    // Only absolute parent paths are recorded. A null or relative parent path is
                    // ignored.
                    if (parentPath != null && parentPath.startsWith("/")) {
                        parentPaths.add(resource.getParentPath());
                    }
                }
            }
        }

        // check for parents lacking children in the snapshot
        // since we traverse down the resource hierarchy, these won't
        // come up in the previous traversal but still need to be included
        Set<String> parentsNeedingSnapshoting = new HashSet<String>(parentPaths);
        //check each possible parent for uniqueness
        for (String parentPath : parentPaths) {
            //check all possible parents for uniqueness
            for (int ind = parentPath.indexOf("/",1); ind != -1; ind = parentPath.indexOf("/", ind+1)) {
                // Example: "/a/b/c" adds "/a" and "/a/b". "/a/b/c" itself is already in the set,
                // since the set was copied from parentPaths.
                parentsNeedingSnapshoting.add(parentPath.substring(0, ind));
            }
        }

        // Ancestors that were already visited as resources are not looked up again.
        parentsNeedingSnapshoting.removeAll(seenPaths);
        for (String path : parentsNeedingSnapshoting) {
            Resource res = FactoryLookup.getResourceFactory().getResourceForPath(path);
            // Paths with no resource behind them are skipped.
            if (res != null) {
                result.putAll(VCUtil.getInstance().getSession().getLatestVersionsForPathLike("resources/"
                        + res.getId()));
            }
        }

        return result;
    }

    /**
     * asserts required write permission on the snapshot
     * @param snapshot
     */
    private void assertSnapshotWritePermission(Snapshot snapshot) {
        Application application = snapshot.getApplication();
        application.assertAction("Manage Snapshots");
    }
    

    /**
     * Get a ComponentFactory object.
     */
    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }

    /**
     * Get a StatusFactory object.
     */
    private StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }

}
