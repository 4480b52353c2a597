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
 * This class returns implementations of objects needed for
 * monitoring.  In unit testing, a different implementation of
 * this interface will return mock objects, which will make
 * the pieces being tested independent and testable in isolation.
 *
 */
public interface MonitorProvider {
    /**
     * Get an instance of the Monitor implementation.
     * @return a MonitorImpl
     */
    MonitorImpl getMonitorImpl();
    
    /**
     * Get an instance of the Agent MonitorRunner implementation.
     * @return an AgentMonitorRunner.
     */
    AgentMonitorRunner getAgentMonitorRunner();
    
    /**
     * Get an instance of the Agent Monitor, the MBean.
     * @return an AgentMonitor
     */
    AgentMonitor getAgentMonitor();
    
    /**
     * Get an instance of the Agent Monitor Data Collector.
     * @return an AgentMonitorDataCollector
     */
    AgentMonitorDataCollector getAgentMonitorDataCollector();
    
    /**
     * Get a new instance of the Application Monitor, the MBean.
     * @return a new ApplicationMonitor
     */
    ApplicationMonitor getNewInstanceOfApplicationMonitor();
    
    /**
     * Get an instance of the Application MonitorRunner implementation.
     * @return an ApplicationMonitorRunner.
     */
    ApplicationMonitorRunner getApplicationMonitorRunner();
    
    /**
     * Get an instance of the Application Monitor Data Collector.
     * @return an ApplicationMonitorDataCollector
     */
    ApplicationMonitorDataCollector getApplicationMonitorDataCollector();
    
    /**
     * Get a new instance of the Component Monitor, the MBean.
     * @return a new ComponentMonitor
     */
    ComponentMonitor getNewInstanceOfComponentMonitor();
    
    /**
     * Get an instance of the Component MonitorRunner implementation.
     * @return a ComponentMonitorRunner.
     */
    ComponentMonitorRunner getComponentMonitorRunner();
    
    /**
     * Get an instance of the Component Monitor Data Collector.
     * @return a ComponentMonitorDataCollector
     */
    ComponentMonitorDataCollector getComponentMonitorDataCollector();
    
    /**
     * Get an instance of the Summary MonitorRunner implementation.
     * @return a ComponentSummaryMonitorRunner.
     */
    ComponentSummaryMonitorRunner getComponentSummaryMonitorRunner();
    
    /**
     * Get an instance of the Component Summary Monitor.
     * @return a ComponentSummaryMonitor
     */
    ComponentSummaryMonitor getComponentSummaryMonitor();
    
    /**
     * Get an instance of the Component Summary Monitor Data Collector.
     * @return a ComponentSummaryMonitorDataCollector
     */
    ComponentSummaryMonitorDataCollector getComponentSummaryMonitorDataCollector();
    
    /**
     * Get the MBeanServer for the platform.
     * @return the MBeanServer
     */
    MBeanServer getMBeanServer();
}
