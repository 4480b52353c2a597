/*
 * A deployment aggregation report that fixes its aggregation as the duration average and, by
 * default, counts only successful deployments. Everything else comes from
 * DeploymentAggregationReport. The two overrides supply that base class with its aggregation type
 * and its default status filter.
 */
package com.torrotix.ds.subsys.report.domain.deployment_count;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DeploymentDurationAverageReport extends DeploymentAggregationReport {

    //----------------------------------------------------------------------------------------------
    private static final long serialVersionUID = -8691328200237809168L;

    //----------------------------------------------------------------------------------------------
    public DeploymentDurationAverageReport(String name, String description, String owner, boolean shared,
                                           Map<String, String> props, List<String> hiddenColumns) {
        // Creates a new report definition with no existing id.
        super(name, description, owner, shared, props, hiddenColumns);
    }

    //----------------------------------------------------------------------------------------------
    public DeploymentDurationAverageReport(UUID id, String name, String description, String owner, Date createdDate,
                                           boolean shared, boolean system, Map<String, String> props,
                                           List<String> hiddenColumns, boolean isRestore) {
        // Builds the report from stored values: an existing id, a creation date and a system flag,
        // with isRestore passed through unchanged.
        super(id, name, description, owner, createdDate, shared, system, props, hiddenColumns, isRestore);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected DeploymentAggregationType getAggregationType() {
        // Chooses averaging of deployment durations rather than summing them.
        return DeploymentAggregationType.DURATION_AVERAGE;
    }


    //----------------------------------------------------------------------------------------------
    @Override
    protected DeploymentStatusCriteria getDefaultStatusCriteria() {
        // The default status filter is SUCCESS, so durations of failed runs are left out unless
        // another criteria is set.
        return DeploymentStatusCriteria.SUCCESS;
    }


}
