/*
 * Stores and loads reports in a version-controlled tree rooted at "reports", using the namespaces
 * reports/<owner>/<name>, shared, system and default. Reads go through the inherited restore and
 * restoreAllInPath and first assert the "Reports Tab" action. SecurityReportUser reports also need
 * "Manage Security", both to be created and to survive filterForRead. Reports are built by
 * reflection: new ones through a six-argument constructor in createReport, and rebuilt ones
 * through a ten-argument constructor in restoreReport, which ReportVCHelper.toObject calls. Both
 * methods save the result to the session. Default reports are returned as copies made by an XML
 * round trip.
 */
package com.torrotix.ds.subsys.report.domain;

import com.torrotix.commons.util.IO;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.versioned.VCFactory;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.report.domain.security_report.user.SecurityReportUser;
import com.torrotix.security.SecurityUser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

public class VCReportFactory
    extends VCFactory
    implements ReportFactory {

    /**
     * The logger is keyed on the ReportFactory interface, so messages appear under that category
     * rather than this class.
     */
    private static final Logger log = Logger.getLogger(ReportFactory.class);

    @Deprecated
    public static ReportFactory getInstance() {
        // Returns whatever FactoryLookup supplies, which need not be this instance.
        return FactoryLookup.getReportFactory();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Report> getAllReports() {
        SecurityUser user = UserLookup.getUser();
        SecuritySchemaHelper.getInstance().assertAction("Reports Tab");
        List<Report> result = new ArrayList<Report>();
        // Private reports sit under the current user's name, so each user lists only their own
        // namespace; the results are copied into a new list.
        result.addAll(restoreAllInPath(Report.class, getVCBasePath() + "/" + user.getName()));
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Report> getAllSharedReports() {
        SecuritySchemaHelper.getInstance().assertAction("Reports Tab");
        List<Report> result = new ArrayList<Report>();
        result.addAll(restoreAllInPath(Report.class, getVCBasePath() + "/shared"));
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Report> getAllSystemReports() {
        SecuritySchemaHelper.getInstance().assertAction("Reports Tab");
        List<Report> result = new ArrayList<Report>();
        result.addAll(restoreAllInPath(Report.class, getVCBasePath() + "/system"));
        return result;
    }

    /**
     * A boolean check used by filterForRead, whereas createReport uses assertManageSecurity.
     */
    private boolean hasManageSecurity() {
        return SecuritySchemaHelper.getInstance().hasAction("Manage Security", null);
    }

    private void assertManageSecurity() {
        SecuritySchemaHelper.getInstance().assertAction("Manage Security");
    }

    /**
     * @see com.torrotix.ds.subsys.report.domain.ReportFactory#getSharedReportForName(java.lang.String)
     */
    @Override
    public Report getSharedReportForName(String name) {
        SecuritySchemaHelper.getInstance().assertAction("Reports Tab");
        // The name is concatenated into the path unchanged, for example "reports/shared/Sales".
        return restore(Report.class, getVCBasePath() + "/shared/" + name);
    }

    /**
     * @see com.torrotix.ds.subsys.report.domain.ReportFactory#getSystemReportForName(java.lang.String)
     */
    @Override
    public Report getSystemReportForName(String name) {
        SecuritySchemaHelper.getInstance().assertAction("Reports Tab");
        return restore(Report.class, getVCBasePath() + "/system/" + name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Report getDefaultReportForName(String name) {
        SecuritySchemaHelper.getInstance().assertAction("Reports Tab");
        Report result = null;
        Report intermediate = null;
        intermediate = restore(Report.class, getVCBasePath() + "/default/" + name);
        if (intermediate != null) {
            // The caller receives a new object rebuilt from serialized XML rather than the
            // instance restore returned.
            result = copyReportObject(intermediate);
        }
        return result;
    }

    private Report copyReportObject(Report original) {
        Report result = null;

        // A null original gives a null result, with no serialization.
        if (original != null) {
            ByteArrayOutputStream tempStream = null;
            InputStream tempInStream = null;

            try {
                tempStream = new ByteArrayOutputStream();
                ReportVCHelper helper = new ReportVCHelper();
                helper.write(original, tempStream);
                // The bytes are decoded as UTF-8 and encoded again, because an XML 1.0 parser
                // rejects a reference to character zero.
                tempInStream = new ByteArrayInputStream(tempStream.toString("UTF-8")
                        .replace("&#0;", "").getBytes(IO.utf8())); // strip NUL character references before re-reading
                result = helper.restore(tempInStream);
            }
            catch (Exception e) {
                log.error("Error copying report!", e);
                // Any write or parse failure becomes an unchecked IllegalStateException, after
                // being logged.
                throw new IllegalStateException("Error copying report!", e);
            }
            finally {
                IO.close(tempStream);
                IO.close(tempInStream);
            }
        }
        return result;
    }

    /**
     * @see com.torrotix.ds.subsys.report.domain.ReportFactory#getReportForName(java.lang.String)
     */
    @Override
    public Report getReportForName(String name) {
        SecurityUser user = UserLookup.getUser();
        SecuritySchemaHelper.getInstance().assertAction("Reports Tab");
        return restore(Report.class, getVCBasePath() + "/" + user.getName() + "/" + name);
    }

    /**
     * @see com.torrotix.ds.subsys.report.domain.ReportFactory#getReportForOwnerAndName(java.lang.String, java.lang.String)
     */
    @Override
    public Report getReportForOwnerAndName(String owner, String name) {
        // Unlike getReportForName, this lookup makes no "Reports Tab" assertion and uses the given
        // owner instead of the current user.
        return restore(Report.class, getVCBasePath() + "/" + owner + "/" + name);
    }

    @Override
    public Report updateOrCreateReport(String type, String name,
        String description, boolean shared, Map<String, String> props,
        List<String> hiddenColumns) throws Exception {
        Report report = null;
        if (shared) {
            report = getSharedReportForName(name);
        }
        else {
            report = getReportForName(name);
        }

        // A missing or deleted report is replaced by a newly created one; its hidden columns are
        // passed as null here and set just below.
        if (report == null || report.getPersistenceData().isDeleted()) {
            report = createReport(type, name, description, shared, props, null);
        }

        // These setters apply to both a found and a newly created report, so the returned object
        // always reflects the arguments.
        report.setDescription(description);
        report.setShared(shared);
        report.setProperties(props);
        report.setHiddenColumns(hiddenColumns);

        return report;
    }

    @Override
    public Report createReport(String type, String name, String description,
        boolean shared, Map<String, String> props, List<String> hiddenColumns)
            throws Exception {
        AbstractReport report = null;
        // An unknown class name or a non-report class throws, and the exception propagates to the
        // caller.
        Class<? extends AbstractReport> clazz = loadReportClass(type);

        // This is an exact-class comparison, so only SecurityReportUser itself triggers the extra
        // security assertion.
        if (clazz.equals(SecurityReportUser.class)) {
            assertManageSecurity();
        }

        SecurityUser user = UserLookup.getUser();

        Constructor<? extends AbstractReport> constructor = getShortReportConstructor(clazz);

        // The array order must match getShortReportConstructor; the owner is always the current
        // user.
        report = constructor.newInstance(
                new Object[] {name, description, user.getName(), shared, props, hiddenColumns});

        getSession().saveOrUpdate(report);
        return report;
    }

    /**
     * The type parameter named Report hides the domain class, so the instanceof test is the only
     * type check. Security-user reports are hidden by returning null when the caller lacks "Manage
     * Security".
     */
    @Override
    protected <Report> Report filterForRead(Report report) {
        if (report instanceof SecurityReportUser) {
            if (hasManageSecurity()) {
                return report;
            }
            else {
                return null;
            }
        }
        else {
            return report;
        }
    }

    @Override
    public Report restoreReport(UUID id, String type, String name,
        String description, String owner, Date createdDate, boolean shared, boolean system,
        Map<String, String> props, List<String> hiddenColumns, long startDate, String recurrencePattern,
        UUID recurringEntryId) {

        AbstractReport report = null;
        Class<? extends AbstractReport> clazz = null;

        // Each failure below is logged and turned into a null return instead of an exception, so
        // toObject can yield null.
        try {
            clazz = loadReportClass(type);
        }
        catch (ClassNotFoundException e) {
            log.error("Could not find report class!",e);
            return null;
        }
        catch (ClassCastException e) {
            log.error("Class is not a report class!", e);
            return null;
        }

        SecurityUser user = UserLookup.getUser();

        Constructor<? extends AbstractReport> constructor = null;
        try {
            constructor = getLongReportConstructor(clazz);
        }
        catch (SecurityException e) {
            log.error("Could not access constructor!", e);
            return null;
        }
        catch (NoSuchMethodException e) {
            log.error("Could not find constructor", e);
            return null;
        }
        try {
            // A null owner falls back to the current user's name, and the final true fills the
            // constructor's last boolean parameter.
            report = constructor.newInstance(new Object[] {id, name, description,
                owner != null ? owner : user.getName(), createdDate, shared, system, props, hiddenColumns, true});

            // The recurrence fields are set after construction; non-recurring callers pass 0L,
            // null and null.
            report.setScheduledStartDate(startDate);
            report.setRecurrencePattern(recurrencePattern);
            report.setRecurringEntryId(recurringEntryId);
        }
        catch (Exception e) {
            log.error("Error invoking constructor!", e);
            return null;
        }

        getSession().saveOrUpdate(report);
        return report;
    }

    @Override
    public Report getDefaultReportForType(String reportType) {

        // "com.x.UsageReport" splits into parts whose last is "UsageReport", giving the path
        // "reports/default/UsageReport"; a type without dots is used whole.
        String[] parts = reportType.split("\\.");

        return getDefaultReportForName(parts[parts.length - 1]);

    }

    /**
     * Return the expected base path for all reports.
     * @see com.torrotix.ds.persistence.versioned.VCFactory#getVCBasePath()
     */
    @Override
    public String getVCBasePath() {
        return "reports";
    }

    /**
     * Returns the path for each report.
     *
     * The first part of the path is prescribed by the base path.
     * That is followed by a namespace, which is "shared" for shared reports
     * and the owner's name otherwise, and the report name.
     */
    @Override
    public String getPath(Report report) {
        String namespace;
        // Only the shared flag selects the namespace, so the system flag plays no part in the
        // path.
        if (report.isShared()) {
            namespace = "shared";
        }
        else {
            namespace = report.getOwner();
        }

        return getVCBasePath() + "/" + namespace + "/" + report.getName();
    }

    private static Class<? extends AbstractReport> loadReportClass(String type)
            throws ClassNotFoundException {
        // Passing false loads the class without running its static initializers, and asSubclass
        // throws ClassCastException for a non-report class.
        return Class.forName(type, false, VCReportFactory.class.getClassLoader())
                .asSubclass(AbstractReport.class);
    }

    public Constructor<? extends AbstractReport> getShortReportConstructor(
        Class<? extends AbstractReport> clazz) throws NoSuchMethodException {

        // The argument types are name, description, owner, shared, properties and hidden columns,
        // the order createReport supplies.
        return clazz.getDeclaredConstructor(
                new Class[]{String.class, String.class, String.class, boolean.class, Map.class, List.class});
    }

    public Constructor<? extends AbstractReport> getLongReportConstructor(
        Class<? extends AbstractReport> clazz) throws NoSuchMethodException {

        // The argument types are id, name, description, owner, created date, shared, system,
        // properties, hidden columns and a trailing flag, matching restoreReport's array.
        return clazz.getDeclaredConstructor(
                new Class[]{UUID.class, String.class, String.class, String.class,
                        Date.class, boolean.class, boolean.class, Map.class, List.class, boolean.class});
    }

}
