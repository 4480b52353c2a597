package com.torrotix.ds.monitor.component;

import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Version;

import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.FlushMode;
import org.hibernate.Query;

/**
 * This Persistence class returns the list of Components to the MonitorRunner,
 *  as well as calculates and returns the ComponentMonitor metrics.
 * 
 */
public class ComponentMonitorFactory extends DatabaseFactory {
    
    private static final Logger log =
        Logger.getLogger(ComponentMonitorFactory.class);
    
    /**
     * Only components with ghostedDate = 0 are returned, so the runner never registers any others.
     */
    public List<Component> getComponents() {
        
        String queryString = "from Component where ghostedDate = 0";
        
        Query query = getSession().createQuery(queryString);
        // MANUAL flush mode keeps this read-only query from flushing pending session changes
        // first.
        query.setFlushMode(FlushMode.MANUAL);
        
        return query.list();
    }

    /**
     * gets the average version size for a given component id
     * 
     * @param componentId The component to get the average version size of
     * @return the average version size as a long, 0 if no component with the given id
     */
    public long getAverageVersionSizeForComponent(UUID componentId) {
        
        long result = 0l;
        String queryString = "select avg(sizeOnDisk) from Version where component.id = :componentId";
        Query query = getSession().createQuery(queryString);
        
        query.setFlushMode(FlushMode.MANUAL);
        query.setParameter("componentId", componentId);
        
        // avg over no rows yields null, so 0 is returned for a component with no versions too.
        // longValue truncates, e.g. an average of 1023.9 bytes reads as 1023.
        Number res = (Number)query.setMaxResults(1).uniqueResult();
        if (res != null) {
            result = res.longValue();
        }
        return result;
    }

    /**
     * Newest version by dateCreated, or 0 when none exist. setMaxResults(1) keeps uniqueResult
     * from failing on several rows.
     */
    public long getLatestVersionSizeForComponent(UUID componentId)
    {
        String queryString = "from Version where component.id = :componentId order by dateCreated DESC";
        Query query = getSession().createQuery(queryString);
        query.setFlushMode(FlushMode.MANUAL);
        query.setParameter("componentId", componentId);

        Version vs = (Version) query.setMaxResults(1).uniqueResult();
        if (vs != null) {
            long size = vs.getSizeOnDisk();
            return size;
        }
        
        return 0;
    }

    /**
     * Second-newest version by dateCreated: for versions created v1, v2, v3 it returns the size of
     * v2; fewer than two versions gives 0.
     */
    public long getPreviousVersionSizeForComponent(UUID componentId) {
        String queryString = "from Version where component.id = :componentId order by dateCreated DESC";
        Query query = getSession().createQuery(queryString);
        query.setFlushMode(FlushMode.MANUAL);
        query.setParameter("componentId", componentId);
        
        List<Version> vs = query.setMaxResults(2).list();
        if (vs.size() > 1 && vs.get(1) != null) {
            long size = vs.get(1).getSizeOnDisk();
            return size;
        }
        
        return 0;
    }
}
