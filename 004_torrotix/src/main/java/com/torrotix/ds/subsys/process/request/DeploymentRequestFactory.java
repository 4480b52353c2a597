/*
 * Finds deployment requests that can be cleaned up and deletes them together with their inventory
 * entries. Two HQL queries pick the ids: one applies retention rules taken from the environments
 * of linked application process requests and requires that no live inventory rows remain, and the
 * other looks for requests with no link to a live environment. Deletion removes four inventory
 * entry types by request id. It then either loads the request and deletes its application process
 * requests through the application factory before deleting the request, or, when the load returns
 * null, runs a guarded bulk delete.
 */
package com.torrotix.ds.subsys.process.request;

import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.air.inventory.domain.EnvironmentPropertyInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceConfigInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeploymentRequest;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class DeploymentRequestFactory extends DatabaseFactory {
    
    @SuppressWarnings("unchecked")
    public List<UUID> getRequestIdsToCleanupOlderThan(Date defaultDate) {
        // A null cutoff becomes the epoch, so for environments on system default days any
        // scheduled date after zero still counts as kept.
        if (defaultDate == null) {
            defaultDate = new Date(0);
        }
        
        // A request is selected only if no live inventory row (ghostedDate 0) of the four types
        // points at it and no linked application process request is still retained. Retention
        // holds when cleanup is disabled, when system default days apply and the scheduled date is
        // after defaultDate, or when custom days apply and the scheduled date plus the days in
        // milliseconds is after now. With historyDaysToKeep 30 the window is 30*24*60*60*1000 =
        // 2,592,000,000 ms, so a run scheduled 31 days ago is no longer retained.
        String queryString = 
            "select distinct dr.id from DeploymentRequest dr where "
            + "not exists "
            + "    (select 1 from DesiredInventoryEntry di "
            + "    where dr.id = di.requestId and di.ghostedDate = 0) "
            + "and not exists "
            + "    (select 1 from ResourceInventoryEntry ri "
            + "    where dr.id = ri.requestId and ri.ghostedDate = 0) "
            + "and not exists "
            + "    (select 1 from ResourceConfigInventoryEntry rci "
            + "    where dr.id = rci.requestId and rci.ghostedDate = 0) "
            + "and not exists "
            + "    (select 1 from EnvironmentPropertyInventoryEntry epi "
            + "    where dr.id = epi.requestId and epi.ghostedDate = 0) "
            + "and not exists "
            + "    (select 1 from ApplicationProcessRequest apr, CalendarEntry cal, Environment env "
            + "        where apr.environment = env and "
            + "           apr.calendarEntry = cal and "
            + "           dr = apr.deploymentRequest and "
            + "           ( "
            + "                (env.enableProcessHistoryCleanup = true and env.useSystemDefaultDays = false and "
            + "                    cal.scheduledDate + (env.historyDaysToKeep * 24 * 60 * 60 * 1000) > "
            + "                       :currentDate) "
            + "               or env.enableProcessHistoryCleanup = false "
            + "               or ((env.enableProcessHistoryCleanup = true and env.useSystemDefaultDays = true) "
            + "                   and (cal.scheduledDate > :defaultDate)) "
            + "           ) "
            + "   )";
        
        Query query = getSession().createQuery(queryString);
        query.setLong("defaultDate", defaultDate.getTime());
        // Both parameters are milliseconds since the epoch, matching the scheduledDate arithmetic
        // in the query.
        query.setLong("currentDate", new Date().getTime());

        return query.list();
    }
    
    @SuppressWarnings("unchecked")
    public List<UUID> getRequestIdsFromDeletedEnvs() {
        String queryString = 
            "select distinct dr.id from DeploymentRequest dr where "
            + "not exists "
            + "    (select 1 from ApplicationProcessRequest apr, Environment env "
            + "        where apr.environment = env and "
            + "           dr = apr.deploymentRequest and "
            + "           env.ghostedDate = 0 "
            + "   )";
        
        Query query = getSession().createQuery(queryString);
        return (List<UUID>) query.list();
    }
    
    public void deleteDeploymentRequest(UUID deploymentRequestId) {
        // Placeholder token that is replaced by each entity class name, giving one bulk delete per
        // inventory type.
        String INVENTORY_TYPE = "INVENTORY_TYPE_STRING";
        String deleteInventoryQueryString = 
                "delete " + INVENTORY_TYPE + " where requestId = :deploymentRequestId";

        String[] inventoryTypes = {
                DesiredInventoryEntry.class.getName(),
                ResourceInventoryEntry.class.getName(),
                ResourceConfigInventoryEntry.class.getName(),
                EnvironmentPropertyInventoryEntry.class.getName()
        };
        
        for (String inventoryType : inventoryTypes) {
            String inventoryQueryString = deleteInventoryQueryString.replace(
                    INVENTORY_TYPE, inventoryType);
            
            Query inventoryQuery = getSession().createQuery(inventoryQueryString);
            // The inventory requestId is compared against the string form of the UUID.
            inventoryQuery.setParameter("deploymentRequestId", deploymentRequestId.toString());
            inventoryQuery.executeUpdate();
        }

        // Attempt fast clean in case the record is not a ghost
        DeploymentRequest request = FactoryLookup.getDeployRuntimeFactory().getDeploymentRequest(
                deploymentRequestId);
        
        if (request != null) {
            // The child application requests are deleted first, which also deletes their component
            // requests, version selectors and mappings, and only then is the deployment request
            // itself removed.
            List<UUID> appRequestIds = getApplicationProcessRequestsForDeploymentRequest(request);
            FactoryLookup.getApplicationProcessRequestFactory().deleteApplicationProcessRequests(
                appRequestIds);
            getSession().delete(request);
        }
        // Attempt optimized clean in case the record is a ghost
        else {
            // The bulk delete removes the row only when no application process request still
            // references it, so a request that still has children is left in place.
            String queryString = "delete from DeploymentRequest dr where dr.id = :requestId "
                    + "  and not exists "
                    + "       (select 1 from ApplicationProcessRequest "
                    + "      where deploymentRequest = :requestId)";
            
            Query query = getSession().createQuery(queryString);
            query.setString("requestId", deploymentRequestId.toString());
            query.executeUpdate();
        }
    }
    
    /**
     * Returns the ids of all application process requests whose deploymentRequest is dr; the list
     * may be empty.
     */
    public List<UUID> getApplicationProcessRequestsForDeploymentRequest(DeploymentRequest dr) {
        Criteria criteria = getSession().createCriteria(ApplicationProcessRequest.class);
        criteria.add(Restrictions.eq("deploymentRequest", dr));
        
        criteria.setProjection(Projections.property("id"));

        @SuppressWarnings("unchecked")
        List<UUID> result = criteria.list();
        return result;
    }

}
