/*
 * Runs HQL count queries over Component rows for the summary monitor, using the session supplied
 * by DatabaseFactory. Every query counts only components whose ghostedDate is 0. Each query sets
 * flush mode MANUAL, so reading a count does not flush pending changes in the session. The single
 * count comes back as a Number and is turned into a long, whatever numeric type the query yields.
 */
package com.torrotix.ds.monitor.component.summary;

import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.plugin.source.SourceConfigExecutionRecord;

import org.apache.log4j.Logger;
import org.hibernate.FlushMode;
import org.hibernate.Query;

public class ComponentSummaryMonitorFactory extends DatabaseFactory {

    /**
     * The logging facility.
     */
    private static final Logger log = Logger.getLogger(ComponentSummaryMonitorFactory.class);
    
    public ComponentSummaryMonitorFactory() {
        // nothing to do
    }

    public long getTotalComponentCount() {
        String queryString = "select count(comp.id) "
                             + " from Component comp"
                             + " where comp.ghostedDate = 0";
        Query query = getSession().createQuery(queryString);
        query.setFlushMode(FlushMode.MANUAL);
        
        Number result = (Number) query.uniqueResult();
        return result.longValue();
    }

    public long getImportFailedComponentCount() {
        String queryString = "select count(comp.id)"
                + " from Component comp"
                + " where comp.integrationFailed = true and comp.ghostedDate = 0";
        Query query = getSession().createQuery(queryString);
        query.setFlushMode(FlushMode.MANUAL);
        
        Number result = (Number) query.uniqueResult();
        return result.longValue();
    }

    /**
     * A component counts here when no Version row refers to it; the group by only makes the
     * subquery return one id per component.
     */
    public long getNoVersionComponentCount() {
        String queryString = "select count(comp.id)"
                + " from Component comp"
                + " where comp.id not in (select ver.component.id from Version ver"
                + " group by ver.component.id) and comp.ghostedDate = 0";
        Query query = getSession().createQuery(queryString);
        query.setFlushMode(FlushMode.MANUAL);

        Number result = (Number) query.uniqueResult();
        return result.longValue();
    }

    public long getImportingComponentCount() {
        String queryString = "select count(comp.id)"
                + " from Component comp"
                + " where comp.id in (select scer.componentId from SourceConfigExecutionRecord scer"
                + " where scer.status = :status group by scer.componentId) and comp.ghostedDate = 0";
        Query query = getSession().createQuery(queryString);
        query.setFlushMode(FlushMode.MANUAL);
        // A component counts as importing when at least one of its execution records has status
        // EXECUTING. A component with several such records is still counted once, because the
        // outer count runs over Component.
        query.setParameter("status", SourceConfigExecutionRecord.SourceConfigExecutionStatus.EXECUTING);

        Number result = (Number) query.uniqueResult();
        return result.longValue();
    }

    /**
     * OK needs all four conditions at once: at least one Version, integration not failed, a
     * non-empty applications collection, and not ghosted. So this count is not simply the total
     * minus the failed and no-version counts.
     */
    public long getOKComponentCount() {
        String queryString = "select count(comp.id)"
                + " from Component comp"
                + " where comp.id in (select ver.component.id from Version ver group by ver.component.id)"
                + " and comp.integrationFailed = false"
                + " and comp.applications IS NOT EMPTY"
                + " and comp.ghostedDate = 0";
        Query query = getSession().createQuery(queryString);
        query.setFlushMode(FlushMode.MANUAL);
        
        Number result = (Number) query.uniqueResult();
        return result.longValue();
    }
}
