/*
 * Builds a compliancy report for one deployment request. It fetches the request's desired
 * inventory entries from the InventoryService and runs a DesiredInventoryEntryCompliancyReport for
 * each one. Every sub-report's correct, missing and desired version entries are then merged into
 * this report through the inherited register methods. Sub-reports run one after another inside
 * run(), so the merged result exists only after run() returns.
 */
package com.torrotix.ds.subsys.deploy.inventory;

import com.torrotix.air.inventory.CompliancyEntry;
import com.torrotix.air.inventory.CompliancyReport;
import com.torrotix.air.inventory.InventoryService;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.ds.subsys.deploy.runtime.DeploymentRequest;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * For a DeploymentRequest, run through all the Resources that this
 * request touches and for each report desired entries, current mismatches,
 * and current matches.
 *
 */
public class DeploymentRequestCompliancyReport extends CompliancyReport {
    private static final Logger log = Logger.getLogger(DeploymentRequestCompliancyReport.class);
    private DeploymentRequest request;
    /**
     * Request id in string form, computed once in the constructor because the inventory service
     * looks up desired entries by this string.
     */
    private String requestId;

    /**
     * The request and its id must be non-null, since the id is converted to a string here.
     */
    public DeploymentRequestCompliancyReport(DeploymentRequest request) {
        this.request = request;
        this.requestId = request.getId().toString();
    }

    @Override
    public void run() {
        long start = new Date().getTime();

        InventoryService inventorySvc = InventoryService.getInstance();
        List<DesiredInventoryEntry> entries = inventorySvc
                .getDesiredEntriesForDeploymentRequest(this.requestId);

        // An empty entry list leaves the report with no registered entries; only the timing is
        // logged.
        for (DesiredInventoryEntry entry : entries) {
            // The sub-report must be run before its getters are read, since run() is what
            // registers its entries.
            CompliancyReport entryReport = new DesiredInventoryEntryCompliancyReport(entry);
            entryReport.run();

            // Copy out the data structures from the compliancy reports into
            // this larger compliancy report.

            for (String resourceId : entryReport.getCorrectResources()) {
                for (CompliancyEntry compliancyEntry : entryReport.getCorrectVersionsForResource(resourceId)) {
                    String versionId = compliancyEntry.getVersionId();
                    String status = compliancyEntry.getStatus();
                    registerCorrectEntry(resourceId, versionId, status);
                }
            }

            // Missing entries are read per resource from the sub-report's noncompliant set and
            // re-registered under the same resource id, version id and status.
            for (String resourceId : entryReport.getNoncompliantResources()) {
                for (CompliancyEntry compliancyEntry : entryReport.getMissingVersionsForResource(resourceId)) {
                    String versionId = compliancyEntry.getVersionId();
                    String status = compliancyEntry.getStatus();
                    registerMissingEntry(resourceId, versionId, status);
                }
            }

            for (String resourceId : entryReport.getDesiredResources()) {
                for (CompliancyEntry compliancyEntry : entryReport.getDesiredVersionsForResource(resourceId)) {
                    String versionId = compliancyEntry.getVersionId();
                    String status = compliancyEntry.getStatus();
                    registerDesiredEntry(resourceId, versionId, status);
                }
            }
        }

        // Elapsed time comes from two wall-clock Date reads, e.g. start 1000 and end 1250 logs
        // "Took 250 ms".
        long end = new Date().getTime();
        log.debug("Took " + (end - start) + " ms to calculate compliancy for " + this.request);
    }
}
