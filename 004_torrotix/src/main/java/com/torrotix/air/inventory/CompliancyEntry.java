package com.torrotix.air.inventory;

/**
 * A version, with its inventory status, that a compliancy report found desired, present or
 * missing on a resource.
 */
public class CompliancyEntry {

    private final String resourceId;
    private final String versionId;
    private final String status;

    public CompliancyEntry(String resourceId, String versionId, String status) {
        this.resourceId = resourceId;
        this.versionId = versionId;
        this.status = status;
    }

    public String getResourceId() {
        return resourceId;
    }

    public String getVersionId() {
        return versionId;
    }

    /**
     * @return the inventory status, null where the report does not consider status
     */
    public String getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "CompliancyEntry[" + resourceId + ", " + versionId + ", " + status + "]";
    }
}
