/*
 * Records and queries four kinds of deployment inventory entries (environment property, resource
 * config, resource and desired) through the Hibernate session that the transaction manager in the
 * injected services supplies. Each kind has create methods that save a new entity, lookup methods
 * built with Criteria or HQL, and "delete" methods that soft-delete by setting ghostedDate to the
 * current time in milliseconds, while a ghostedDate of 0 marks a live row. Most lookups hide
 * ghosted rows unless an includeGhosted flag is passed. The offer methods keep one updater per
 * kind in a session-scoped slot and queue a pre-commit task that clears the slot and runs the
 * first offer's handle once for the transaction.
 */
package com.torrotix.ds.subsys.deploy.inventory;

import com.torrotix.air.inventory.DesiredInventoryUpdater;
import com.torrotix.air.inventory.EnvironmentPropertyInventoryUpdater;
import com.torrotix.air.inventory.InventoryFactory;
import com.torrotix.air.inventory.ResourceConfigInventoryUpdater;
import com.torrotix.air.inventory.ResourceInventoryUpdater;
import com.torrotix.air.inventory.UpdaterExecutionHandle;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.air.inventory.domain.EnvironmentPropertyInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceConfigInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.commons.web.util.HibernateTableFilter;
import com.torrotix.commons.web.util.TableFilter;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.persistence.hibernate.SessionLocal;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

/**
 * Handles the creation and updating of the inventory.
 */
public class DeployInventoryFactory extends DatabaseFactory implements InventoryFactory {
    /**
     * Used only for the debug counts in getResourceEntriesForApplicationRequest.
     */
    private static final Logger log = Logger.getLogger(DeployInventoryFactory.class);

    /**
     * Source of the transaction manager, and through it of every session and pre-commit queue this
     * factory uses.
     */
    private final DeployInventoryFactoryServices services;

    /**
     * One slot per inventory kind, so the offer methods for different kinds never see each other's
     * updater.
     */
    private final SessionLocal<EnvironmentPropertyInventoryUpdater> environmentPropertyUpdater;
    private final SessionLocal<ResourceConfigInventoryUpdater> resourceConfigUpdater;
    private final SessionLocal<ResourceInventoryUpdater> resourceUpdater;
    private final SessionLocal<DesiredInventoryUpdater> desiredUpdater;

    /**
     * @deprecated Use FactoryLookup to access factories when possible
     */
    @Deprecated
    public static DeployInventoryFactory getInstance() {
        // Returns whatever instance FactoryLookup holds, which may not be a new object.
        return FactoryLookup.getDeployInventoryFactory();
    }
    
    public DeployInventoryFactory() {
        // Falls back to default services so the no-argument form needs no wiring.
        this(new DeployInventoryFactoryServices());
    }
    
    /**
     * Internal constructor for use with dependency injection.
     * 
     * @param services provides the transaction manager and session locals
     */
    DeployInventoryFactory(DeployInventoryFactoryServices services) {
        this.services = services;
        
        // Each call creates a separate slot, so the four fields must not share one instance.
        this.environmentPropertyUpdater = services.createSessionLocal();
        this.resourceConfigUpdater = services.createSessionLocal();
        this.resourceUpdater = services.createSessionLocal();
        this.desiredUpdater = services.createSessionLocal();
    }

    public EnvironmentPropertyInventoryEntry createEnvironmentPropertyEntry(String environmentId, String componentId,
            Integer propertyVersion, String requestId) {

        EnvironmentPropertyInventoryEntry result =
            new EnvironmentPropertyInventoryEntry(environmentId, componentId, propertyVersion, requestId);

        // save makes the entry persistent in the current session, and its row is written when the
        // session flushes or commits.
        getSession().save(result);

        return result;
    }

    public List<EnvironmentPropertyInventoryEntry> getEnvironmentPropertyEntries(String environmentId) {
        return getEnvironmentPropertyEntries(environmentId, false);
    }

    public List<EnvironmentPropertyInventoryEntry> getEnvironmentPropertyEntries(String environmentId, boolean includeGhosted) {

        Criteria criteria = getSession().createCriteria(EnvironmentPropertyInventoryEntry.class);

        criteria.add(Restrictions.eq("environmentId", environmentId));

        if (!includeGhosted) {
            // A ghostedDate of 0 is the live marker, so this hides every soft-deleted row.
            criteria.add(Restrictions.eq("ghostedDate", 0L));
        }

        return criteria.list();
    }

