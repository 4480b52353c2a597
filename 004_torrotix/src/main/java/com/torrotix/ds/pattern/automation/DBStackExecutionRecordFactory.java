/*
 * Stores and finds stack execution records through the Hibernate session that DatabaseFactory
 * provides, and picks which unfinished record the background sync should poll next. A record
 * counts as pending while its result is null. It becomes eligible again only once its lastUpdated
 * stamp is older than the minimum interval, so repeated calls rotate through pending records,
 * oldest first.
 */
package com.torrotix.ds.pattern.automation;

import com.torrotix.air.workflow.Continuation;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProvider;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;

import java.util.List;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class DBStackExecutionRecordFactory extends DatabaseFactory
        implements StackExecutionRecordFactory {
    /**
     * Three seconds; getNextRecordToUpdate skips any record touched more recently than this.
     */
    private static long MIN_RECORD_UPDATE_INTERVAL_MS = 3 * 1000L;

    @Deprecated
    public static StackExecutionRecordFactory getInstance() {
        return FactoryLookup.getStackExecutionRecordFactory();
    }

    public StackExecutionRecord createStackExecutionRecord(ApplicationProcessRequest applicationProcessRequest, Continuation continuation, String stackId, PatternIntegrationProvider provider) {
        StackExecutionRecord result = new StackExecutionRecord(applicationProcessRequest, continuation, stackId, provider);
        // The record is only saved into the current session here; it reaches the database when the
        // caller's transaction commits.
        getSession().save(result);
        return result;
    }

    public StackExecutionRecord getStackExecutionRecord(UUID id) {
        return (StackExecutionRecord) getSession().get(StackExecutionRecord.class, id);
    }

    public StackExecutionRecord getNextRecordToUpdate() {
        Criteria criteria = getSession().createCriteria(StackExecutionRecord.class);
        criteria.add(Restrictions.isNull("result"));
        // Example: at now = 10000 the cutoff is 7000, so a record stamped 6500 qualifies and one
        // stamped 8000 does not; new records start at 0 and qualify at once.
        criteria.add(Restrictions.lt("lastUpdated", System.currentTimeMillis() - MIN_RECORD_UPDATE_INTERVAL_MS));
        criteria.addOrder(Order.asc("lastUpdated"));
        criteria.setMaxResults(1);
        
        StackExecutionRecord result = null;
        List<StackExecutionRecord> criteriaResult = criteria.list();
        // An empty list yields null, and the sync loop then sleeps instead of syncing.
        if (criteriaResult.size() == 1) {
            result = criteriaResult.get(0);
        }
        
        return result;
    }
}
