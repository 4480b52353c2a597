/*
 * Persists license violation log entries through the Hibernate session that DatabaseFactory
 * provides, and reads them back with Criteria queries. Each createLicenseLogEntry overload first
 * builds multi-line text with the formatMessage overload for the same argument type. It then saves
 * a LicenseLogEntry that carries that text and a time in epoch milliseconds. The read side filters
 * on the violationTime and dismissed properties. getLicenseLog joins every message into one string
 * behind the same "Settings Tab" action check that getAllLicenseLogEntries makes.
 */
package com.torrotix.ds.subsys.deploy.license;

import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.rcl.LicenseLogEntry;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.process.request.ProcessRequest;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class DBLicenseFactory extends DatabaseFactory implements LicenseFactory {
    /**
     * Line separator used by every formatter; each formatted message starts with two of them, so
     * concatenated messages stay visually apart.
     */
    private static String NEW_LINE = "\r\n";

    @Deprecated
    public static LicenseFactory getInstance() {
        // Returns the same object as LicenseFactory.getInstance(), since both ask FactoryLookup.
        return FactoryLookup.getLicenseFactory();
    }

    /**
     * Puts the separator before the text, not after, and returns the builder so a caller can chain
     * the value onto the same line, as in appendLine(b, "Agent: ").append(name).
     */
    private static StringBuilder appendLine(StringBuilder sb, String line) {
        return sb.append(NEW_LINE).append(line);
    }

    @Override
    public LicenseLogEntry createLicenseLogEntry(String message) {
        // A single Date gives the stored time in epoch milliseconds through getTime().
        Date now = new Date();
        String formattedMessage = formatMessage(message, now);
        LicenseLogEntry entry = new LicenseLogEntry(formattedMessage, now.getTime());
        getSession().save(entry);
        return entry;
    }

    @Override
    public LicenseLogEntry createLicenseLogEntry(String message, ComponentProcessRequest request) {
        String formattedMessage = formatMessage(message, request);
        // The stored time is the request's submission time, not the moment the entry is logged.
        LicenseLogEntry entry = new LicenseLogEntry(formattedMessage, request.getSubmittedTime());
        getSession().save(entry);
        return entry;
    }

    @Override
    public LicenseLogEntry createLicenseLogEntry(String message, ApplicationProcessRequest request) {
        String formattedMessage = formatMessage(message, request);
        LicenseLogEntry entry = new LicenseLogEntry(formattedMessage, request.getSubmittedTime());
        getSession().save(entry);
        return entry;
    }

    @Override
    public LicenseLogEntry createLicenseLogEntry(String message, ProcessRequest request) {
        String formattedMessage = formatMessage(message, request);
        LicenseLogEntry entry = new LicenseLogEntry(formattedMessage, request.getSubmittedTime());
        getSession().save(entry);
        return entry;
    }

    @Override
    public LicenseLogEntry getLicenseLogEntryById(UUID licenseLogEntryId) {
        // Looks the entry up by id through the base class, passing both the entity class and its
        // entity name.
        return (LicenseLogEntry) getEntityForId(LicenseLogEntry.class, licenseLogEntryId, "LicenseLogEntry");
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<LicenseLogEntry> getLicenseLogEntriesSinceDate(long date) {
        Criteria crit = getSession().createCriteria(LicenseLogEntry.class);
        // The lower bound is inclusive (ge), in the same millisecond unit as Date.getTime(); no
        // order is set, so rows come back in whatever order the database returns.
        crit.add(Restrictions.ge("violationTime", date));
        return crit.list();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<LicenseLogEntry> getAllLicenseLogEntriesNotDismissed() {
        // Keeps only entries whose dismissed flag is false.
        Criteria crit = getSession().createCriteria(LicenseLogEntry.class).add(Restrictions.eq("dismissed", false));
        return crit.list();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<LicenseLogEntry> getAllLicenseLogEntries() {
        // Check security
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");

        Criteria crit = getSession().createCriteria(LicenseLogEntry.class);
        // Newest violations first.
        crit.addOrder(Order.desc("violationTime"));
        return crit.list();
    }

    @Override
    public String getLicenseLog() {
        // Check security
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");

        StringBuilder log = new StringBuilder();
        // getAllLicenseLogEntries repeats the action check and supplies newest-first order;
        // messages are appended with no separator because each formatted message already begins
        // with line breaks.
        List<LicenseLogEntry> licenseEntries = getAllLicenseLogEntries();
        for (LicenseLogEntry entry : licenseEntries) {
            log.append(entry.getMessage());
        }
        return log.toString();
    }

    @Override
    public String formatMessage(String message, Date date) {
        // For message "x" the result is "\r\n\r\n\r\n" + current time + "\r\nViolation: x";
        // appendLine adds a third break before the time line.
        StringBuilder builder = new StringBuilder(NEW_LINE).append(NEW_LINE);
        appendLine(builder, new Date().toString());
        appendLine(builder, "Violation: ").append(message);
        return builder.toString();
    }

    @Override
    public String formatMessage(String message, ComponentProcessRequest request) {
        StringBuilder builder = new StringBuilder(NEW_LINE).append(NEW_LINE);
        // The component, process and agent lines dereference their objects unconditionally, so the
        // request must have all three; the version, application and environment lines are left out
        // when null.
        appendLine(builder, request.getSubmittedDate().toString());
        appendLine(builder, "Violation: ").append(message);
        appendLine(builder, "Component: ").append(request.getComponent().getName());
        appendLine(builder, "Component Process: ").append(request.getComponentProcess().getName());
        if (request.getComponentVersion() != null) {
            appendLine(builder, "Component Version: ").append(request.getComponentVersion().getName());
        }
        if (request.getApplication() != null) {
            appendLine(builder, "Application: ").append(request.getApplication().getName());
        }
        if (request.getEnvironment() != null) {
            appendLine(builder, "Environment: ").append(request.getEnvironment().getName());
        }
        appendLine(builder, "Agent: ").append(request.getAgent().getName());
        return builder.toString();
    }

    @Override
    public String formatMessage(String message, ProcessRequest request) {
        // For message "x" this gives "\r\n\r\n\r\n<submitted date>\r\nViolation: x\r\nProcess
        // Name: <process name>".
        StringBuilder builder = new StringBuilder(NEW_LINE).append(NEW_LINE);
        appendLine(builder, request.getSubmittedDate().toString());
        appendLine(builder, "Violation: ").append(message);
        appendLine(builder, "Process Name: ").append(request.getProcess().getName());
        return builder.toString();
    }

    @Override
    public String formatMessage(String message, ApplicationProcessRequest request) {
        // Counts the affected agents whose isLicensed() is false, for the summary lines at the
        // end.
        int numUnlicensedAgents = 0;
        Set<Agent> affectedAgents = request.getAffectedAgents();
        StringBuilder builder = new StringBuilder(NEW_LINE).append(NEW_LINE);
        appendLine(builder, request.getSubmittedDate().toString());
        appendLine(builder, "Violation: ").append(message);
        appendLine(builder, "Application Process Request Id: ").append(request.getId().toString());
        appendLine(builder, "Application: ").append(request.getApplicationName());
        appendLine(builder, "Application Process: ").append(request.getApplicationProcess().getName());
        appendLine(builder, "Environment: ").append(request.getEnvironmentName());
        appendLine(builder, "Agents: ");
        for (Agent agent : affectedAgents) {
            // Each agent becomes a tab-indented line "<name> - License: <type>", in the set's
            // iteration order; an agent with a null license type would throw here.
            appendLine(builder, "\t").append(agent.getName()).append(" - ").append("License: ")
                    .append(agent.getLicenseType().toString());
            if (!agent.isLicensed()) {
                numUnlicensedAgents++;
            }
        }
        // With three affected agents, one of them unlicensed, the text ends with "Total Agents: 3"
        // and "Unlicensed Agents: 1".
        appendLine(builder, "Total Agents: ").append(affectedAgents.size());
        appendLine(builder, "Unlicensed Agents: ").append(numUnlicensedAgents);
        return builder.toString();
    }
}