    public void deleteEnvironmentPropertyEntries(String environmentId, String componentId) {
        // Matches only live rows, so entries ghosted earlier keep their original ghostedDate.
        Query query = this.getSession().createQuery("select e from EnvironmentPropertyInventoryEntry e where e.componentId = :componentId and e.environmentId = :environmentId and e.ghostedDate = 0");
        query.setParameter("componentId", componentId);
        query.setParameter("environmentId", environmentId);
        List<EnvironmentPropertyInventoryEntry> entries = query.list();
        for (EnvironmentPropertyInventoryEntry entry : entries) {
            // Soft delete: the entity is already managed, so Hibernate's dirty checking writes the
            // new date at flush without an explicit update. The time is read once per entry, so
            // rows in one call can differ by a few milliseconds.
            entry.setGhostedDate(new Date().getTime());
        }
    }

    public EnvironmentPropertyInventoryUpdater offerEnvironmentPropertyInventoryUpdater(EnvironmentPropertyInventoryUpdater updater,
            UpdaterExecutionHandle handle) {

        return getInventoryUpdater(updater, handle, environmentPropertyUpdater);
    }

    public ResourceConfigInventoryEntry createResourceConfigEntry(String resourceId, String propSheetPath,
            Integer propSheetVersion, String requestId) {

        ResourceConfigInventoryEntry result =
            new ResourceConfigInventoryEntry(resourceId, propSheetPath, propSheetVersion, requestId);

        getSession().save(result);

        return result;
    }

    public List<ResourceConfigInventoryEntry> getResourceConfigEntries(String resourceId) {
        return getResourceConfigEntries(resourceId, false);
    }

    public List<ResourceConfigInventoryEntry> getResourceConfigEntries(String resourceId, boolean includeGhosted) {
        Criteria criteria = getSession().createCriteria(ResourceConfigInventoryEntry.class);

        criteria.add(Restrictions.eq("resourceId", resourceId));

        if (!includeGhosted) {
            criteria.add(Restrictions.eq("ghostedDate", 0L));
        }

        return criteria.list();
    }

    public void deleteResourceConfigEntries(String resourceId, String propSheetPath) {
        // Only live rows for this exact property sheet path are selected.
        Query query = this.getSession().createQuery("select e from ResourceConfigInventoryEntry e where e.resourceId = :resourceId and e.propSheetPath = :propSheetPath and e.ghostedDate = 0");
        query.setParameter("resourceId", resourceId);
        query.setParameter("propSheetPath", propSheetPath);
        // Hands the matches to the list overload, which does the ghosting.
        deleteResourceConfigEntries(query.list());
    }

    public void clearResourceConfigEntries(String resourceId) {
        // Selects every row for the resource, ghosted or not. The list overload then skips entries
        // whose isDeleted() is true, so their earlier date is kept.
        Query query = this.getSession().createQuery("select e from ResourceConfigInventoryEntry e where e.resourceId = :resourceId");
        query.setParameter("resourceId", resourceId);
        deleteResourceConfigEntries(query.list());
    }

    public List<ResourceConfigInventoryEntry> getResourceConfigEntries(String resourceId, String propSheetPath) {
        return getResourceConfigEntries(resourceId, propSheetPath, false);
    }

    public List<ResourceConfigInventoryEntry> getResourceConfigEntries(String resourceId, String propSheetPath,
        boolean includeGhosted) {

        Criteria criteria = getSession().createCriteria(ResourceConfigInventoryEntry.class);

        criteria.add(Restrictions.eq("resourceId", resourceId));
        // Both the resource and the exact path must match. No ordering is applied.
        criteria.add(Restrictions.eq("propSheetPath", propSheetPath));

        if (!includeGhosted) {
            criteria.add(Restrictions.eq("ghostedDate", 0L));
        }

        return criteria.list();
    }

    public void deleteResourceConfigEntries(List<ResourceConfigInventoryEntry> entries) {
        // A null list is a no-op and an empty list does nothing.
        if (entries != null) {
            for (ResourceConfigInventoryEntry entry : entries) {
                // Entries already reported as deleted keep their first ghostedDate instead of
                // being stamped again.
                if (!entry.isDeleted()) {
                    entry.setGhostedDate(new Date().getTime());
                }
            }
        }
    }

