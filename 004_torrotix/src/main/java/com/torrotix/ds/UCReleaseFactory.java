/*
 * Runs read-only Hibernate Criteria queries over deployment configuration: versions, snapshots,
 * applications, components, environments and desired inventory entries. Most list methods share
 * one time filter, where a positive modifiedAfter keeps only rows whose lastModified is strictly
 * greater, and zero or less either drops the filter or, in several methods, keeps only active
 * rows. The paged methods return 100 rows at a time ordered by lastModified then id, and the count
 * methods repeat their filters on a criteria taken straight from the session. The inventory method
 * runs a query for affected environment ids, then reloads their current entries in batches.
 * Application processes come from the versioned store through VCUtil, driven by applications and
 * templates fetched from two other factories.
 */
package com.torrotix.ds;

import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

public class UCReleaseFactory extends DatabaseFactory {

    private static final Logger log = Logger.getLogger(UCReleaseFactory.class);

    /**
     * Get the singleton.
     */
    @Deprecated
    public static UCReleaseFactory getInstance() {
        // Delegates to FactoryLookup through getUCReleaseFactory, so callers of this deprecated
        // method get the same instance FactoryLookup hands out.
        return getUCReleaseFactory();
    }

    /**
     * Both factory references are resolved once, when this factory is constructed, so
     * FactoryLookup must already supply them then, and later changes there are not seen here.
     */
    private final ApplicationFactory applicationFactory = getApplicationFactory();
    private final ApplicationTemplateFactory applicationTemplateFactory = getApplicationTemplateFactory();

    @SuppressWarnings("unchecked")
    public List<Version> getAllUnarchivedVersions(long modifiedAfter) {
        Criteria criteria = generateCriteriaIfNotAdmin(Version.class);
        // Join-fetching the statuses collection returns one SQL row per status, so a version with
        // three statuses would appear three times without this distinct transformer.
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        criteria.add(Restrictions.eq("archived", false));
        criteria.setFetchMode("statuses", FetchMode.JOIN);
        criteria.setFetchMode("component", FetchMode.JOIN);
        // Zero or a negative value skips the time filter and returns every unarchived version.
        if (modifiedAfter > 0) {
            // The comparison is strict, so a row whose lastModified equals modifiedAfter is left
            // out.
            criteria.add(Restrictions.gt("lastModified", modifiedAfter));
        }
        return criteria.list();
    }

    @SuppressWarnings("unchecked")
    public List<Version> getAllUnarchivedVersionsForComponent(Component component) {
        Criteria criteria = generateCriteriaIfNotAdmin(Version.class);
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        criteria.add(Restrictions.eq("archived", false));
        // Unlike the method above, this one has no time filter and is limited to versions of the
        // given component.
        criteria.add(Restrictions.eq("component", component));
        criteria.setFetchMode("statuses", FetchMode.JOIN);
        criteria.setFetchMode("component", FetchMode.JOIN);
        return criteria.list();
    }

    @SuppressWarnings("unchecked")
    public List<Snapshot> getAllActiveSnapshots(long modifiedAfter) {
        // The "snapshot" alias is what the subquery restriction below refers to as
        // "snapshot.application".
        Criteria criteria = generateCriteriaIfNotAdmin(Snapshot.class, "snapshot");
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        criteria.setFetchMode("statuses", FetchMode.JOIN);
        criteria.setFetchMode("application", FetchMode.JOIN);

        DetachedCriteria applicationCriteria = generateDetachedCriteria(Application.class, "application");
        applicationCriteria.setProjection(Projections.property("application.id"));
        // Keeps only snapshots whose application id appears in the ids selected by the detached
        // Application criteria.
        criteria.add(Subqueries.propertyIn("snapshot.application", applicationCriteria));

        if (modifiedAfter > 0) {
            criteria.add(Restrictions.gt("lastModified", modifiedAfter));
        }
        else {
            // Only this branch checks active, so with a positive modifiedAfter, snapshots that
            // became inactive after that time are still returned.
            criteria.add(Restrictions.eq("active", true));
        }

        return criteria.list();
    }

    @SuppressWarnings("unchecked")
    public List<Application> getAllApplicationsModifiedAfter(long modifiedAfter) {
        Criteria criteria = generateCriteriaIfNotAdmin(Application.class);

        if (modifiedAfter > 0) {
            criteria.add(Restrictions.gt("lastModified", modifiedAfter));
        }
        else {
            // Same split as for snapshots: a time-filtered call also returns inactive
            // applications, while an unfiltered one returns only active ones.
            criteria.add(Restrictions.eq("active", true));
        }

        return criteria.list();
    }

