/*
 * Contract for recording and reading license violation log entries. Its static getInstance returns
 * the implementation that FactoryLookup supplies. Each createLicenseLogEntry overload pairs with
 * the formatMessage overload for the same request type, which builds the stored text. The create
 * methods persist an entry and return it. Readers can fetch one entry by id, entries since a time,
 * undismissed entries, all entries, or the whole log as one string.
 */
package com.torrotix.ds.subsys.deploy.license;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.rcl.LicenseLogEntry;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.process.request.ProcessRequest;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public interface LicenseFactory {
    public static LicenseFactory getInstance() {
        return FactoryLookup.getLicenseFactory();
    }

    public LicenseLogEntry createLicenseLogEntry(String message);

    public LicenseLogEntry createLicenseLogEntry(String message, ComponentProcessRequest request);

    public LicenseLogEntry createLicenseLogEntry(String message, ApplicationProcessRequest request);

    public LicenseLogEntry createLicenseLogEntry(String message, ProcessRequest request);

    public LicenseLogEntry getLicenseLogEntryById(UUID licenseLogId);

    /**
     * The time is a long, in the same unit as Date.getTime().
     */
    public List<LicenseLogEntry> getLicenseLogEntriesSinceDate(long date);

    public List<LicenseLogEntry> getAllLicenseLogEntriesNotDismissed();

    public List<LicenseLogEntry> getAllLicenseLogEntries();

    public String getLicenseLog();

    public String formatMessage(String message, Date date);

    public String formatMessage(String message, ComponentProcessRequest componentRequest);

    public String formatMessage(String message, ProcessRequest processRequest);

    public String formatMessage(String message, ApplicationProcessRequest request);
}