    public ResourceConfigInventoryUpdater offerResourceConfigInventoryUpdater(ResourceConfigInventoryUpdater updater,
            UpdaterExecutionHandle handle) {

        return getInventoryUpdater(updater, handle, resourceConfigUpdater);
    }

    public List<ResourceInventoryEntry> getAllActiveResourceInventoryEntries() {
        Criteria criteria = getSession().createCriteria(ResourceInventoryEntry.class);
        // Newest first across all resources, with no resource filter.
        criteria.addOrder(Order.desc("dateCreated"));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        return criteria.list();
    }

    public ResourceInventoryEntry createResourceEntry(String resourceId, String componentId, String versionId,
            String status, String requestId) {

        ResourceInventoryEntry result =
            new ResourceInventoryEntry(resourceId, componentId, versionId, status, requestId);

        getSession().save(result);

        return result;
    }

    public ResourceInventoryEntry getResourceEntry(String resourceId, String versionId, String status) {
        return getResourceEntry(resourceId, versionId, status, false);
    }

    public ResourceInventoryEntry getResourceEntry(String resourceId, String versionId, String status,
            boolean includeGhosted) {

        Criteria criteria = getSession().createCriteria(ResourceInventoryEntry.class);

        criteria.add(Restrictions.eq("resourceId", resourceId));
        criteria.add(Restrictions.eq("versionId", versionId));
        // The three fields together are expected to pick at most one row.
        criteria.add(Restrictions.eq("status", status));

        if (!includeGhosted) {
            criteria.add(Restrictions.eq("ghostedDate", 0L));
        }

        // uniqueResult gives null when nothing matches and throws if more than one row matches.
        return (ResourceInventoryEntry) criteria.uniqueResult();
    }

    public List<ResourceInventoryEntry> getResourceEntriesForVersion(String versionId) {
        return getResourceEntriesForVersion(versionId, false);
    }

    public List<ResourceInventoryEntry> getResourceEntriesForVersion(String versionId, boolean includeGhosted) {

        Criteria criteria = getSession().createCriteria(ResourceInventoryEntry.class);
        // Rows for this version are further limited by the subquery below.
        criteria.add(Restrictions.eq("versionId", versionId));

        // The subquery yields the ids of resources whose own ghostedDate is 0. It applies whether
        // or not includeGhosted is set, so entries of ghosted resources are always left out.
        DetachedCriteria detached = DetachedCriteria.forClass(Resource.class);
        detached.add(Restrictions.eq("ghostedDate", 0L));
        detached.setProjection(Projections.property("id"));

        criteria.add(Subqueries.propertyIn("resourceId", detached));

        // This flag governs only the inventory entry's own ghostedDate, not the resource's.
        if (!includeGhosted) {
            criteria.add(Restrictions.eq("ghostedDate", 0L));
        }

        return criteria.list();
    }

    public List<ResourceInventoryEntry> getResourceEntriesForResourceAndComponent(String resourceId,
            String componentId) {

        return getResourceEntriesForResourceAndComponent(resourceId, componentId, false);
    }

    public List<ResourceInventoryEntry> getResourceEntriesForResourceAndComponent(String resourceId,
            String componentId, boolean includeGhosted) {

        String queryString =
                "select e from ResourceInventoryEntry e "
                + "where e.componentId = :componentId "
                + "and e.resourceId = :resourceId ";

        if (!includeGhosted) {
            queryString += "and e.ghostedDate = 0 ";
        }

        // Ascending dateCreated returns the oldest entry first, so the last element is the most
        // recent.
        queryString += "order by dateCreated asc";

        Query query = this.getSession().createQuery(queryString);

        query.setParameter("componentId", componentId);
        query.setParameter("resourceId", resourceId);

        return query.list();
    }

    public List<ResourceInventoryEntry> getUnsortedResourceEntriesForResourceAndComponent(String resourceId,
            String componentId) {

        String queryString =
                "select e from ResourceInventoryEntry e "
                + "where e.componentId = :componentId "
                + "and e.resourceId = :resourceId";

        // Unlike the sorted variant, ghosted rows are always excluded here and no order is
        // requested, so the database decides the sequence.
        queryString += " and e.ghostedDate = 0";

        Query query = this.getSession().createQuery(queryString);

        query.setParameter("componentId", componentId);
        query.setParameter("resourceId", resourceId);

        return query.list();
    }

    public List<ResourceInventoryEntry> getResourceEntriesForResource(String resourceId) {
        return getResourceEntriesForResource(resourceId, false);
    }

