/*
 * Maintains one registered JMX bean per listed component, keyed by component id, and drops beans
 * whose component can no longer be found. Setup registers all components returned by the factory.
 * updateMonitorList removes beans of deleted components and then registers beans for new ones. The
 * object name is derived from the component name, so a rename deregisters and re-registers the
 * bean. Metrics are computed on each bean attribute read, not here.
 */
package com.torrotix.ds.monitor.component;

import com.torrotix.ds.monitor.MonitorLookup;
import com.torrotix.ds.monitor.MonitorRunner;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

/**
 * This class is the MonitorRunner which controls creating and removing
 *  monitors from the monitor list at startup and while IDS is running
 * 
 */

@SuppressWarnings("restriction")
public class ComponentMonitorRunner implements MonitorRunner {

    /**
     * The component name is appended, so a component called Core becomes
     * com.torrotix.ds.components.individual.monitor:type=Core.
     */
    private final String JMX_PREFIX = "com.torrotix.ds.components.individual.monitor:type=";
    private final Logger log = Logger
            .getLogger(ComponentMonitorRunner.class);
    private final ComponentMonitorFactory componentFactory = FactoryLookup.getComponentMonitorFactory();

    /**
     * Maps component id to its registered bean; the bean's stored name is later used to rebuild
     * its object name for unregistering.
     */
    private Map<UUID, ComponentMonitor> componentMonitors = new HashMap<UUID, ComponentMonitor>();

    private MBeanServer mbs = MonitorLookup.getMBeanServer();
    
       
    /**
     * Registers all the current components
     */
    @Override
    public void setup() {
        registerNewComponents();
    }
    
    /**
     * Overrides the MonitorRunner interface. Currently is not used
     */
    @Override
    public void runMonitor() {
        // Metrics come from the database on every attribute read, so nothing needs to run
        // periodically.
        return;
    }

    public void renameComponent(String name, UUID compId) {
        // The map entry must be gone before registering; otherwise the id check would skip the new
        // name.
        deregisterComponent(compId);
        registerComponent(name, compId);
    }
    
    public void registerComponent(String name , UUID compId) {
        // Duplicate ids are ignored even when the name differs from the registered one.
        if (!componentMonitors.containsKey(compId)) {
            try {
                // A name the ObjectName syntax rejects, such as one containing an unquoted comma,
                // throws before a bean is created, and the failure is only logged.
                ObjectName cname = new ObjectName(JMX_PREFIX + name);
        
                ComponentMonitor cmbean = MonitorLookup.getNewInstanceOfComponentMonitor();
                cmbean.setComponentName(name);
                cmbean.setComponentId(compId);
                componentMonitors.put(compId, cmbean);
                mbs.registerMBean(cmbean, cname);
            }
            catch (MalformedObjectNameException e) {
                log.warn("failed to register component: " + compId, e);
            }
            catch (InstanceAlreadyExistsException e) {
                log.warn("failed to register component: " + compId, e);
            }
            catch (MBeanRegistrationException e) {
                log.warn("failed to register component: " + compId, e);
            }
            catch (NotCompliantMBeanException e) {
                log.warn("failed to register component: " + compId, e);
            }
        }
    }
        
    public void deregisterComponent(UUID compId) {
        ComponentMonitor componentMonitor = componentMonitors.get(compId);
        if (componentMonitor != null) {
            try {
                String componentName = componentMonitor.getComponentName();
                // Must match the name used at registration, which is why the name stored on the
                // bean is read back rather than passed in.
                ObjectName cname = new ObjectName(JMX_PREFIX + componentName);
                mbs.unregisterMBean(cname);
                // Only reached after unregistering succeeds; any caught exception leaves the entry
                // in place.
                componentMonitors.remove(compId);
            }
            catch (MalformedObjectNameException e) {
                log.warn("failed to deregister component: " + compId, e);
            }
            catch (InstanceNotFoundException e) {
                log.warn("failed to deregister component: " + compId, e);
            }
            catch (MBeanRegistrationException e) {
                log.warn("failed to deregister component: " + compId, e);
            }
        }
    }
    
    @Override
    public void updateMonitorList() {
        // Running deletion first frees object names before new components register, possibly
        // reusing a deleted component's name.
        deregisterDeletedComponents();
        registerNewComponents();
    }
    private void deregisterDeletedComponents() {
        // iterate over a copy, deregistering removes entries from the map
        for (UUID compId : new ArrayList<UUID>(componentMonitors.keySet())) {
            // A component id that no longer resolves is treated as deleted.
            Component comp = FactoryLookup.getComponentFactory().getComponentForId(compId);
            if (comp == null) {
                deregisterComponent(compId);
            }
        }
    }

    private void registerNewComponents() {
        List<Component> comps = getComponentList();
        for (Component comp : comps) {
            UUID compId = comp.getId();
            // Components already tracked keep their bean and old name; name changes are only
            // applied through renameComponent.
            if (!componentMonitors.containsKey(compId)) {
                String compName = comp.getName();
                registerComponent(compName, compId);
            }
        }
    }


    private List<Component> getComponentList() {
        TxManager txman = UDTxManagerLookup.get();
        // The component list is read in its own transaction, which is committed before the loop
        // registers beans.
        txman.begin();
        try {
            List<Component> result = componentFactory.getComponents();
            txman.commit();
            return result;
        }
        finally {
            txman.end();
        }
    }

}
