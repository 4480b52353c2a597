package com.torrotix.ds.monitor.component.summary;

import com.torrotix.ds.monitor.MonitorLookup;

public class ComponentSummaryMonitor implements ComponentSummaryMonitorMBean {

    private ComponentSummaryMonitorDataCollector componentSummaryData = MonitorLookup.getComponentSummaryMonitorDataCollector();

    public ComponentSummaryMonitor() {
    }
    
    @Override
    public long getTotalComponentCount() {
        long totalComponentCount = componentSummaryData.getTotalComponentCount();
        return totalComponentCount;
    }

    @Override
    public long getFailedImportComponentCount() {
        long failedImportComponentCount = componentSummaryData.getImportFailedComponentCount();
        return failedImportComponentCount;
}

    @Override
    public long getImportingComponentCount() {
        long importingComponentCount = componentSummaryData.getImportingComponentCount();
        return importingComponentCount;
    }

    @Override
    public long getNoVersionComponentCount() {
        long noVersionComponentCount = componentSummaryData.getNoVersionComponentCount();
        return noVersionComponentCount;
    }
    
    @Override
    public long getOKComponentCount() {
        long okComponentCount = componentSummaryData.getOKComponentCount();
        return okComponentCount;
    }
    
}