    public List<ResourceInventoryEntry> getResourceEntriesForResource(String resourceId, boolean includeGhosted) {
        String queryString =
            "select e from ResourceInventoryEntry e "
            + "where e.resourceId = :resourceId";

        if (!includeGhosted) {
            // With includeGhosted true the whole history for the resource comes back, unordered.
            queryString += " and e.ghostedDate = 0";
        }

        Query query = this.getSession().createQuery(queryString);

        query.setParameter("resourceId", resourceId);

        return query.list();
    }

    public List<ResourceInventoryEntry> getResourceEntriesForResources(List<String> resourceIds) {
        List<ResourceInventoryEntry> result = new ArrayList<ResourceInventoryEntry>();

        // Queries in chunks of at most 500 ids to bound the size of the IN list. For example,
        // 1,200 ids give queries of 500, 500 and 200. The loop consumes the caller's list, which
        // ends up empty.
        while (resourceIds.size() > 0) {
            List<String> ids = new ArrayList<String>(resourceIds.subList(0, Math.min(resourceIds.size(), 500)));
            // removeAll drops every occurrence of each id in the chunk, so duplicate ids are
            // queried once and the loop still shrinks the list each pass.
            resourceIds.removeAll(ids);
            Criteria criteria = getSession().createCriteria(ResourceInventoryEntry.class);

            criteria.add(Restrictions.in("resourceId", ids));

            // Only live entries are returned, and chunk results are appended in chunk order.
            criteria.add(Restrictions.eq("ghostedDate", 0L));

            List<ResourceInventoryEntry> entries = criteria.list();

            result.addAll(entries);
        }
        return result;
    }

    public void deleteResourceEntry(String resourceId, String versionId, String status) {
        // The lookup already excludes ghosted rows, and it throws if several live rows match the
        // triple.
        ResourceInventoryEntry entry = getResourceEntry(resourceId, versionId, status);
        // A missing entry is silently ignored.
        if (entry != null && !entry.isDeleted()) {
            entry.setGhostedDate(new Date().getTime());
        }
    }

    public void deleteResourceEntries(String resourceId, String componentId, String status) {
        // Unlike deleteResourceEntry, which matches on version, this ghosts every live entry of
        // the component on the resource with the given status.
        Query query = this.getSession().createQuery("select e from ResourceInventoryEntry e where e.componentId = :componentId and e.resourceId = :resourceId and e.status = :status and e.ghostedDate = 0");
        query.setParameter("componentId", componentId);
        query.setParameter("resourceId", resourceId);
        query.setParameter("status", status);
        List<ResourceInventoryEntry> entries = query.list();
        for (ResourceInventoryEntry entry : entries) {
            entry.setGhostedDate(new Date().getTime());
        }
    }

    public void deleteResourceEntriesForComponent(String componentId) {
        // Ghosts live entries of the component on every resource.
        Query query = this.getSession().createQuery("select e from ResourceInventoryEntry e where e.componentId = :componentId and e.ghostedDate = 0");
        query.setParameter("componentId", componentId);
        List<ResourceInventoryEntry> entries = query.list();
        for (ResourceInventoryEntry entry: entries) {
            entry.setGhostedDate(new Date().getTime());
        }
    }

    public void deleteResourceEntriesForResource(String resourceId) {
        Criteria criteria = getSession().createCriteria(ResourceInventoryEntry.class);

        criteria.add(Restrictions.eq("resourceId", resourceId));
        // Only live rows are restamped, so already-ghosted history keeps its dates.
        criteria.add(Restrictions.eq("ghostedDate", 0L));

        List<ResourceInventoryEntry> entries = criteria.list();
        for (ResourceInventoryEntry entry : entries) {
            entry.setGhostedDate(new Date().getTime());
        }
    }

    public ResourceInventoryUpdater offerResourceInventoryUpdater(ResourceInventoryUpdater updater,
            UpdaterExecutionHandle handle) {

        return getInventoryUpdater(updater, handle, resourceUpdater);
    }

    public DesiredInventoryEntry createDesiredEntry(String environmentId, String roleId, String componentId,
            String versionId, String status, String requestId) {

        DesiredInventoryEntry result =
            new DesiredInventoryEntry(environmentId, roleId, componentId, versionId, status, requestId);

        getSession().save(result);

        return result;
    }

