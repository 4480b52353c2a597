/*
 * JMX management interface: each getter becomes a read-only attribute of the component summary
 * monitor.
 */
package com.torrotix.ds.monitor.component.summary;

public interface ComponentSummaryMonitorMBean {

    long getTotalComponentCount();
    long getFailedImportComponentCount();
    long getImportingComponentCount();
    long getNoVersionComponentCount();
    long getOKComponentCount();    

    
    
}