    @SuppressWarnings("unchecked")
    public List<Application> getAllApplications(
            long modifiedAfter, int startIndex, boolean retrieveDeleted) {

        // Here a zero modifiedAfter adds no active check; the ghostedDate test below is the only
        // state filter.
        Criteria criteria = generateCriteriaIfNotAdmin(Application.class);

        if (modifiedAfter > 0) {
            criteria.add(Restrictions.gt("lastModified", modifiedAfter));
        }
        if (!retrieveDeleted) {
            // Rows count as not deleted only when ghostedDate is exactly 0.
            criteria.add(Restrictions.eq("ghostedDate", 0l));
        }
        // A fixed order on lastModified, then id, keeps pages consistent across calls. Pages hold 100 rows,
        // and startIndex is the row offset, so startIndex 200 gives rows 201 to 300.
        criteria.addOrder(Order.asc("lastModified"));
        criteria.addOrder(Order.asc("id"));
        criteria.setFirstResult(startIndex);
        criteria.setMaxResults(100);

        return criteria.list();
    }

    /**
     * Applies the same two filters as getAllApplications but builds its criteria directly from the
     * session, not through generateCriteriaIfNotAdmin.
     */
    public long getApplicationCount(long lastModified, boolean retrieveDeleted) {
        Criteria criteria = getSession().createCriteria(Application.class);
        if (lastModified > 0) {
            criteria.add(Restrictions.gt("lastModified", lastModified));
        }
        if (!retrieveDeleted) {
            criteria.add(Restrictions.eq("ghostedDate", 0l));
        }
        criteria.setProjection(Projections.rowCount());
        Long resultCount = (Long) criteria.uniqueResult();
        // The rowCount projection yields a Long, unboxed here to the primitive return value.
        return resultCount;
    }

    @SuppressWarnings("unchecked")
    public List<Component> getAllComponentsModifiedAfter(long modifiedAfter) {
        Criteria criteria = generateCriteriaIfNotAdmin(Component.class);

        if (modifiedAfter > 0) {
            criteria.add(Restrictions.gt("lastModified", modifiedAfter));
        }
        else {
            // Components follow the same rule: inactive rows are returned only when a positive
            // time is given.
            criteria.add(Restrictions.eq("active", true));
        }

        return criteria.list();
    }

    @SuppressWarnings("unchecked")
    public List<Environment> getAllEnvironmentsModifiedAfter(long modifiedAfter) {
        Criteria criteria = generateCriteriaIfNotAdmin(Environment.class);

        if (modifiedAfter > 0) {
            criteria.add(Restrictions.gt("lastModified", modifiedAfter));
        }
        else {
            criteria.add(Restrictions.eq("active", true));
        }

        return criteria.list();
    }

    @SuppressWarnings("unchecked")
    public List<Environment> getAllEnvironments(
            long modifiedAfter, int startIndex, boolean retrieveDeleted) {

        // Paged like getAllApplications, with the same lastModified and id order and the same
        // 100-row limit.
        Criteria criteria = generateCriteriaIfNotAdmin(Environment.class);

        if (modifiedAfter > 0) {
            criteria.add(Restrictions.gt("lastModified", modifiedAfter));
        }
        if (!retrieveDeleted) {
            criteria.add(Restrictions.eq("ghostedDate", 0l));
        }
        criteria.addOrder(Order.asc("lastModified"));
        criteria.addOrder(Order.asc("id"));
        criteria.setFirstResult(startIndex);
        criteria.setMaxResults(100);

        return criteria.list();
    }

    /**
     * Counts environments with the filters of getAllEnvironments, on a session criteria rather
     * than generateCriteriaIfNotAdmin.
     */
    public long getEnvironmentCount(long lastModified, boolean retrieveDeleted) {
        Criteria criteria = getSession().createCriteria(Environment.class);
        if (lastModified > 0) {
            criteria.add(Restrictions.gt("lastModified", lastModified));
        }
        if (!retrieveDeleted) {
            criteria.add(Restrictions.eq("ghostedDate", 0l));
        }
        criteria.setProjection(Projections.rowCount());
        Long resultCount = (Long) criteria.uniqueResult();
        return resultCount;
    }