    public DesiredInventoryEntry getDesiredEntry(String environmentId, String roleId, String versionId,
        String status) {

        return getDesiredEntry(environmentId, roleId, versionId, status, false);
    }

    public DesiredInventoryEntry getDesiredEntry(String environmentId, String roleId, String versionId,
            String status, boolean includeGhosted) {

        Criteria criteria = getSession().createCriteria(DesiredInventoryEntry.class);

        criteria.add(Restrictions.eq("environmentId", environmentId));
        // A null roleId must become an IS NULL test, because an equality test against null would
        // match no row.
        if (roleId != null) {
            criteria.add(Restrictions.eq("roleId", roleId));
        }
        else {
            criteria.add(Restrictions.isNull("roleId"));
        }

        criteria.add(Restrictions.eq("versionId", versionId));
        criteria.add(Restrictions.eq("status", status));
        if (!includeGhosted) {
            criteria.add(Restrictions.eq("ghostedDate", 0L));
        }

        // Returns null when nothing matches and throws if the criteria match more than one row.
        return (DesiredInventoryEntry) criteria.uniqueResult();
    }
    
    /**
     * Retrieves a non-ghosted desired entry by its id alone.
     * 
     * @param entryId
     * @return the matching entry, or null if there is none
     */
    public DesiredInventoryEntry getDesiredEntry(UUID entryId) {
        Criteria criteria = getSession().createCriteria(DesiredInventoryEntry.class);

        criteria.add(Restrictions.eq("id", entryId));
        // An id that exists only as a ghosted row yields null here.
        criteria.add(Restrictions.eq("ghostedDate", 0L));

        return (DesiredInventoryEntry) criteria.uniqueResult();
    }

    public List<DesiredInventoryEntry> getDesiredEntriesForEnvironment(String environmentId) {
        return getDesiredEntriesForEnvironment(environmentId, false);
    }

    public List<DesiredInventoryEntry> getDesiredEntriesForEnvironment(String environmentId,
            boolean includeGhosted) {

        Criteria criteria = getSession().createCriteria(DesiredInventoryEntry.class);

        criteria.add(Restrictions.eq("environmentId", environmentId));

        // Newest first.
        criteria.addOrder(Order.desc("dateCreated"));

        if (!includeGhosted) {
            criteria.add(Restrictions.eq("ghostedDate", 0L));
        }

        return criteria.list();
    }

    /**
     * Applies no ghost filter, so ghosted rows are always included, oldest first.
     */
    public List<DesiredInventoryEntry> getDesiredEntriesForVersionAndEnvironment(String environmentId, String versionId) {
        Criteria criteria = getSession().createCriteria(DesiredInventoryEntry.class);

        criteria.add(Restrictions.eq("environmentId", environmentId));
        criteria.add(Restrictions.eq("versionId", versionId));

        criteria.addOrder(Order.asc("dateCreated"));

        return criteria.list();
    }

    public List<DesiredInventoryEntry> getLatestDesiredEntriesForEnvironment(String environmentId) {
        return getLatestDesiredEntriesForEnvironment(environmentId, false);
    }

    public List<DesiredInventoryEntry> getLatestDesiredEntriesForEnvironment(String environmentId,
            boolean includeGhosted) {

        // The correlated subquery finds, for each entry's component, the greatest dateCreated in
        // the environment. The outer query keeps entries whose own dateCreated equals it. For
        // example, if a component has entries created at 100 and 200, only the one at 200 is
        // returned, and two entries tied at 200 would both be returned.
        String queryString =
                "select e from DesiredInventoryEntry e "
                + "where e.dateCreated = "
                + "   ( select max(e2.dateCreated) "
                + "   from DesiredInventoryEntry e2 "
                + "   where e2.environmentId = :environmentId "
                + "   and e2.componentId = e.componentId";
        if (!includeGhosted) {
            // The ghost filter goes into the subquery as well, so the maximum is taken over live
            // rows only. Without it, a newer ghosted row would hide the older live one.
            queryString += " and e2.ghostedDate = 0";
        }

        // Closes the subquery and binds the same environmentId to the outer query.
        queryString += ") and e.environmentId = :environmentId";

        if (!includeGhosted) {
            queryString += " and e.ghostedDate = 0";
        }

        Query query = this.getSession().createQuery(queryString);

        query.setParameter("environmentId", environmentId);

        return query.list();
    }

