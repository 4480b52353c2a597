/*
 * Concrete deployment aggregation report that counts deployments per application and environment
 * in each time bucket. It sets only the two abstract hooks, and the inherited run and date logic
 * do the rest.
 */
package com.torrotix.ds.subsys.report.domain.deployment_count;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DeploymentCountReport extends DeploymentAggregationReport {
    private static final long serialVersionUID = -8691328200237809168L;

    /***************************************************************************
     * Constructors
     **************************************************************************/
    public DeploymentCountReport(String name, String description, String owner, boolean shared,
            Map<String, String> props, List<String> hiddenColumns) {
        super(name, description, owner, shared, props, hiddenColumns);
    }

    public DeploymentCountReport(UUID id, String name, String description,
            String owner, Date createdDate, boolean shared, boolean system,
            Map<String, String> props, List<String> hiddenColumns, boolean isRestore) {
        super(id, name, description, owner, createdDate, shared, system, props, hiddenColumns,
                isRestore);
    }
    
    /***************************************************************************
     * Abstract Methods
     **************************************************************************/
    @Override
    protected DeploymentAggregationType getAggregationType() {
        // COUNT makes the inherited run also query unstarted deployments, and lets requests still
        // executing pass the status filter.
        return DeploymentAggregationType.COUNT;
    }
    
    @Override
    protected DeploymentStatusCriteria getDefaultStatusCriteria() {
        // BOTH reaches the default branch of the status filter, so every request that passes the
        // executing check is counted.
        return DeploymentStatusCriteria.BOTH;
    }
}
