/*
 * Supplies the production monitoring objects behind the MonitorProvider interface. Most getters
 * return one shared instance kept in a private nested holder class. The JVM initializes each
 * holder once, thread-safely, on its first access, so nothing is built until first requested. The
 * application and component monitors are the exception: each call builds a fresh one. Getting the
 * MonitorImpl also pulls its four runners through MonitorLookup, which creates them and calls
 * setup() on them.
 */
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

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;

/**
 * This class returns implementations of objects needed for
 * monitoring.  In unit testing, a different implementation of
 * this interface will return mock objects, which will make
 * the pieces being tested independent and testable in isolation.
 *
 */
public class MonitorProviderImpl implements MonitorProvider {
    
    /**
     * Initialization-on-demand holder: the MonitorImpl is built on the first getMonitorImpl call.
     * Its constructor fetches the four runners through MonitorLookup, so their holders initialize
     * first and setup() runs on each. If that constructor throws, the JVM reports
     * ExceptionInInitializerError, and any later access to this holder fails with
     * NoClassDefFoundError instead of retrying.
     */
    private static class MonitorImplInit {
        static final MonitorImpl instance = new MonitorImpl();
    }
    
    /**
     * This holder and the ones below follow the same pattern: one instance per JVM, created on the
     * first call to the matching getter.
     */
    private static class AgentMonitorInit {
        static final AgentMonitor instance = new AgentMonitor();
    }
    
    private static class AgentMonitorRunnerInit {
        static final AgentMonitorRunner instance = new AgentMonitorRunner();
    }
    
    private static class AgentMonitorDataCollectorInit {
        static final AgentMonitorDataCollector instance = new AgentMonitorDataCollector();
    }
    
    private static class ApplicationMonitorRunnerInit {
        static final ApplicationMonitorRunner instance = new ApplicationMonitorRunner();
    }
    
    private static class ApplicationMonitorDataCollectorInit {
        static final ApplicationMonitorDataCollector instance = new ApplicationMonitorDataCollector();
    }
    
    private static class ComponentMonitorRunnerInit {
        static final ComponentMonitorRunner instance = new ComponentMonitorRunner();
    }
    
    private static class ComponentMonitorDataCollectorInit {
        static final ComponentMonitorDataCollector instance = new ComponentMonitorDataCollector();
    }
    
    private static class ComponentSummaryMonitorInit {
        static final ComponentSummaryMonitor instance = new ComponentSummaryMonitor();
    }
    
    private static class ComponentSummaryMonitorRunnerInit {
        static final ComponentSummaryMonitorRunner instance = new ComponentSummaryMonitorRunner();
    }
    
    private static class ComponentSummaryMonitorDataCollectorInit {
        static final ComponentSummaryMonitorDataCollector instance = new ComponentSummaryMonitorDataCollector();
    }
    
    /**
     * Delegates to ManagementFactory, which creates the platform MBean server on its first call
     * and returns that same server afterwards.
     */
    private static class MBeanServerInit {
        static final MBeanServer instance = ManagementFactory.getPlatformMBeanServer();
    }
    
    /**
     * Each call returns the same instance, so every caller shares one monitor and one scheduler.
     */
    @Override
    public MonitorImpl getMonitorImpl() {
        return MonitorImplInit.instance;
    }
    
    @Override
    public AgentMonitorRunner getAgentMonitorRunner() {
        return AgentMonitorRunnerInit.instance;
    }
    
    @Override
    public ApplicationMonitorRunner getApplicationMonitorRunner() {
        return ApplicationMonitorRunnerInit.instance;
    }
    
    @Override
    public ComponentMonitorRunner getComponentMonitorRunner() {
        return ComponentMonitorRunnerInit.instance;
    }
    
    @Override
    public ComponentSummaryMonitorRunner getComponentSummaryMonitorRunner() {
        return ComponentSummaryMonitorRunnerInit.instance;
    }

    @Override
    public AgentMonitor getAgentMonitor() {
        return AgentMonitorInit.instance;
    }
    
    /**
     * Unlike the holder-backed getters, this builds a new ComponentMonitor on each call, so every
     * component can have its own monitor object.
     */
    @Override
    public ComponentMonitor getNewInstanceOfComponentMonitor() {
        return new ComponentMonitor();
    }
    
    @Override
    public ComponentSummaryMonitor getComponentSummaryMonitor() {
        return ComponentSummaryMonitorInit.instance;
    }
    
    /**
     * A new ApplicationMonitor on every call, one per application, never shared with other
     * callers.
     */
    @Override
    public ApplicationMonitor getNewInstanceOfApplicationMonitor() {
        return new ApplicationMonitor();
    }
    
    @Override
    public AgentMonitorDataCollector getAgentMonitorDataCollector() {
        return AgentMonitorDataCollectorInit.instance;
    }
    
    @Override
    public ApplicationMonitorDataCollector getApplicationMonitorDataCollector() {
        return ApplicationMonitorDataCollectorInit.instance;
    }
    
    @Override
    public ComponentMonitorDataCollector getComponentMonitorDataCollector() {
        return ComponentMonitorDataCollectorInit.instance;
    }
    
    @Override
    public ComponentSummaryMonitorDataCollector getComponentSummaryMonitorDataCollector() {
        return ComponentSummaryMonitorDataCollectorInit.instance;
    }
    
    /**
     * Returns the same server every time, so any MBeans registered through it stay visible to
     * later callers.
     */
    @Override
    public MBeanServer getMBeanServer() {
        return MBeanServerInit.instance;
    }
}