    public List<DesiredInventoryEntry> getDesiredEntriesForDeploymentRequest(String requestId) {
        return getDesiredEntriesForDeploymentRequest(requestId, false);
    }

    public List<DesiredInventoryEntry> getDesiredEntriesForDeploymentRequest(String requestId, boolean includeGhosted) {

        Criteria criteria = getSession().createCriteria(DesiredInventoryEntry.class);

        // Matches entries recorded by one request, in no particular order.
        criteria.add(Restrictions.eq("requestId", requestId));

        if (!includeGhosted) {
            criteria.add(Restrictions.eq("ghostedDate", 0L));
        }

        return criteria.list();
    }

    public void deleteDesiredEntry(String environmentId, String roleId, String versionId, String status) {
        // Goes through the non-ghosted lookup with the same null-role handling, so roleId null
        // targets entries without a role.
        DesiredInventoryEntry entry = getDesiredEntry(environmentId, roleId, versionId, status);
        if (entry != null && !entry.isDeleted()) {
            entry.setGhostedDate(new Date().getTime());
        }
    }

    public void deleteDesiredEntries(String environmentId, String roleId, String componentId, String status) {
        String queryString =
                "select e from DesiredInventoryEntry e "
                + "where e.componentId = :componentId "
                + "and e.environmentId = :environmentId "
                + "and e.status = :status "
                + "and e.ghostedDate = 0";
        // The role clause changes shape with roleId, because null needs IS NULL rather than a
        // bound comparison.
        if (roleId != null) {
            queryString += " and e.roleId = :roleId";
        }
        else {
            queryString += " and e.roleId is null";
        }

        Query query = this.getSession().createQuery(queryString);

        query.setParameter("componentId", componentId);
        query.setParameter("environmentId", environmentId);
        query.setParameter("status", status);
        // The roleId parameter is bound only when the query text contains it. Binding a name
        // absent from the query would make Hibernate reject the call.
        if (roleId != null) {
            query.setParameter("roleId", roleId);
        }

        List<DesiredInventoryEntry> entries = query.list();
        for (DesiredInventoryEntry entry : entries) {
            entry.setGhostedDate(new Date().getTime());
        }
    }

    public void deleteDesiredEntriesForComponent(String componentId) {
        String queryString =
                "select e from DesiredInventoryEntry e where e.componentId = :componentId and e.ghostedDate = 0";
        Query query = this.getSession().createQuery(queryString);
        query.setParameter("componentId", componentId);
        List<DesiredInventoryEntry> entries = query.list();
        for (DesiredInventoryEntry entry: entries) {
            entry.setGhostedDate(new Date().getTime());
        }
    }
    
    public void deleteDesiredEntriesForEnvironment(String environmentId) {
        // A single bulk HQL update stamps every matching row with one shared time. It goes
        // straight to the database, so DesiredInventoryEntry objects already loaded in this
        // session keep their old ghostedDate in memory.
        String queryString =
            "    update "
            + "   DesiredInventoryEntry e "
            + " set "
            + "   e.ghostedDate = :currentTime "
            + " where "
            + "   e.environmentId = :environmentId "
            + "   and e.ghostedDate = 0";

        Query query = this.getSession().createQuery(queryString);

        query.setParameter("environmentId", environmentId);
        query.setParameter("currentTime", System.currentTimeMillis());

        // The affected-row count is discarded.
        query.executeUpdate();
    }

    public DesiredInventoryUpdater offerDesiredInventoryUpdater(DesiredInventoryUpdater updater,
            UpdaterExecutionHandle handle) {

        return getInventoryUpdater(updater, handle, desiredUpdater);
    }

    public QueryResult<ResourceInventoryEntry> getResourceEntriesForFilter(TableFilter filter) {
        HibernateTableFilter<ResourceInventoryEntry> hibernateFilter =
            new HibernateTableFilter<ResourceInventoryEntry>(filter, ResourceInventoryEntry.class);

        // The filter's own criteria are applied to inventory entries.
        Criteria resourceInventoryCriteria = hibernateFilter.createCriteria();
        // A subquery over Resource, aliased "resource" and projecting its id, restricts results to
        // entries whose resourceId belongs to a Resource that the detached criteria selects.
        DetachedCriteria resourceCriteria = generateDetachedCriteria(Resource.class, "resource");
        resourceCriteria.setProjection(Projections.property("resource.id"));

        resourceInventoryCriteria.add(Subqueries.propertyIn("resourceId", resourceCriteria));

        return hibernateFilter.getResult(resourceInventoryCriteria);
    }

