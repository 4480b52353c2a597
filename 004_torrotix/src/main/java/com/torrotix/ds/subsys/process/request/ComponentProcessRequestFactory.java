/*
 * Reads and deletes component process requests through Hibernate criteria, and hands deletion to
 * the shared base delete with the component request type. Listing and counting are scoped to one
 * component and filter on submittedTime. The running-with-approval query matches requests in one
 * environment whose result is null or none of the three terminal values.
 */
package com.torrotix.ds.subsys.process.request;

import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.resource.domain.Resource;

import java.util.List;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

/**
 * A factory to work with component process requests.
 */
public class ComponentProcessRequestFactory extends ProcessRequestBaseFactory {

    /**
     * Removes the given ids through the base delete; ApplicationProcessRequestFactory calls this
     * with the child ids before deleting their parents.
     */
    public void deleteComponentProcessRequests(List<UUID> requestIds) {
        deleteProcessRequestsBase(requestIds, ProcessRequestType.COMPONENT_PROCESS_REQUEST);
    }

    /**
     * Returns at most 100 requests for component submitted strictly after submittedAfter, oldest
     * first; unlike the application listing there is no start offset.
     */
    public List<ComponentProcessRequest> getComponentProcessRequests(long submittedAfter, 
            Component component) {
        Criteria criteria = generateCriteria(ComponentProcessRequest.class);

        DetachedCriteria componentCriteria = generateDetachedCriteria(Component.class);
        componentCriteria.setProjection(Projections.property("id"));
        DetachedCriteria resourceCriteria = generateDetachedCriteria(Resource.class);
        resourceCriteria.setProjection(Projections.property("id"));

        criteria.add(Restrictions.gt("submittedTime", submittedAfter));
        criteria.add(Restrictions.eq("component", component));
        // Also requires the request's component id and resource id to be among those selected by
        // the detached criteria for Component and Resource.
        criteria.add(
            Restrictions.and(
                Subqueries.propertyIn("component.id", componentCriteria), 
                Subqueries.propertyIn("resource.id", resourceCriteria)
            )
        );
        criteria.addOrder(Order.asc("submittedTime"));
        criteria.setMaxResults(100);

        @SuppressWarnings("unchecked")
        List<ComponentProcessRequest> results = criteria.list();
        return results;
    }
    
    /**
     * @return count of component process requests submitted after the given time
     */
    public long getComponentProcessRequestCount(Component component, long submittedTime) {
        Criteria criteria = getSession().createCriteria(ComponentProcessRequest.class);
        criteria.add(Restrictions.eq("component", component));
        
        // Zero or a negative time adds no time filter, so all requests for the component are
        // counted.
        if (submittedTime > 0) {
            criteria.add(Restrictions.gt("submittedTime", submittedTime));
        }
        
        criteria.setProjection(Projections.rowCount());
        
        return (Long) criteria.uniqueResult();
    }

    /**
     * This returns the currently running component process requests (not succeeded, faulted
     * or canceled) in the given environment that have an approval.
     */
    @SuppressWarnings("unchecked")
    public List<ComponentProcessRequest> getRunningComponentProcessRequestsWithApprovalsForEnvironment(
            Environment environment) {
        // get running component processes
        Criteria criteria = getSession().createCriteria(ComponentProcessRequest.class);
        criteria.add(Restrictions.eq("environment.id", environment.getId()));
        
        // A null result fails every ne test in SQL, so the or with isNull keeps requests that have
        // not recorded a result yet.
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
