/*
 * A deployment aggregation report that fixes its aggregation as the duration sum and, by default,
 * counts only successful deployments. All other behaviour is inherited from
 * DeploymentAggregationReport. These two overrides feed that base class the aggregation type and
 * the default status filter.
 */
package com.torrotix.ds.subsys.report.domain.deployment_count;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DeploymentDurationSumReport extends DeploymentAggregationReport {

    //----------------------------------------------------------------------------------------------
    private static final long serialVersionUID = -8691328200237809168L;

    //----------------------------------------------------------------------------------------------
    public DeploymentDurationSumReport(String name, String description, String owner, boolean shared,
                                       Map<String, String> props, List<String> hiddenColumns) {
        // Creates a new report definition that has no id yet.
        super(name, description, owner, shared, props, hiddenColumns);
    }

    //----------------------------------------------------------------------------------------------
    public DeploymentDurationSumReport(UUID id, String name, String description, String owner, Date createdDate,
                                       boolean shared, boolean system, Map<String, String> props,
                                       List<String> hiddenColumns, boolean isRestore) {
        // Rebuilds the report from stored values such as the id, creation date and system flag,
        // passing isRestore through unchanged.
        super(id, name, description, owner, createdDate, shared, system, props, hiddenColumns, isRestore);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected DeploymentAggregationType getAggregationType() {
        // Chooses the total of deployment durations instead of their average.
        return DeploymentAggregationType.DURATION_SUM;
    }


    //----------------------------------------------------------------------------------------------
    @Override
    protected DeploymentStatusCriteria getDefaultStatusCriteria() {
        // Filters to SUCCESS by default, so only successful deployments add to the total.
        return DeploymentStatusCriteria.SUCCESS;
    }


}
