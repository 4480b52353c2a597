/*
 * Stores and queries AgentRequestRecord rows, each of which links a request id to the agent
 * handling it, through the DatabaseFactory session. Lookups go by request or by agent. The purge
 * deletes records whose request is missing or has a CLOSED workflow. Deletes run as bulk HQL
 * statements, one per id, so the purge first collects the ids and then passes them to
 * deleteAgentRequestRecordsById.
 */
package com.torrotix.ds.subsys.deploy.agent;

import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.process.request.ProcessRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

/**
 * Factory for AgentRequestRecord CRUD.
 */
public class AgentRequestRecordFactory extends DatabaseFactory {

    @Deprecated
    public static AgentRequestRecordFactory getInstance() {
        // This static shortcut returns the instance held by FactoryLookup.
        return FactoryLookup.getAgentRequestRecordFactory();
    }

    /**
     * Deletes AgentRequestRecords for which there is no ComponentProcessRequest, ApplicationProcessRequest
     * or ProcessRequest with that request id which is not `CLOSED`.
     */
    public void deleteInvalidAgentRequestRecords() {
        // The three subqueries below refer to the arr alias, which ties each of them to the
        // current record's requestId.
        Criteria criteria = getSession().createCriteria(AgentRequestRecord.class, "arr");

        // CPR
        DetachedCriteria cpr = DetachedCriteria.forClass(ComponentProcessRequest.class, "cpr");
        // Each subquery joins the request's workflow metadata under its own alias and yields an id
        // only for a request that has this record's id and a status other than CLOSED.
        cpr.createAlias("cpr.metadata", "wf1");
        cpr.add(Restrictions.ne("wf1.status", ExecutionStatus.CLOSED));
        cpr.add(Restrictions.eqProperty("cpr.id", "arr.requestId"));
        cpr.setProjection(Projections.id());

        // APR
        DetachedCriteria apr = DetachedCriteria.forClass(ApplicationProcessRequest.class, "apr");
        apr.createAlias("apr.metadata", "wf2");
        apr.add(Restrictions.ne("wf2.status", ExecutionStatus.CLOSED));
        apr.add(Restrictions.eqProperty("apr.id", "arr.requestId"));
        apr.setProjection(Projections.id());

        // PR
        DetachedCriteria pr = DetachedCriteria.forClass(ProcessRequest.class, "pr");
        pr.createAlias("pr.metadata", "wf3");
        pr.add(Restrictions.ne("wf3.status", ExecutionStatus.CLOSED));
        pr.add(Restrictions.eqProperty("pr.id", "arr.requestId"));
        pr.setProjection(Projections.id());

        // A record is deleted only when none of the three subqueries finds a row. Example: if
        // requestId R belongs to a ComponentProcessRequest whose status is CLOSED and no other
        // request has id R, all three come back empty and the record is deleted; with any other
        // status, the record stays.
        Conjunction con = Restrictions.conjunction();
        con.add(Subqueries.notExists(cpr));
        con.add(Subqueries.notExists(apr));
        con.add(Subqueries.notExists(pr));
        criteria.add(con);

        // Only ids are selected, so no record entities are loaded before the bulk delete.
        criteria.setProjection(Projections.id());

        List<UUID> toDelete = criteria.list();

        deleteAgentRequestRecordsById(toDelete);

        getSession().flush();
    }

    /**
     * Creates and saves an AgentRequestRecord
     */
    public AgentRequestRecord createAgentRequestRecord(UUID agentId, UUID requestId) {
        AgentRequestRecord result = new AgentRequestRecord(agentId, requestId);
        getSession().save(result);
        return result;
    }

    /**
     * Deletes a list of AgentRequestRecords
     */
    public void deleteAgentRequestRecordsById(Collection<UUID> ids) {
        // The ids are copied before sorting, so the caller's collection is left untouched and the
        // deletes run in ascending UUID order; an empty collection deletes nothing.
        List<UUID> list = new ArrayList<>(ids);

        Collections.sort(list);

        // One bulk HQL delete is reused for every id; bulk deletes go straight to the database and
        // do not update record instances already in the session.
        Query q = getSession().createQuery("delete AgentRequestRecord where id = :id");

        for (UUID id : list) {
            q.setParameter("id", id);
            q.executeUpdate();
        }
    }

    /**
     * Returns AgentRequestRecordIdPairs that match the passed-in request.
     */
    public List<AgentRequestRecordIdPair> getAgentRequestRecordIdPairsForRequest(UUID requestId) {
        List<AgentRequestRecordIdPair> list = new ArrayList<>();

        Query q = getSession().createQuery("select id, agentId from AgentRequestRecord where requestId = :requestId");
        q.setParameter("requestId", requestId);
        List<Object[]> results = q.list();

        for (Object[] r : results) {
            // Each row holds the selected columns in query order, with the record id at index 0
            // and the agent id at index 1; no match gives an empty list.
            list.add(new AgentRequestRecordIdPair((UUID) r[0], (UUID) r[1]));
        }

        return list;
    }

    /**
     * Returns the AgentRequestRecord id given agent and request arguments.
     */
    public UUID getAgentRequestRecordIdForAgentAndRequest(UUID agentId, UUID requestId) {
        Query q = getSession()
                .createQuery("select id from AgentRequestRecord where agentId = :agentId and requestId = :requestId");
        q.setParameter("agentId", agentId);
        q.setParameter("requestId", requestId);
        // Returns null when no record matches, and uniqueResult throws NonUniqueResultException
        // when more than one does.
        return (UUID) q.uniqueResult();
    }

    /**
     * Returns true if there is any AgentRequestRecord for the passed-in agent.
     * @return boolean
     */
    public boolean isAgentInUse(UUID agentId) {
        Query q = getSession().createQuery("select id from AgentRequestRecord where agentId = :agentId");
        q.setParameter("agentId", agentId);
        // Limiting the query to one row keeps uniqueResult from failing on an agent that has many
        // records.
        q.setMaxResults(1);

        return (q.uniqueResult() != null);
    }

    public int getCountOfInUseAgents() {
        Criteria criteria = getSession().createCriteria(AgentRequestRecord.class);
        // Counts distinct agent ids, so the records (A, R1), (A, R2) and (B, R3) give 2.
        criteria.setProjection(Projections.countDistinct("agentId"));
        Number num = (Number) criteria.uniqueResult();
        // The count comes back as a Number and is narrowed to int.
        return num.intValue();
    }

}
