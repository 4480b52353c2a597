/*
 * Hibernate-backed store for usage samples and daily watermarks, working in whatever session and
 * transaction the caller has open. Each lookup sorts descending, keeps one row and returns null
 * when nothing matches.
 */
package com.torrotix.ds.rcl.tracking;

import com.torrotix.ds.persistence.database.DatabaseFactory;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class HibernateAgentUsageFactory extends DatabaseFactory implements AgentUsageFactory {

    /**
     * {@inheritDoc}
     */
    @Override
    public AgentUsage createAgentUsage(WaterMarkType type, int count) {
        AgentUsage usage = new AgentUsageRecord(type, count);
        // save only attaches the record to the current session; it reaches the table when the
        // caller's transaction commits.
        getSession().save(usage);

        return usage;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AgentUsage getMostRecentAgentUsageRecord() {
        Criteria criteria = getSession().createCriteria(AgentUsageRecord.class);
        criteria.addOrder(Order.desc("timestamp"));
        criteria.setMaxResults(1);
        return (AgentUsage) criteria.uniqueResult();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AgentUsage getMaxAgentUsageForType(WaterMarkType type) {
        Criteria criteria = getSession().createCriteria(AgentUsageRecord.class);
        criteria.add(Restrictions.eq("type", type));
        // When several records share the top count, the database decides which one is returned.
        criteria.addOrder(Order.desc("count"));
        criteria.setMaxResults(1);
        return (AgentUsage) criteria.uniqueResult();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AgentUsage getMaxAgentUsageForTypeInTimeWindow(WaterMarkType type, long start, long end) {
        Criteria criteria = getSession().createCriteria(AgentUsageRecord.class);
        criteria.add(Restrictions.eq("type", type));
        // Both bounds are strict, so a sample whose timestamp equals start or end exactly falls
        // outside the window.
        criteria.add(Restrictions.lt("timestamp", end));
        criteria.add(Restrictions.gt("timestamp", start));
        criteria.addOrder(Order.desc("count"));
        criteria.setMaxResults(1);
        return (AgentUsage) criteria.uniqueResult();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteAgentUsageBeforeTime(long timestamp) {
        // A bulk HQL delete runs straight against the table rather than through loaded objects;
        // the strict less-than keeps records stamped exactly at the given time.
        Query query = getSession().createQuery(
                "   delete from AgentUsageRecord record" +
                " where timestamp < :timestamp ");
        query.setParameter("timestamp", Long.valueOf(timestamp));
        query.executeUpdate();
    }

    @Override
    public AgentWaterMark createAgentWaterMark(WaterMarkType type, long start, long end, int waterMark) {
        AgentWaterMark mark = new AgentWaterMarkImpl(type, start, end, waterMark);
        getSession().save(mark);
        return mark;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AgentWaterMark getHighWaterMarkForType(WaterMarkType type) {
        Criteria criteria = getSession().createCriteria(AgentWaterMark.class);
        criteria.add(Restrictions.eq("type", type));
        // Sorts on the watermark field across every window stored for the type, so the result is
        // the all-time peak rather than the latest day's.
        criteria.addOrder(Order.desc("waterMark"));
        criteria.setMaxResults(1);
        return (AgentWaterMark) criteria.uniqueResult();
    }
}
