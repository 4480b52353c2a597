/*
 * Runs the read-only Hibernate queries behind the application monitors: it lists applications and
 * derives the latest, previous and average successful deployment durations for one application id.
 * Every query switches to manual flush mode. Each metric returns 0 instead of null when no
 * matching rows exist, and callers wrap these calls in a transaction.
 */
package com.torrotix.ds.monitor.application;

import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;

import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.FlushMode;
import org.hibernate.Query;

/**
 * This Persistence class returns the list of Applications to the MonitorRunner,
 *  as well as calculates and returns the ApplicationMonitor metrics.
 * 
 */
public class ApplicationMonitorFactory extends DatabaseFactory {
    
    private static final Logger log =
        Logger.getLogger(ApplicationMonitorFactory.class);

    public List<Application> getApplications() {
        
        // Only rows with a ghostedDate of 0 are listed, and the runner registers a bean for each
        // of them.
        String queryString = "from Application where ghostedDate = 0";
        
        Query query = getSession().createQuery(queryString);
        // Manual flush keeps Hibernate from flushing pending session changes before this read-only
        // query runs.
        query.setFlushMode(FlushMode.MANUAL);
        
        return query.list();
    }


    public long getLatestDeploymentDurationForApplication(UUID appId) {
        String queryString = "from ApplicationProcessRequest where result = :result and application.id"
            + " = :applicationId order by submittedTime DESC"; 
        Query query = getSession().createQuery(queryString);
        query.setParameter("applicationId", appId);
        query.setParameter("result", ExecutionResult.SUCCEEDED);        
        query.setFlushMode(FlushMode.MANUAL);
        
        // Successful requests are sorted newest first by submittedTime, so the latest is the first
        // row; with no successes the method returns 0.
        ApplicationProcessRequest apr = (ApplicationProcessRequest) query
            .setMaxResults(1).uniqueResult();

        if (apr != null) {
            long duration = apr.getDurationInMillis();
            return duration;
        }
        
        return 0l;
    }
    
    public long getPreviousDeploymentDurationForApplication(UUID appId) {
        String queryString = "from ApplicationProcessRequest where result = :result and application.id"
            + " = :applicationId order by submittedTime DESC"; 
        Query query = getSession().createQuery(queryString);
        query.setParameter("applicationId", appId);
        query.setParameter("result", ExecutionResult.SUCCEEDED);
        query.setFlushMode(FlushMode.MANUAL);
        
        // Fetching at most two rows yields the second-newest success, and a single success leaves
        // size 1, so the method returns 0. For example, successes of 900, 1200 and 700 ms
        // submitted in that order give latest 700 and previous 1200.
        List<ApplicationProcessRequest> requests = query
            .setMaxResults(2).list();

        if (requests.size() > 1 && requests.get(1) != null) {
            long duration = requests.get(1).getDurationInMillis();
            return duration;
        }
        
        return 0l;
    } 


    public long getAverageDeploymentDurationForApplication(UUID appId) {
        String queryString = "select avg(wm.duration) from ApplicationProcessRequest apr inner join"
            + " apr.metadata wm where apr.metadata = wm.workflowTraceId and wm.result = :result and wm.status = :status"
            + " and apr.application.id = :applicationId";
        Query query = getSession().createQuery(queryString);
        query.setFlushMode(FlushMode.MANUAL);
        query.setParameter("applicationId", appId);
        query.setParameter("result", ExecutionResult.SUCCEEDED);
        query.setParameter("status", ExecutionStatus.CLOSED);
        
        // Averages the joined metadata durations of succeeded, closed workflows; avg yields null
        // with no matching rows, which becomes 0, and longValue drops any fraction, so 1500.8
        // becomes 1500.
        Number averageDuration = (Number)query.setMaxResults(1).uniqueResult();

        if (averageDuration != null) {
            return averageDuration.longValue();
        }
        
        return 0l;
    }
}
