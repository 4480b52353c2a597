/*
 * Loads, counts, creates and queries Version entities through the session inherited from
 * DatabaseFactory. Lookups by id check read access on the owning component after loading. Both
 * createVersion methods reject a name already used in the component, check the "Manage Versions"
 * action, then build and save the Version. createOrUpdateVersion either copies an existing
 * version's direct property values into a new version or loads an existing one, and in both cases
 * then applies the description and type. The other methods filter versions by archived flag or
 * sizeOnDisk, find archive candidates with an HQL query, bulk-delete snapshot mappings, and queue
 * property-sheet locking for after commit.
 */
package com.torrotix.ds.subsys.deploy.config;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * Factory class for {@link Version} objects
 */
public class VersionFactory
extends DatabaseFactory {

    private static final Logger log = Logger.getLogger(VersionFactory.class);

    /**
     * @deprecated access through FactoryLookup
     */
    @Deprecated
    public static VersionFactory getInstance() {
        return FactoryLookup.getVersionFactory();
    }

    /**
     * Resolved once per factory instance; the five-argument createVersion uses it to turn status
     * names into Status objects.
     */
    private final StatusFactory statusFactory = FactoryLookup.getStatusFactory();

    // ==================================================================
    // = CRUD Methods
    // ==================================================================

    /**
     *
     * @param id id
     * @return the Version associated with the id
     */
    public Version getVersionForId(UUID id) {
        // The version is loaded first and returned only if assertRead on its component returns
        // normally.
        Version result = (Version) getEntityForId(Version.class, id, "version");
        Component component = result.getComponent();
        component.assertRead();
        return result;
    }

    /**
     *
     * @param id id
     * @return the Version associated with the id
     */
    public Version getVersionForIdWithLock(UUID id) {
        // Same read check as getVersionForId, but the entity is fetched through the superclass's
        // locking lookup.
        Version result = (Version) getEntityForIdWithLock(Version.class, id, "version");
        Component component = result.getComponent();
        component.assertRead();
        return result;
    }

    /**
     *
     * @return the number of versions in the system
     */
    public long getTotalVersionCount() {
        // Counts every version row, archived or not.
        Criteria criteria = getSession().createCriteria(Version.class);
        criteria.setProjection(Projections.rowCount());
        return (Long) criteria.uniqueResult();
    }

    /**
     * Creates a copy of an existing version, or updates an existing version
     * 
     * @param name
     * @param descrip
     * @param type
     * @param copyId
     * @param existingId
     * @return The version that was created, or was modified
     * @throws Exception
     */
    public Version createOrUpdateVersion(String name, String descrip, Version.VersionType type, UUID copyId,
                                    UUID existingId) throws Exception {
        Version version = null;

        // copyId wins over existingId: when both are given, the copy path runs and existingId is
        // ignored.
        if (copyId != null) {
            Version origVersion = getVersionForId(copyId);
            origVersion.getComponent().assertAction("Manage Versions");
            Map<String, String> props = new HashMap<String, String>();
            PropSheet origPS = origVersion.getComponentPropSheet();

            if (origPS != null) {
                List<PropValue> listPV = origPS.getDirectPropValueList();

                // Only the sheet's direct values are copied, keyed by name with their raw value; a
                // repeated name keeps the last value seen.
                for (PropValue pv : listPV) {
                    props.put(pv.getName(), pv.getRawValue());
                }
            }

            version = createVersion(origVersion.getComponent(), name, props);
            // In the copy path the caller's type argument is discarded and replaced by the
            // original version's type, which also overrides the component default set inside
            // createVersion.
            type = origVersion.getType();
        }
        else if (existingId != null) {
            version = getVersionForId(existingId);
            version.getComponent().assertAction("Manage Versions");
        }
        else {
            // Reached only when both ids are null.
            throw new UnsupportedOperationException("Can't save new versions right now.");
        }

        // Set fields that can be blank and always needed to be set.
        version.setDescription(descrip);
        // Applied on both branches; a null descrip clears any existing description.
        version.setType(type);

        return version;
    }

    /**
     * @param component
     * @param name
     * @param properties
     * @return The created version.
     */
    public Version createVersion(Component component,
                                 String name,
                                 Map<String, String> properties)
            throws Exception {
        // The name is checked before the permission check, so a duplicate name fails first even
        // for a caller lacking "Manage Versions".
        if (component.getVersion(name) != null) {
            throw new TranslatableException("Version with name %s already exists for %s",
                    name, component);
        }

        component.assertAction("Manage Versions");

        // The Version constructor validates the name and creates the version's property sheet
        // group and sheet. The type it starts with is then replaced by the component's default
        // type.
        Version result = new Version(component, name, properties);
        result.setType(component.getDefaultVersionType());

        getSession().save(result);

        return result;
    }

    /**
     * @param component
     * @param name
     * @param properties
     * @param linksMap
     * @param statusList
     * @return The created version.
     */
    public Version createVersion(Component component,
                                 String name,
                                 Map<String, String> properties,
                                 HashMap<String, String> linksMap,
                                 List<String> statusList)
            throws Exception {
        if (component.getVersion(name) != null) {
            throw new TranslatableException("Version with name %s already exists for %s",
                    name, component);
        }
        component.assertAction("Manage Versions");

        Version result = new Version(component, name, properties);
        result.setType(component.getDefaultVersionType());
        
        // linksMap and statusList must be non-null; empty ones add nothing. Links are added before
        // the version is saved, and each addLink goes through the version's links property sheet,
        // which is created on first use.
        for (Iterator<String> i =  linksMap.keySet().iterator(); i.hasNext(); ) {
            String key = i.next();
            result.addLink(key, linksMap.get(key));
        }
        for (Iterator<String> i =  statusList.iterator(); i.hasNext(); ) {
            String statusNm = i.next();
            // Each name is resolved through the status factory. addStatus first strips a unique
            // status from the component's other versions and skips a status the version already
            // has.
            result.addStatus(statusFactory.getVersionStatus(statusNm));
        }

        getSession().save(result);

        return result;
    }

    /**
     * Called for each version in a collection.
     *
     * @param versions
     */
    public void lockVersionPropSheetDefsForDeployment(Collection<Version> versions){
        // Each version gets its own queued runnable, so locking work is queued once per element.
        for (Version version : versions) {
            lockVersionPropSheetDefsForDeployment(version);
        }
    }

    /**
     * The property sheet group is resolved now, while the version is at hand, and handed to the
     * runnable that runs later.
     */
    public void lockVersionPropSheetDefsForDeployment(Version version) {
        // Locking is queued to run only after the transaction commits.
        VersionPropSheetLockRunnable runnable =
            new VersionPropSheetLockRunnable(version.getPropSheetGroup());
        UDTxManagerLookup.get().queuePostCommitWork(runnable);
    }

    /**
     *
     * @return list of unarchived versions.
     */
    @SuppressWarnings("unchecked")
    public List<Version> getAllUnarchivedVersions() {
        Criteria criteria = getSession().createCriteria(Version.class);
        // Returns all unarchived versions across every component, with no permission check.
        criteria.add(Restrictions.eq("archived", false));
        return criteria.list();
    }

    /*
     * Get the total number of non-archived versions for the system.
     *
     * @return long
     */
    public long getNonArchivedVersionCount() {
        Criteria criteria = getSession().createCriteria(Version.class);
        criteria.add(Restrictions.eq("archived", false));
        criteria.setProjection(Projections.rowCount());
        return (Long) criteria.uniqueResult();
    }

    /**
     * For finding a list of versions that can be archived.
     * 
     * @param component
     * @return
     */
    @SuppressWarnings("unchecked")
    public List<Version> getArchivableVersionsCandidates(Component component) {

        // A version qualifies when it belongs to the component and is unarchived, and when no
        // desired-inventory entry, resource-inventory entry or snapshot mapping still refers to
        // it. For the two inventory entries only rows with ghostedDate 0 count; for snapshot
        // mappings only those whose snapshot has ghostedDate 0 count.
        StringBuilder queryStr = new StringBuilder().append("select version from ").append(
                 "Version version where version.component = :component ").append(
                 "and version.archived = false and ").append(
                 "not exists ( from DesiredInventoryEntry as envInv where ").append(
                      "envInv.versionId = version.id and envInv.ghostedDate = 0 ").append(") and ").append(
                "not exists ( from ResourceInventoryEntry as resInv where ").append(
                "resInv.versionId = version.id and resInv.ghostedDate = 0 ").append(") and ").append(
                "not exists ( from SnapshotVersionMapping as snapVer where snapVer.componentVersion = version and ").append(
                "snapVer.snapshot.ghostedDate = 0 )");

        Query query = getSession().createQuery(queryStr.toString());
        query.setParameter("component", component);
        return query.list();
    }

    /**
     * Gets all the versions needing upgrade
     * @return
     */
    @SuppressWarnings("unchecked")
    public List<Version> getVersionsNeedingUpgrade() {
        Criteria criteria = generateCriteria(Version.class, "version");
        // Selects versions whose sizeOnDisk is exactly -1, newest first by dateCreated.
        criteria.add(Restrictions.eq("sizeOnDisk", -1L));
        criteria.addOrder(Order.desc("dateCreated"));

        return criteria.list();
    }


    /**
     * Count the number of versions needing upgrade
     * @return
     */
    public long getVersionsNeedingUpgradeCount() {
        Criteria criteria = getSession().createCriteria(Version.class);
        // Uses the same sizeOnDisk = -1 filter as getVersionsNeedingUpgrade, returning only the
        // row count.
        criteria.add(Restrictions.eq("sizeOnDisk", -1L));
        criteria.setProjection(Projections.rowCount());
        return (Long) criteria.uniqueResult();
    }


    public long getNumberOfVersionsOfSizeLessThan(long size) {
        Criteria criteria = getSession().createCriteria(Version.class);
        // Strict less-than: with size 100, versions of size 0 to 99 are counted, and so are those
        // at -1.
        criteria.add(Restrictions.lt("sizeOnDisk", size));
        criteria.setProjection(Projections.rowCount());
        return (Long) criteria.uniqueResult();
    }

    public void deleteSnapshotToVersionRefsForVersion(Version version) {

        // An HQL bulk delete runs directly against the database. SnapshotVersionMapping objects
        // already loaded in the session are not updated by it.
        Query query = getSession().createQuery(
                "DELETE FROM SnapshotVersionMapping sv WHERE sv.componentVersion = :version");
        query.setParameter("version", version);
        query.executeUpdate();
    }

    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }

}
