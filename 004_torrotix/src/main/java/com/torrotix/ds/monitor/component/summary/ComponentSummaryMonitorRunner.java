/*
 * Registers the shared component summary monitor with the MBean server under a fixed object name
 * during setup. The runMonitor and updateMonitorList methods do nothing, because attribute values
 * are computed on each JMX read.
 */
package com.torrotix.ds.monitor.component.summary;

import com.torrotix.ds.monitor.MonitorLookup;
import com.torrotix.ds.monitor.MonitorRunner;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

public class ComponentSummaryMonitorRunner implements MonitorRunner{

    private final Logger log = Logger.getLogger(ComponentSummaryMonitorRunner.class);
    
    /**
     * Domain and key property of the JMX object name; registering a second time under this name
     * raises InstanceAlreadyExistsException.
     */
    private final String JMX_NAME = "com.torrotix.ds.components.summary:type=monitor";
    
    private ComponentSummaryMonitor componentSummaryMonitor = MonitorLookup.getComponentSummaryMonitor();

    private MBeanServer mbs = MonitorLookup.getMBeanServer();
    
    @Override
    public void setup() {
        // These checked registration failures are only logged as warnings and do not stop setup;
        // the monitor is then just missing from JMX.
        try {
            ObjectName name = new ObjectName(JMX_NAME);
            mbs.registerMBean(componentSummaryMonitor, name);
        }
        catch (MalformedObjectNameException e) {
            log.warn("failed to set up component summary monitor ", e);
        }
        catch (InstanceAlreadyExistsException e) {
            log.warn("failed to set up component summary monitor ", e);
        }
        catch (MBeanRegistrationException e) {
            log.warn("failed to set up component summary monitor ", e);
        }
        catch (NotCompliantMBeanException e) {
            log.warn("failed to set up component summary monitor ", e);
        }
    }

    @Override
    public void runMonitor() {

    }

    @Override
    public void updateMonitorList() {

    }
 
}
