/*
 * Queries and deletes application process requests and repeats one under permission checks.
 * Deletion runs in a fixed order: the child component requests found through their parent id are
 * removed first through the component factory, and the transaction is committed and restarted.
 * Version selectors and version mappings are then bulk-deleted in batches of 500 ids, and only
 * after that does the shared base delete remove the application requests. Listing and counting
 * filter on submittedTime, and the running-with-approval query treats a null result as unfinished.
 * Repeating checks read and execute rights on the old request before it submits the builder to the
 * deploy service.
 */
package com.torrotix.ds.subsys.process.request;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.commons.webext.exception.UIException;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntryOnBlackoutException;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseException;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequestBuilder;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployService;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.persistence.RoleFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

public class ApplicationProcessRequestFactory extends ProcessRequestBaseFactory {
    private static final Logger log = Logger.getLogger(ApplicationProcessRequestFactory.class);

    /**
     * HQL bulk delete whose :requests list is bound once per batch of at most 500 ids in
     * deleteApplicationProcessRequests.
     */
    private String versionSelectorQueryString = 
            "delete VersionSelector where request.id in (:requests)";
    private String requestVersionMappingQueryString = 
            "delete RequestVersionMapping where request.id in (:requests)";
    /**
     * Resolved once at construction and used to delete the child component requests before their
     * parent application requests.
     */
    private final ComponentProcessRequestFactory componentProcessRequestFactory;

    public ApplicationProcessRequestFactory() {
        this.componentProcessRequestFactory = FactoryLookup.getComponentProcessRequestFactory();
    }

    /**
     * @return count of application process requests submitted after the given start time
     */
    public long getApplicationProcessRequestCount(long startTime) {
        Criteria criteria = generateCriteria(ApplicationProcessRequest.class);
        
        // A start time of zero or less adds no time filter, so every application process request
        // is counted.
        if (startTime > 0) {
            criteria.add(Restrictions.gt("submittedTime", startTime));
        }
        
        criteria.setProjection(Projections.rowCount());
        
        return (Long) criteria.uniqueResult();
    }

    /**
     * Returns one page of at most 100 requests submitted strictly after submittedTime, oldest
     * first, skipping startIndex matches; for example, startIndex 200 yields matches 201 to 300 in
     * that order.
     */
    public List<ApplicationProcessRequest> getApplicationProcessRequests(long submittedTime, int startIndex) {
        List<ApplicationProcessRequest> result = new ArrayList<ApplicationProcessRequest>();
        
        try {
            Criteria criteria = generateCriteria(ApplicationProcessRequest.class);

            // The two subqueries keep only requests whose environment id and application id are
            // among the ids selected by the detached criteria for Environment and Application.
            DetachedCriteria environmentCriteria = generateDetachedCriteria(Environment.class);
            environmentCriteria.setProjection(Projections.property("id"));
            DetachedCriteria applicationCriteria = generateDetachedCriteria(Application.class);
            applicationCriteria.setProjection(Projections.property("id"));
            
            criteria.add(Restrictions.gt("submittedTime", submittedTime));
            criteria.add(
                Restrictions.and(
                    Subqueries.propertyIn("environment.id", environmentCriteria), 
                    Subqueries.propertyIn("application.id", applicationCriteria)
                )
            );

            criteria.setFirstResult(startIndex);
            // Ordering is applied before paging, so startIndex counts through the matches in
            // ascending submission time.
            criteria.addOrder(Order.asc("submittedTime"));
            criteria.setMaxResults(100);

            result.addAll(criteria.list());
        }
        catch (Exception ex) {
            log.error("Caught an exception while trying to get Application Process Requests.", ex);
        }

        return result;
    }

    @SuppressWarnings("unchecked")
    public void deleteApplicationProcessRequests(List<UUID> requestIds) {
        if (log.isTraceEnabled()) {
            log.trace("Deleting application process requests: " + requestIds);
        }
        
        // get component process requests for the application process requests
        List<UUID> componentRequestIds = getChildComponentProcessRequests(requestIds);
        
        // delete the component process requests
        this.componentProcessRequestFactory.deleteComponentProcessRequests(componentRequestIds);
        
        // Committing here makes the component deletions permanent and opens a fresh transaction
        // before the bulk deletes below run.
        TxManager txman = UDTxManagerLookup.get();
        txman.commitAndBegin();
        
        // delete version selectors and version mappings for the app requests
        List<UUID> aprIds = requestIds;
        
        // Works through the ids 500 at a time, so 1200 ids give batches of 500, 500 and 200.
        // Reassigning aprIds to a subList view leaves requestIds unchanged, so the full list still
        // reaches the base delete at the end.
        while (!aprIds.isEmpty()) {
            int split = Math.min(aprIds.size(), 500);
            List<UUID> aprIdSubList = aprIds.subList(0, split);
            aprIds = aprIds.subList(split, aprIds.size());
            // Version selectors and request version mappings for the batch are removed before the
            // requests they point at.
            Query versionSelectorQuery = getSession().createQuery(versionSelectorQueryString);
            versionSelectorQuery.setParameterList("requests", aprIdSubList);
            versionSelectorQuery.executeUpdate();
            Query requestVersionMappingQuery = getSession().createQuery(requestVersionMappingQueryString);
            requestVersionMappingQuery.setParameterList("requests", aprIdSubList);
            requestVersionMappingQuery.executeUpdate();
        }
        
        // Runs last, after the child component requests, version selectors and mappings for these
        // ids are gone.
        deleteProcessRequestsBase(requestIds, ProcessRequestType.APPLICATION_PROCESS_REQUEST);
    }
    
