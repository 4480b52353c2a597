/*
 * Creates, looks up and deletes discovery execution records through the inherited database
 * session, using one shared instance. Records are saved in WAITING state with the current start
 * time. The timeout query later picks out EXECUTING records whose request was never acknowledged,
 * and the latest-record query orders by start time.
 */
package com.torrotix.ds.subsys.deploy.agent.discovery;

import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.plugin.PluginAckTimeoutRunnable;
import com.torrotix.ds.plugin.automation.Command;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.resource.domain.Resource;

import java.util.List;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class DiscoveryExecutionRecordFactory extends DatabaseFactory {
    
    private static DiscoveryExecutionRecordFactory instance = new DiscoveryExecutionRecordFactory();
    
    /**
     * @return Singleton
     */
    public static DiscoveryExecutionRecordFactory getInstance() {
        return instance;
    }


    /**
     * Creates and saves a new execution record.
     */
    public DiscoveryExecutionRecord createDiscoveryExecutionRecord(Command command, 
                Resource resource, Agent agent, DiscoveryExecutionRecord.DiscoveryExecutionAction actionType) {
        DiscoveryExecutionRecord record = new DiscoveryExecutionRecord(command, resource, agent, actionType);
        // The record's id is set in its field initializer, so it already exists before save; the
        // new record carries WAITING status and a start time of now.
        getSession().save(record);
        return record;
    }


    public DiscoveryExecutionRecord getExecutionRecordForId(UUID id) {
        // Returns null when no row has this id; DiscoveryExecutionRecord.delete relies on that to
        // skip records that were never saved.
        return (DiscoveryExecutionRecord) getSession().get(
                DiscoveryExecutionRecord.class, id);
    }
    
    /*
     * Returns a list of executing records which have expired,
     * and have not yet received an ack from agent.
     */
    public List<DiscoveryExecutionRecord> getExpiredRecords() {
        Criteria criteria = getSession().createCriteria(DiscoveryExecutionRecord.class);
        // Cutoff example: with now at 100000 and a timeout of 30000, only records whose
        // requestTime is 70000 or earlier match; a null requestTime never satisfies the SQL
        // comparison.
        criteria.add(Restrictions.le("requestTime", 
                System.currentTimeMillis() - PluginAckTimeoutRunnable.TIMEOUT_INTERVAL));
        criteria.add(Restrictions.eq("acked", false));
        // Setting a request time moves a record to EXECUTING, so WAITING records are never
        // reported here, nor are ones already finished.
        criteria.add(Restrictions.eq("status", 
                DiscoveryExecutionRecord.DiscoveryExecutionStatus.EXECUTING));
        return criteria.list();
    }
    
    /*
     * Finds the most recently started discovery execution record
     * for the given resource
     */ 
    public DiscoveryExecutionRecord getLatestRecordForResource(Resource resource) {
        Criteria criteria = getSession().createCriteria(DiscoveryExecutionRecord.class);
        criteria.add(Restrictions.eq("resource", resource));
        // Newest start first with a limit of one, so uniqueResult yields that single row, or null
        // when the resource has no records.
        criteria.addOrder(Order.desc("startTime"));
        criteria.setMaxResults(1);
        return (DiscoveryExecutionRecord) criteria.uniqueResult();
    }
    
    public void deleteRecord(DiscoveryExecutionRecord record) {
        getSession().delete(record);
    }
}
