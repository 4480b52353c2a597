/*
 * Exposes five component counts as read-only JMX attributes. Each getter forwards to the data
 * collector fetched from MonitorLookup when the monitor is built, so every attribute read runs a
 * new count query.
 */
package com.torrotix.ds.monitor.component.summary;

import com.torrotix.ds.monitor.MonitorLookup;

public class ComponentSummaryMonitor implements ComponentSummaryMonitorMBean {

    private ComponentSummaryMonitorDataCollector componentSummaryData = MonitorLookup.getComponentSummaryMonitorDataCollector();

    public ComponentSummaryMonitor() {
    }
    
    @Override
    public long getTotalComponentCount() {
        return componentSummaryData.getTotalComponentCount();
    }

    @Override
    public long getFailedImportComponentCount() {
        // The attribute is named FailedImport while the collector method is named ImportFailed;
        // both mean the same count.
        return componentSummaryData.getImportFailedComponentCount();
}

    @Override
    public long getImportingComponentCount() {
        return componentSummaryData.getImportingComponentCount();
    }

    @Override
    public long getNoVersionComponentCount() {
        return componentSummaryData.getNoVersionComponentCount();
    }
    
    @Override
    public long getOKComponentCount() {
        return componentSummaryData.getOKComponentCount();
    }
    
}