    @SuppressWarnings("unchecked")
    public List<DesiredInventoryEntry> getAllDesiredInventory(long modifiedAfter) {
        Criteria criteria = generateCriteriaIfNotAdmin(DesiredInventoryEntry.class, "entry");

        if (modifiedAfter > 0) {
            // An entry created and later ghosted after the time matches both terms but is still
            // returned once.
            Disjunction dis = Restrictions.disjunction();

            // entries removed or created after the given time
            dis.add(Restrictions.gt("ghostedDate", modifiedAfter));
            dis.add(Restrictions.gt("dateCreated", modifiedAfter));
            criteria.add(dis);
        }

        // With zero or a negative modifiedAfter, every entry is returned, ghosted ones included.
        return criteria.list();
    }

    /*
     * Returns a simplified list of environmentID/componentID/versionID (or snapshotID)
     * for all current inventory of the environments that have inventory entries
     * removed or created after the given time.
     */
    @SuppressWarnings("unchecked")
    public List<UCRInventorySerializable> getLatestUCRInventoryPerEnvironmentPerComponent(
            long modifiedAfter) {

        Criteria criteria = generateCriteriaIfNotAdmin(DesiredInventoryEntry.class, "entry");

        if (modifiedAfter > 0) {
            Disjunction dis = Restrictions.disjunction();

            // entries removed or created after the given time
            dis.add(Restrictions.gt("ghostedDate", modifiedAfter));
            dis.add(Restrictions.gt("dateCreated", modifiedAfter));
            criteria.add(dis);
        }

        // The projection changes the result from entries to distinct environmentId strings.
        criteria.setProjection(Projections.distinct(Projections.property("environmentId")));
        DetachedCriteria environmentCriteria = generateDetachedCriteria(Environment.class, "environment");
        environmentCriteria.setProjection(Projections.property("environment.id"));
        // Limits the ids to those selected by the detached Environment criteria.
        criteria.add(Subqueries.propertyIn("environmentId", environmentCriteria));

        // environment ids affected by the "modifiedAfter" query
        List<String> affectedEnvironmentIds = criteria.list();

        List<DesiredInventoryEntry> entries = new ArrayList<DesiredInventoryEntry>();

        // break the environmentIds into sublists of lengths no longer than "batchSize",
        // then lookup inventory for those sublists
        while (!affectedEnvironmentIds.isEmpty()) {
            // With 1200 affected ids, the loop queries 500, then 500, then 200 ids, keeping each
            // IN list at 500 items or fewer.
            int batchSize = 500;

            int end = Math.min(batchSize, affectedEnvironmentIds.size());
            List<String> sublist = affectedEnvironmentIds.subList(0,end);
            // Each pass takes at least one id off the front of the view, so the loop ends once the
            // list is empty.
            affectedEnvironmentIds = affectedEnvironmentIds.subList(end, affectedEnvironmentIds.size());

            // This second query is built with generateCriteria, not generateCriteriaIfNotAdmin.
            Criteria environmentInventoryCriteria = generateCriteria(DesiredInventoryEntry.class);
            // Loads every non-ghosted entry of each affected environment, so unchanged entries in
            // those environments are returned as well.
            environmentInventoryCriteria.add(Restrictions.eq("ghostedDate", 0l));
            // get all inventory for the environment
            environmentInventoryCriteria.add(Restrictions.in("environmentId", sublist));
            entries.addAll(environmentInventoryCriteria.list());
        }

        List<UCRInventorySerializable> result = new LinkedList<UCRInventorySerializable>();
        for (DesiredInventoryEntry entry : entries) {
            // For a deployed snapshot the entry's versionId is the snapshot id, so it goes in the
            // snapshot slot and component and version stay null.
            if ("_DEPLOYED_SNAPSHOT".equals(entry.getStatus())) {
                result.add(new UCRInventorySerializable(entry.getEnvironmentId(), null, null, entry.getVersionId()));
            }
            else {
                // Any other status is reported as a component and version pair, with snapshotId
                // null.
                result.add(new UCRInventorySerializable(entry.getEnvironmentId(), entry.getComponentId(),
                        entry.getVersionId(), null));
            }
        }
        return result;
    }

