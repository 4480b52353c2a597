/*
 * Declares what a factory for one report type R must provide: listing all reports, lookup by name,
 * creating new and rebuilt reports, a default report, and the base path from getVCBasePath.
 */
package com.torrotix.ds.subsys.report.domain;

import com.torrotix.ds.persistence.versioned.VCFactory;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class AbstractReportFactory<R extends Report>
    extends VCFactory {

    public abstract List<R> getAllReports();

    public abstract R getReportForName(String name);

    public abstract R createReport(String name, String description, String owner,
        boolean shared, Map<String, String> props, List<String> hiddenColumn);

    /**
     * Rebuild overload for stored data; it takes no system flag and passes isRestore through.
     */
    abstract protected R createReport(UUID id, String name, String description,
                             String owner, Date createdDate, boolean shared,
                             Map<String, String> props, List<String> hiddenColumn,
                             final boolean isRestore);

    public abstract R createDefaultReport();

    protected abstract String getVCBasePath();
}