    public QueryResult<DesiredInventoryEntry> getDesiredEntriesForFilter(TableFilter filter) {
        HibernateTableFilter<DesiredInventoryEntry> hibernateFilter =
            new HibernateTableFilter<DesiredInventoryEntry>(filter, DesiredInventoryEntry.class);

        // Applies the table filter alone, with no extra restriction on desired entries.
        return hibernateFilter.getResult();
    }

    public List<ResourceInventoryEntry> getResourceEntriesForApplicationRequest(
            ApplicationProcessRequest request) {

        return getResourceEntriesForApplicationRequest(request, false);
    }

    public List<ResourceInventoryEntry> getResourceEntriesForApplicationRequest(
            ApplicationProcessRequest request, boolean includeGhosted) {

        // First step: collect the component requests whose parent is the given application
        // request.
        Criteria requestCriteria = getSession().createCriteria(ComponentProcessRequest.class);

        requestCriteria.add(Restrictions.eq("parentRequest", request));

        List<String> requestIds = new ArrayList<String>();

        @SuppressWarnings("unchecked")
        List<ComponentProcessRequest> componentRequests = requestCriteria.list();
        for (ComponentProcessRequest compRequest : componentRequests) {
            // Ids are stored as strings because ResourceInventoryEntry.requestId is compared as a
            // string.
            requestIds.add(compRequest.getId().toString());
        }

        log.debug("RequestIds: " + requestIds.size());

        List<ResourceInventoryEntry> resourceEntries = new ArrayList<ResourceInventoryEntry>();

        // Second step: fetch the entries in chunks of at most 500 request ids, as in
        // getResourceEntriesForResources. For example, 750 component requests give one query for
        // 500 ids and one for 250. With no child requests the loop never runs and an empty list is
        // returned.
        while (requestIds.size() > 0) {
            List<String> ids = new ArrayList<String>(requestIds.subList(0, Math.min(requestIds.size(), 500)));
            requestIds.removeAll(ids);
            // removeAll can take duplicate ids out together, and the loop condition keeps each
            // chunk non-empty, so this check does not change the outcome.
            if (!ids.isEmpty()) {
                Criteria entryCriteria = getSession().createCriteria(ResourceInventoryEntry.class);

                entryCriteria.add(Restrictions.in("requestId", ids));

                log.debug("ids: " + ids.size());

                if (!includeGhosted) {
                    entryCriteria.add(Restrictions.eq("ghostedDate", 0L));
                }

                List<ResourceInventoryEntry> entries = entryCriteria.list();

                resourceEntries.addAll(entries);
            }
        }

        return resourceEntries;
    }
    
    @Override
    public Session getSession() {
        // Every query, save and bulk update in this class runs in the session returned here, so
        // they all share the transaction manager's current transaction.
        return services.getTxManager().getSession();
    }
    
    /**
     * Returns the updater to use for the current transaction. The first offer while the slot is
     * empty registers offeredUpdater and queues a single pre-commit task. Later offers get that
     * registered updater back, and their own handle is never run, so callers must use the returned
     * object rather than the one they passed in.
     */
    private <T> T getInventoryUpdater(T offeredUpdater, UpdaterExecutionHandle handle, SessionLocal<T> sessionLocal) {

        // Capture the current session; the pre-commit work executes the handle against it
        Session session = getSession();
        
        // Look up the updater already registered for this session
        T existingUpdater = sessionLocal.get();
        // An empty slot means no task is queued yet for this kind.
        if (existingUpdater == null) {
            
            // The task captures the handle from this first offer and the session read above.
            services.getTxManager().queuePreCommitWork(() -> {
                // The slot is read when the task runs at pre-commit, not at queue time.
                T updater = sessionLocal.get();
                
                // Clear the session local before executing the handle
                sessionLocal.remove();
                
                // If the slot was emptied before commit, for instance by another path removing it,
                // the handle is skipped.
                if (updater != null) {
                    // The handle runs against the session captured when the task was queued.
                    handle.execute(session);
                }
            });
            
            // Register the offered updater for this session
            sessionLocal.set(offeredUpdater);
            
            // The caller now owns the registered instance for the rest of the transaction.
            return offeredUpdater;
        }
        
        // A repeat offer in the same scope gets the first registered updater and queues no new
        // task.
        return existingUpdater;
    }
}