    @SuppressWarnings("unchecked")
    public List<UUID> getChildComponentProcessRequests(List<UUID> aprIds) {
        List<UUID> result = new ArrayList<UUID>();
        
        while (!aprIds.isEmpty()) {
            int split = Math.min(aprIds.size(), 500);
            List<UUID> aprIdSubList = aprIds.subList(0, split);
            aprIds = aprIds.subList(split, aprIds.size());

            Criteria criteria = getSession().createCriteria(ComponentProcessRequest.class);
            criteria.add(Restrictions.in("parentRequest.id", aprIdSubList));
            criteria.setProjection(Projections.property("id"));
            
            result.addAll(criteria.list());
        }
        
        return result;
    }
    
    /**
     * Repeats an application process request
     */
    public JSONObject repeatApplicationProcessRequest(ApplicationProcessRequest request, 
            ApplicationProcessRequestBuilder builder) 
            throws CalendarEntryOnBlackoutException, UIException, JSONException {
        
        // The new request is built entirely from builder; request supplies only the environment
        // and the read check.
        ApplicationProcess applicationProcess = builder.getApplicationProcess();
        RoleFactory roleFactory = SecurityConfiguration.getRoleFactory();
        Environment environment = request.getEnvironment();
        // The read check on the old request's process and resource runs before any execute check
        // or submission.
        request.assertRead();

        if (!applicationProcess.userCanExecute(environment)) {
            Role requiredRole = roleFactory.getRoleById(applicationProcess.getRequiredRoleId());
            // A null role means the required role id no longer resolves, which gets its own
            // message instead of naming the role.
            if (requiredRole == null) {
                throw new TranslatableException("The required role for the application process %s has " +
                        "been deleted. The process configuration must be updated before the process can " +
                        "be run.", applicationProcess.getName());
            }
            else {
                throw new TranslatableException("Running the Application Process: %s requires the Role: %s", applicationProcess.getName(),
                        roleFactory.getRoleById(applicationProcess.getRequiredRoleId()).getName());
            }
        }
        
        ApplicationProcessRequest newRequest;
        try {
            DeployService deployService = DeployService.getInstance();
            // Submission can fail on licensing or on permissions; both failures are translated
            // below.
            newRequest = deployService.submitApplicationProcessRequest(builder);
        }
        catch (UCDLicenseException e) {
            // License failures reach the UI with the original message.
            throw new UIException(e.getMessage());
        }
        catch (SecurityException e) {
            if (log.isDebugEnabled()) {
                log.debug("User had insufficient permissions to execute processes", e);
            }
            // Permission failures at submission become a translatable error carrying status 403.
            throw new TranslatableException(
                    "User has insufficient permissions to execute process.", e).setStatus(403);
        }
        
        // The response carries only the new request's id, under the key requestId.
        JSONObject result = new JSONObject();
        result.put("requestId", newRequest.getId());
        
        return result;
    }


    /**
     * This returns the currently running application process requests (i.e. not succeeded,
     * faulted or canceled) in the given environment that have an approval.
     */
    public List<ApplicationProcessRequest> getRunningApplicationProcessRequestsWithApprovalsForEnvironment(
            Environment environment) {
        // get running application processes
        Criteria criteria = getSession().createCriteria(ApplicationProcessRequest.class);
        criteria.add(Restrictions.eq("environment.id", environment.getId()));
        
        // In SQL a ne comparison with a null result is unknown, so the isNull branch below is
        // needed to include requests that have no result yet.
        Conjunction notCompleteResult = Restrictions.conjunction();
        notCompleteResult.add(Restrictions.ne("result", ExecutionResult.SUCCEEDED));
        notCompleteResult.add(Restrictions.ne("result", ExecutionResult.FAULTED));
        notCompleteResult.add(Restrictions.ne("result", ExecutionResult.CANCELED));

        Criterion nullResult = Restrictions.isNull("result");
        
        criteria.add(Restrictions.or(notCompleteResult, nullResult));
        // Only requests with an approval attached are returned.
        criteria.add(Restrictions.isNotNull("approval"));

        return criteria.list();
    }
}
