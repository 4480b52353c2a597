/*
 * Publishes the agent monitor over JMX: the constructor fetches the monitor and the MBean server
 * from the lookup, and setup registers the monitor under a fixed object name. The periodic hooks
 * do nothing, because each attribute read already queries the database through the monitor.
 * Registration failures are logged and swallowed, so setup does not throw the checked JMX
 * exceptions.
 */
package com.torrotix.ds.monitor.agent;

import com.torrotix.ds.monitor.MonitorLookup;
import com.torrotix.ds.monitor.MonitorRunner;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

/*******************************************************************************
 * Runner for Agent Monitor
 * 
 * Registers the Agent Monitor MBean; its values are read on demand.
 *******************************************************************************/
public class AgentMonitorRunner implements MonitorRunner {
    
    /**
     * Because this name is fixed, a second registration on the same server fails with
     * InstanceAlreadyExistsException, which setup logs.
     */
    private final String JMX_NAME = "com.torrotix.ds.agents:type=monitor";
    private final Logger log = Logger.getLogger(
                                  AgentMonitorRunner.class);
    private AgentMonitor agentMonitor;
    private MBeanServer mbs;

    public AgentMonitorRunner() {
        agentMonitor = MonitorLookup.getAgentMonitor();
        mbs = MonitorLookup.getMBeanServer();
    }
    
    @Override
    public void setup() {
        try {
            ObjectName name = new ObjectName(JMX_NAME);
            // Registration succeeds because AgentMonitor implements an interface named after the
            // class plus MBean, which makes it a compliant standard MBean.
            mbs.registerMBean(agentMonitor, name);
            
        } catch (MalformedObjectNameException e) {
            log.warn("failed to setup agent monitor runner ", e);
        } catch (InstanceAlreadyExistsException e) {
            log.warn("failed to setup agent monitor runner ", e);
        } catch (MBeanRegistrationException e) {
            log.warn("failed to setup agent monitor runner ", e);
        } catch (NotCompliantMBeanException e) {
            log.warn("failed to setup agent monitor runner ", e);
        }
    }

    @Override
    public void runMonitor() {
        // NOOP, values are read on demand through the MBean
    }
    
    @Override
    public void updateMonitorList() {
        // NOOP, values are read on demand through the MBean
    }

}
