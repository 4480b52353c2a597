package com.torrotix.ds.monitor;

import com.torrotix.ds.monitor.agent.AgentMonitor;
import com.torrotix.ds.monitor.agent.AgentMonitorDataCollector;
import com.torrotix.ds.monitor.agent.AgentMonitorRunner;
import com.torrotix.ds.monitor.application.ApplicationMonitor;
import com.torrotix.ds.monitor.application.ApplicationMonitorDataCollector;
import com.torrotix.ds.monitor.application.ApplicationMonitorRunner;
import com.torrotix.ds.monitor.component.ComponentMonitor;
import com.torrotix.ds.monitor.component.ComponentMonitorDataCollector;
import com.torrotix.ds.monitor.component.ComponentMonitorRunner;
import com.torrotix.ds.monitor.component.summary.ComponentSummaryMonitor;
import com.torrotix.ds.monitor.component.summary.ComponentSummaryMonitorDataCollector;
import com.torrotix.ds.monitor.component.summary.ComponentSummaryMonitorRunner;

import javax.management.MBeanServer;

/**
 * This class gets static instances of the objects needed for
 * monitoring.  The class <code>MonitorProviderImpl</code> returns
 * the implementations of these objects.  In unit testing, a different
 * implementation of interface <code>MonitorProvider</code> will return
 * mock objects, which will make the pieces being tested
 * independent and testable in isolation.
 *
 */
public abstract class MonitorLookup {
    /**
     * Protected, static and non-final so a subclass, such as a test, can swap in another provider.
     * Each getter below reads this field at call time, so a swap affects only later calls. Objects
     * already handed out keep coming from the old provider.
     */
    protected static MonitorProvider monitorProvider = new MonitorProviderImpl();
    
    /**
     * Get an instance of the monitor provider object.
     * @return a MonitorProvider
     */
    public static MonitorProvider getMonitorProvider() {
        return monitorProvider;
    }

    /**
     * Get an instance of the Monitor implementation.
     * @return a MonitorImpl
     */
    public static MonitorImpl getMonitorImpl() {
        // With the default provider this is a single shared instance. Building it calls back into
        // this class for the four runners and runs their setup(), so the provider must be in place
        // before the first call.
        return monitorProvider.getMonitorImpl();
    }
    
    /**
     * Get an instance of the Agent MonitorRunner implementation.
     * @return an AgentMonitorRunner.
     */
    public static AgentMonitorRunner getAgentMonitorRunner() {
        return monitorProvider.getAgentMonitorRunner();
    }
    
    /**
     * Get an instance of the Application MonitorRunner implementation.
     * @return an ApplicationMonitorRunner.
     */
    public static ApplicationMonitorRunner getApplicationMonitorRunner() {
        return monitorProvider.getApplicationMonitorRunner();
    }
    
    /**
     * Get an instance of the Component MonitorRunner implementation.
     * @return a ComponentMonitorRunner.
     */
    public static ComponentMonitorRunner getComponentMonitorRunner() {
        return monitorProvider.getComponentMonitorRunner();
    }

    /**
     * Get an instance of the Summary MonitorRunner implementation.
     * @return a ComponentSummaryMonitorRunner.
     */
    public static ComponentSummaryMonitorRunner getComponentSummaryMonitorRunner() {
        return monitorProvider.getComponentSummaryMonitorRunner();
    }

    /**
     * Get an instance of the Agent Monitor, the MBean.
     * @return an AgentMonitor
     */
    public static AgentMonitor getAgentMonitor() {
        return monitorProvider.getAgentMonitor();
    }
   
    /**
     * Get a new instance of the Application Monitor, the MBean.
     * @return a new ApplicationMonitor
     */
    public static ApplicationMonitor getNewInstanceOfApplicationMonitor() {
        // The default provider builds a new object on every call, unlike the shared instances
        // returned by the other getters.
        return monitorProvider.getNewInstanceOfApplicationMonitor();
    }
    
    /**
     * Get a new instance of the Component Monitor, the MBean.
     * @return a new ComponentMonitor
     */
    public static ComponentMonitor getNewInstanceOfComponentMonitor() {
        // Like the application monitor, this is a fresh object per call under the default
        // provider.
        return monitorProvider.getNewInstanceOfComponentMonitor();
    }
    
    /**
     * Get an instance of the Component Summary Monitor, the MBean.
     * @return a ComponentSummaryMonitor
     */
    public static ComponentSummaryMonitor getComponentSummaryMonitor() {
        return monitorProvider.getComponentSummaryMonitor();
    }
    
    /**
     * Get an instance of the Agent Monitor Data Collector.
     * @return an AgentMonitorDataCollector
     */
    public static AgentMonitorDataCollector getAgentMonitorDataCollector() {
        return monitorProvider.getAgentMonitorDataCollector();
    }
    
    /**
     * Get an instance of the Application Monitor Data Collector.
     * @return an ApplicationMonitorDataCollector
     */
    public static ApplicationMonitorDataCollector getApplicationMonitorDataCollector() {
        return monitorProvider.getApplicationMonitorDataCollector();
    }
    
    /**
     * Get an instance of the Component Monitor Data Collector.
     * @return a ComponentMonitorDataCollector
     */
    public static ComponentMonitorDataCollector getComponentMonitorDataCollector() {
        return monitorProvider.getComponentMonitorDataCollector();
    }
    
    /**
     * Get an instance of the Component Summary Monitor Data Collector.
     * @return a ComponentSummaryMonitorDataCollector
     */
    public static ComponentSummaryMonitorDataCollector getComponentSummaryMonitorDataCollector() {
        return monitorProvider.getComponentSummaryMonitorDataCollector();
    }
    
    /**
     * Get the MBeanServer for the platform.
     * @return the MBeanServer
     */
    public static MBeanServer getMBeanServer() {
        // The default provider returns the JVM's platform MBeanServer, the same server
        // ManagementFactory hands to any other caller.
        return monitorProvider.getMBeanServer();
    }
}
