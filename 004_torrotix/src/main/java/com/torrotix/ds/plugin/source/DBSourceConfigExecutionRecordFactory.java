/*
 * Creates, queries and deletes source config execution records through the Hibernate session that
 * DatabaseFactory provides, selecting them by component, agent and the status values WAITING,
 * EXECUTING, SUCCESS, FAILURE and CANCELLED. Lookup by ID takes a pessimistic lock and checks read
 * access on the owning component, and the "next record for agent" query routes through that lookup
 * so its result is locked and checked too; the list queries return records without that check.
 * WAITING and EXECUTING records together count as an agent's load, both when picking a free agent
 * and when finding idle agents with queued work. Agent queries and bulk deletes split their ID
 * lists into batches of at most 500.
 */
package com.torrotix.ds.plugin.source;

import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.PluginAckTimeoutRunnable;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.config.Component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.LockOptions;
import org.hibernate.Query;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * Factory for saving and creating SourceConfig Execution Records.
 * 
 * Guards: Guards in place for source config executions are fulfilled by virtue of owning the component.
 */
public class DBSourceConfigExecutionRecordFactory
        extends DatabaseFactory
        implements SourceConfigExecutionRecordFactory {
    
    /**
     * @return the source config execution record factory
     */
    @Deprecated
    public static SourceConfigExecutionRecordFactory getInstance() {
        // Returns whatever factory FactoryLookup holds, so it need not be this class.
        return FactoryLookup.getSourceConfigExecutionRecordFactory();
    }
    
    /**
     * Resolved once when the factory is built; only getFreeAgent uses it, to turn the chosen agent
     * ID back into an Agent.
     */
    private final AgentFactory agentFactory;
    

    public DBSourceConfigExecutionRecordFactory() {
        agentFactory = FactoryLookup.getAgentFactory();
    }
    
    @Override
    public List<SourceConfigExecutionRecord> getAllExecutionRecordsForComponent(Component component) {
        // Sorted newest first by startTime; the finished, cancelled and failed queries below sort
        // oldest first instead.
        Criteria criteria = getSession().createCriteria(SourceConfigExecutionRecord.class);
        
        criteria.add(Restrictions.eq("componentId", component.getId()));
        criteria.addOrder(Order.desc("startTime"));
        
        return criteria.list();
    }
    
    @Override
    public List<SourceConfigExecutionRecord> getAllUnfinishedRecordsForComponent(Component component) {
        Criteria criteria = getSession().createCriteria(SourceConfigExecutionRecord.class);
        
        criteria.add(Restrictions.eq("componentId", component.getId()));
        // "Unfinished" means WAITING or EXECUTING; isSourceConfigScheduled applies the same pair
        // of statuses.
        criteria.add(Restrictions.or(
            Restrictions.eq("status", SourceConfigExecutionRecord.SourceConfigExecutionStatus.WAITING),
            Restrictions.eq("status", SourceConfigExecutionRecord.SourceConfigExecutionStatus.EXECUTING)));
        criteria.addOrder(Order.desc("startTime"));
        
        return criteria.list();
    }
    
    @Override
    public List<SourceConfigExecutionRecord> getAllFinishedRecordsForComponent(Component component) {
        Criteria criteria = getSession().createCriteria(SourceConfigExecutionRecord.class);
        
        criteria.add(Restrictions.eq("componentId", component.getId()));
        // The nested or() accepts any one of the three terminal statuses: SUCCESS, FAILURE or
        // CANCELLED.
        criteria.add(Restrictions.or(
            Restrictions.eq("status", SourceConfigExecutionRecord.SourceConfigExecutionStatus.SUCCESS),
            Restrictions.or(
                Restrictions.eq("status", SourceConfigExecutionRecord.SourceConfigExecutionStatus.FAILURE),
                Restrictions.eq("status", SourceConfigExecutionRecord.SourceConfigExecutionStatus.CANCELLED))));
        criteria.addOrder(Order.asc("startTime"));
        
        return criteria.list();
    }
    
    @Override
    public List<SourceConfigExecutionRecord> getAllCancelledRecordsForComponent(Component component) {
        Criteria criteria = getSession().createCriteria(SourceConfigExecutionRecord.class);
        
        criteria.add(Restrictions.eq("componentId", component.getId()));
        criteria.add(Restrictions.eq("status", SourceConfigExecutionRecord.SourceConfigExecutionStatus.CANCELLED));
        criteria.addOrder(Order.asc("startTime"));
        
        return criteria.list();
    }
    
    @Override
    public List<SourceConfigExecutionRecord> getAllFailedRecordsForComponent(Component component) {
        Criteria criteria = getSession().createCriteria(SourceConfigExecutionRecord.class);
        
        criteria.add(Restrictions.eq("componentId", component.getId()));
        criteria.add(Restrictions.eq("status", SourceConfigExecutionRecord.SourceConfigExecutionStatus.FAILURE));
        criteria.addOrder(Order.asc("startTime"));
        
        return criteria.list();
    }
    
    @Override
    public SourceConfigExecutionRecord getExecutionRecordForId(UUID id) {
        // LockOptions.UPGRADE asks the database for a pessimistic row lock that lasts until the
        // transaction ends, so concurrent callers loading the same record wait for each other. An
        // unknown ID yields null and skips the assertRead check.
        SourceConfigExecutionRecord scer = (SourceConfigExecutionRecord) getSession()
            .get(SourceConfigExecutionRecord.class, id, LockOptions.UPGRADE);
        if (scer != null) {
            scer.getComponent().assertRead();
        }
        return scer;
    }
    
    @Override
    public SourceConfigExecutionRecord createSourceConfigExecutionRecord(String taskInfo, Component component, Agent agent) {
        SourceConfigExecutionRecord record = new SourceConfigExecutionRecord(taskInfo, component, agent);
        // The record only becomes persistent here; it is written to the database when the session
        // flushes.
        getSession().save(record);
        return record;
    }
    
    @Deprecated
    @Override
    public SourceConfigExecutionRecord getSourceConfigExecutionRecordById(UUID id) {
        // Deprecated alias that gets the same lock and read check as getExecutionRecordForId.
        return getExecutionRecordForId(id);
    }
    
    @Override
    public boolean isSourceConfigRunningOnAgent(UUID agentId) {
        Criteria criteria = getSession().createCriteria(SourceConfigExecutionRecord.class);
        criteria.add(Restrictions.eq("status", SourceConfigExecutionRecord.SourceConfigExecutionStatus.EXECUTING));
        criteria.add(Restrictions.eq("agentId", agentId));
        // Limiting to one row turns this into an existence test and keeps uniqueResult from
        // failing when the agent has several executing records.
        criteria.setMaxResults(1);
        
        return criteria.uniqueResult() != null;
    }
    
    @Override
    public boolean isSourceConfigRunningOnAgent(Agent agent) {
        return isSourceConfigRunningOnAgent(agent.getId());
    }
    
    @Override
    public SourceConfigExecutionRecord getNextExecutionRecordForAgent(Agent agent) {
        // Only the ID of the oldest WAITING record for the agent is selected, and the record is
        // then loaded through getExecutionRecordForId so that it arrives locked and read-checked.
        Query q = getSession().createQuery("select id from SourceConfigExecutionRecord where agentId = :agentId and status = :status order by startTime asc");
        q.setParameter("agentId", agent.getId());
        q.setParameter("status", SourceConfigExecutionRecord.SourceConfigExecutionStatus.WAITING);
        q.setMaxResults(1);
        UUID id = (UUID) q.uniqueResult();
        if (id == null) {
            return null;
        }
        return getExecutionRecordForId(id);
    }
    
    @Override
    public boolean isSourceConfigScheduled(Component component) {
        Criteria criteria = getSession().createCriteria(SourceConfigExecutionRecord.class);
        criteria.add(Restrictions.or(
            Restrictions.eq("status", SourceConfigExecutionRecord.SourceConfigExecutionStatus.WAITING),
            Restrictions.eq("status", SourceConfigExecutionRecord.SourceConfigExecutionStatus.EXECUTING)
        ));
        criteria.add(Restrictions.eq("componentId", component.getId()));
        criteria.setMaxResults(1);
        
        return (SourceConfigExecutionRecord) criteria.uniqueResult() != null;
    }
    
    @Override
    public List<SourceConfigExecutionRecord> getExpiredRecords() {
        Criteria criteria = getSession().createCriteria(SourceConfigExecutionRecord.class);
        // A record expires when its requestTime is at or before now minus TIMEOUT_INTERVAL, it is
        // still unacked and it is still EXECUTING; a null requestTime never satisfies le, so such
        // records are never returned.
        criteria.add(Restrictions.le("requestTime",
            System.currentTimeMillis() - PluginAckTimeoutRunnable.TIMEOUT_INTERVAL));
        criteria.add(Restrictions.eq("acked", false));
        criteria.add(Restrictions.eq("status", SourceConfigExecutionRecord.SourceConfigExecutionStatus.EXECUTING));
        
        return criteria.list();
    }
    
    /**
     * Load counts both WAITING and EXECUTING records. Example: for online agents A, B and C with
     * counts B=2 and C=1, fewer agents have load than are online, so A is chosen. With A=3, B=1
     * and C=2, every agent is busy and B, the least loaded, is chosen. An empty list returns null.
     */
    @Override
    public Agent getFreeAgent(List<Agent> agents) {
        Agent result = null;
        UUID agentId = null;
        
        // List of all ids of online agents
        List<UUID> onlineAgentIds = new ArrayList<UUID>();
        for (Agent agent : agents) {
            onlineAgentIds.add(agent.getId());
        }
        
        // List of all agents with running tasks with their running task counts.
        List<Object[]> runningAgentRows = new ArrayList<Object[]>();
        
        // The working list is a copy and is narrowed by reassigning subList views, so
        // onlineAgentIds stays whole for the comparisons further down.
        List<UUID> onlineAgentIdList = new ArrayList<UUID>(onlineAgentIds);
        while (!onlineAgentIdList.isEmpty()) {
            // Query in batches of at most 500 agent IDs.
            int split = Math.min(onlineAgentIdList.size(), 500);
            List<UUID> onlineAgentIdSubList = onlineAgentIdList.subList(0, split);
            onlineAgentIdList = onlineAgentIdList.subList(split, onlineAgentIdList.size());
            
            Criteria criteria = getSession().createCriteria(SourceConfigExecutionRecord.class);
            criteria.add(Restrictions.or(
                    Restrictions.eq("status", SourceConfigExecutionRecord.SourceConfigExecutionStatus.EXECUTING),
                    Restrictions.eq("status", SourceConfigExecutionRecord.SourceConfigExecutionStatus.WAITING)));
            criteria.add(Restrictions.in("agentId", onlineAgentIdSubList));
    
            ProjectionList projection = Projections.projectionList();
            projection.add(Projections.groupProperty("agentId"));
            // Grouping by agentId gives one row of the form [agentId, count] for each agent that
            // has at least one queued or running record.
            projection.add(Projections.count("status"), "count");
            criteria.setProjection(projection);
    
            runningAgentRows.addAll(criteria.list());
        }
    
        // Sort the rows by task count.
        Collections.sort(runningAgentRows, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] row1, Object[] row2) {
                long value1 = ((Number) row1[1]).longValue();
                long value2 = ((Number) row2[1]).longValue();
                if (value1 > value2) {
                    return 1;
                }
                else if (value1 < value2) {
                    return -1;
                }
                return 0;
            }
        });
        
        List<UUID> runningAgentIds = new ArrayList<UUID>();
        for (Object[] row : runningAgentRows) {
            runningAgentIds.add((UUID) row[0]);
        }
        
        int runningAgentSize = runningAgentIds.size();
        // Each row is a distinct online agent, so fewer rows than online IDs means at least one
        // agent has no work. After the busy agents are removed, the first idle agent in the
        // caller's order is taken.
        if (runningAgentSize < onlineAgentIds.size()) {
            // If not all agents are running something, return an agent that is not running anything
            onlineAgentIds.removeAll(runningAgentIds);
            agentId = onlineAgentIds.get(0);
        }
        else if (runningAgentSize > 0) {
            // If all agents are running something, return the agent that is running the fewest number of things.
            agentId = runningAgentIds.get(0);
        }
        
        // agentId stays null only when there are no agents, since with no rows the first branch
        // already picks an agent.
        if (agentId != null) {
            result = agentFactory.getAgentForId(agentId);
        }
        
        return result;
    }
    
    @Override
    public void deleteRecord(SourceConfigExecutionRecord record) {
        getSession().delete(record);
    }
    
    /**
     * The query yields every WAITING record on agents with no EXECUTING record, oldest first. The
     * loop then keeps only the oldest record per agent, so each idle agent gets at most one record
     * to start.
     */
    @Override
    public List<SourceConfigExecutionRecord> getNextExecutionRecordsForIdleAgents() {
        // Get the top waiting request for each agent where there isn't a request executing on that agent.
        // This query might return multiple waiting requests for the same agent, but
        // the following loop will prevent that from happening.
        Query q = getSession().createQuery(
            "from SourceConfigExecutionRecord r" +
            " where " +
            "  r.status = :waiting" +
            "   and not exists (" +
            "     from SourceConfigExecutionRecord r2" +
            "     where " +
            "      r.agentId = r2.agentId " +
            "     and r2.status = :executing) order by " +
            "  r.startTime asc");
        q.setParameter("waiting", SourceConfigExecutionRecord.SourceConfigExecutionStatus.WAITING);
        q.setParameter("executing", SourceConfigExecutionRecord.SourceConfigExecutionStatus.EXECUTING);
        List<SourceConfigExecutionRecord> records = q.list();
        List<SourceConfigExecutionRecord> uniqueByAgent = new ArrayList<SourceConfigExecutionRecord>();
        Set<UUID> agentIds = new HashSet<UUID>();
        for (SourceConfigExecutionRecord r : records) {
            // Set.add returns false for an agent already seen, which drops that agent's later,
            // younger records.
            if (agentIds.add(r.getAgentId())) {
                uniqueByAgent.add(r);
            }
        }
        return uniqueByAgent;
    }
    
    @Override
    public void bulkDeleteRecords(Collection<SourceConfigExecutionRecord> records) {
        // Only the IDs are needed, because the list overload deletes by HQL rather than through
        // the session's entity instances.
        List<UUID> ids = new ArrayList<UUID>();
        for (SourceConfigExecutionRecord record : records) {
            ids.add(record.getId());
        }
        bulkDeleteRecords(ids);
    }
    
    @Override
    public void bulkDeleteRecords(List<UUID> recordIds) {
        // The loop narrows only the local reference through subList views, so the caller's list
        // keeps all of its elements.
        while (!recordIds.isEmpty()) {
            // Delete in batches of at most 500 record IDs.
            int split = Math.min(recordIds.size(), 500);
            List<UUID> recordIdsSubList = recordIds.subList(0, split);
            recordIds = recordIds.subList(split, recordIds.size());
            
            // A bulk HQL delete runs directly in the database, so it applies no Hibernate cascades
            // and does not detach or update any instances of these records already loaded in the
            // session.
            Query query = getSession().createQuery("DELETE SourceConfigExecutionRecord scer WHERE scer.id IN (:ids)");
            query.setParameterList("ids", recordIdsSubList);
            query.executeUpdate();
        }
    }
}
