/*
 * Finds and deletes approvals that no application or component process request refers to.
 * getOrphanedApprovals gathers candidates in batches using two subqueries of referenced approval
 * ids. purgeApproval rechecks a single approval against process requests before deleting it in the
 * current session.
 */
package com.torrotix.ds.subsys.task.domain;

import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ProcessRequestBase;

import java.util.List;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

public class DBApprovalFactory extends DatabaseFactory
        implements ApprovalFactory {

    @Override
    public List<Approval> getOrphanedApprovals(Integer batchSize, List<UUID> idsToExclude) {
        // all the approvals that are used for component/application process requests
        DetachedCriteria applicationApprovalsToKeep =
                DetachedCriteria.forClass(ApplicationProcessRequest.class);
        applicationApprovalsToKeep.setProjection(Projections.property("approval.id"));
        // The not-null filter matters, because SQL NOT IN against a subquery that returns a null
        // matches no rows, so without it no approval would ever be reported as orphaned.
        applicationApprovalsToKeep.add(Restrictions.isNotNull("approval.id"));
        DetachedCriteria componentApprovalsToKeep =
                DetachedCriteria.forClass(ComponentProcessRequest.class);
        componentApprovalsToKeep.setProjection(Projections.property("approval.id"));
        componentApprovalsToKeep.add(Restrictions.isNotNull("approval.id"));

        // all the approvals not used by one of the requests
        Criterion isOrphanedApproval = Restrictions.and(
                Subqueries.propertyNotIn("id", applicationApprovalsToKeep),
                Subqueries.propertyNotIn("id", componentApprovalsToKeep));
        Criteria criteria = getSession().createCriteria(Approval.class);
        criteria.add(isOrphanedApproval);
        // An empty exclusion list adds no restriction, since standard SQL does not accept an empty
        // IN list.
        if (idsToExclude.size() > 0) {
            fillOutListWithNulls(idsToExclude, batchSize);
            criteria.add(Restrictions.not(
                    Restrictions.in("id", idsToExclude)));
        }
        // The batch size caps how many orphans one call returns; callers can pass already handled
        // ids to move past them.
        criteria.setMaxResults(batchSize);
        return criteria.list();
    }

    @Override
    public void purgeApproval(Approval approval) {
        // The approval is rechecked right before deletion, so one that gained a referencing
        // request since it was listed causes IllegalStateException instead of being removed.
        if (isApprovalOrphaned(approval) == false) {
            throw new IllegalStateException(
                    "Cannot purge approval that is not orphaned");
        }
        getSession().delete(approval);

    }

    private boolean isApprovalOrphaned(Approval approval) {
        Criteria criteria = getSession().createCriteria(
                ProcessRequestBase.class);
        criteria.add(Restrictions.eq("approval", approval));
        // Only the id is projected and one row is fetched, so this is an existence test and no
        // full request entity is loaded.
        criteria.setProjection(Projections.id());
        criteria.setMaxResults(1);
        if (criteria.uniqueResult() == null) {
            return true;
        }
        else {
            return false;
        }
    }
}