    /**
     * Plain holder with public fields; as a non-static inner class, each instance also keeps a
     * reference to the enclosing factory.
     */
    public class UCRInventorySerializable {
        public String environmentId;
        public String componentId;
        public String versionId;
        public String snapshotId;
        public UCRInventorySerializable(String envId, String compId, String verId, String snapId) {
            environmentId = envId;
            componentId = compId;
            versionId = verId;
            snapshotId = snapId;
        }
    }

    /**
     * Counts snapshots with lastModified above the given time, or all snapshots when it is zero or
     * less; no active or ghostedDate check is added.
     */
    public long getSnapshotCount(long lastModified) {
        Criteria criteria = getSession().createCriteria(Snapshot.class);
        if (lastModified > 0) {
            criteria.add(Restrictions.gt("lastModified", lastModified));
        }
        criteria.setProjection(Projections.rowCount());
        Long resultCount = (Long) criteria.uniqueResult();
        return resultCount;
    }

    @SuppressWarnings("unchecked")
    public List<Snapshot> getSnapshotBatch(long modifiedAfter, int startIndex) {
        Criteria criteria = generateCriteriaIfNotAdmin(Snapshot.class, "snapshot");
        // Statuses load by separate select here, so each snapshot yields one row and the 100-row
        // limit and offset count snapshots.
        criteria.setFetchMode("statuses", FetchMode.SELECT);
        criteria.setFetchMode("application", FetchMode.JOIN);

        if (modifiedAfter > 0) {
            criteria.add(Restrictions.gt("lastModified", modifiedAfter));
        }
        else {
            // An unfiltered batch holds only active snapshots; a time-filtered batch includes
            // inactive ones.
            criteria.add(Restrictions.eq("active", true));
        }

        criteria.addOrder(Order.asc("lastModified"));
        criteria.addOrder(Order.asc("id"));
        criteria.setFirstResult(startIndex);
        criteria.setMaxResults(100);

        return criteria.list();
    }

    @SuppressWarnings("unchecked")
    public List<Snapshot> getAllActiveSnapshotsForApplication(Application application) {
        Criteria criteria = generateCriteriaIfNotAdmin(Snapshot.class);
        // Only active snapshots of the given application, with no time filter.
        criteria.add(Restrictions.eq("active", true));
        criteria.add(Restrictions.eq("application", application));
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        criteria.setFetchMode("statuses", FetchMode.JOIN);
        criteria.setFetchMode("application", FetchMode.JOIN);

        return criteria.list();
    }

    @SuppressWarnings("unchecked")
    /*
     * Get all active Applications using a given ApplicationTemplate id.
     */
    public List<Application> getAllApplicationsForTemplateId(UUID templateId) {
        Criteria criteria = generateCriteriaIfNotAdmin(Application.class);
        criteria.add(Restrictions.eq("active", true));
        // Matches templateId by equality, together with the active check above.
        criteria.add(Restrictions.eq("templateId", templateId));

        return criteria.list();
    }

    public List<ApplicationProcess> getAllAppProcessesModifiedAfter(long modifiedAfter) {
        // Collects application processes first, then template processes, in the order the two
        // lists are iterated.
        List<ApplicationProcess> result = new ArrayList<ApplicationProcess>();

        // Both lists are fetched whole; modifiedAfter only narrows the per-path lookups below.
        List<Application> applicationList = applicationFactory.getAllApplications();
        List<ApplicationTemplate> templateList =
            applicationTemplateFactory.getLatestApplicationTemplates();

        for (Application application : applicationList) {
            List<ApplicationProcess> applicationProcesses =
                VCUtil.getInstance().getSession().restoreAllInPartialPathModifiedSince(
                    ApplicationProcess.class, application.getPath() + "/processes/%", modifiedAfter);
            result.addAll(applicationProcesses);
        }

        for (ApplicationTemplate template : templateList) {
            result.addAll(
                VCUtil.getInstance().getSession().restoreAllInPartialPathModifiedSince(
                    ApplicationProcess.class, template.getPath() + "/%/processes/%", modifiedAfter));
        }

        return result;
    }

    private ApplicationFactory getApplicationFactory() {
        return FactoryLookup.getApplicationFactory();
    }

    private ApplicationTemplateFactory getApplicationTemplateFactory() {
        return FactoryLookup.getApplicationTemplateFactory();
    }

    /**
     * Static so that getInstance can reach it without an instance.
     */
    private static UCReleaseFactory getUCReleaseFactory() {
        return FactoryLookup.getUCReleaseFactory();
    }
}
