/*
 * Persists and queries per-user records of which reports were run, through the Hibernate session
 * provided by DatabaseFactory. New records carry the current time as their last-run time. Lookups
 * filter by user id, report type and report name and sort by lastRun descending. Deletion removes
 * every record for a report type and name, across all users.
 */
package com.torrotix.ds.subsys.report.domain;

import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.security.SecurityUser;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class RecentReportRecordFactory extends DatabaseFactory {

    @Deprecated
    public static RecentReportRecordFactory getInstance() {
        return FactoryLookup.getRecentReportRecordFactory();
    }

    /**
     * Always builds and saves a new record. It does not first look for an existing record with the
     * same user, type and name; getForUserAndReport is the lookup for that.
     */
    public RecentReportRecord create(SecurityUser user, String reportType, String reportName) {

        RecentReportRecord result = new RecentReportRecord();
        result.setUser(user);
        result.setLastRun(new Date());
        result.setReportName(reportName);
        result.setReportType(reportType);
        getSession().saveOrUpdate(result);

        return result;
    }

    @Override
    protected RecentReportRecord getEntityForId(Class persistentClass, Object id, String type) {
        return (RecentReportRecord) super.getEntityForId(persistentClass, id, type);
    }

    public RecentReportRecord getEntityForId(UUID recentReportId) {
        // The simple class name is passed as the type name for the inherited lookup.
        return getEntityForId(RecentReportRecord.class, recentReportId, getTypeName());
    }

    public RecentReportRecord getForUserAndReport(SecurityUser user, String reportType, String reportName) {
        Criteria crit = getSession().createCriteria(RecentReportRecord.class);

        // Matching is by the user's id, so a null user fails here with a NullPointerException.
        crit.add(Restrictions.eq("userId", user.getId()));
        crit.add(Restrictions.eq("reportName", reportName));
        crit.add(Restrictions.eq("reportType", reportType));

        // Sanity check
        crit.setMaxResults(1);

        // With at most one row fetched, uniqueResult returns null when nothing matches and one
        // arbitrary record when duplicates exist.
        return (RecentReportRecord) crit.uniqueResult();
    }

    /**
     * Remove all recent reports for the report type and name that are passed in
     * @param reportType
     * @param reportName 
     */
    public void deleteAllForReport(String reportType, String reportName) {
        // Runs as a bulk HQL delete in the database without loading the records, and the
        // affected-row count is ignored.
        Query query = getSession().createQuery("delete from RecentReportRecord "
                + " where reportName = :reportName and reportType = :reportType");
        query.setString("reportType", reportType);
        query.setString("reportName", reportName);

        query.executeUpdate();
    }


    public List<RecentReportRecord> getLatestReportsForUser(SecurityUser user, String reportType) {
        Criteria crit = getSession().createCriteria(RecentReportRecord.class);

        crit.add(Restrictions.eq("userId", user.getId()));
        crit.add(Restrictions.eq("reportType", reportType));
        // Newest first, so the limit of five below keeps the five most recent runs of this type.
        crit.addOrder(Order.desc("lastRun"));

        // Sanity check
        crit.setMaxResults(5);

        return crit.list();
    }

    public List<RecentReportRecord> getLatestReportsForUser(SecurityUser user) {
        // Checks the "Reports Tab" action before querying. The type-filtered overload above has no
        // such check.
        SecuritySchemaHelper.getInstance().assertAction("Reports Tab");

        Criteria crit = getSession().createCriteria(RecentReportRecord.class);

        crit.add(Restrictions.eq("userId", user.getId()));
        crit.addOrder(Order.desc("lastRun"));

        // Sanity check
        crit.setMaxResults(5);

        return crit.list();
    }

    protected String getTypeName() {
        return RecentReportRecord.class.getSimpleName();
    }
}
