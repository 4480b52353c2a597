/*
 * Keeps one JMX bean registered per listed application, keyed by application id in a map, and
 * removes beans whose application no longer exists. Setup registers every application in the
 * factory list. updateMonitorList first removes beans for deleted applications and then adds beans
 * for new ones. A rename deregisters and re-registers the bean, because the JMX object name is
 * built from the application name.
 */
package com.torrotix.ds.monitor.application;

import com.torrotix.ds.monitor.MonitorLookup;
import com.torrotix.ds.monitor.MonitorRunner;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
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

@SuppressWarnings("restriction")
public class ApplicationMonitorRunner implements MonitorRunner {
    
    private final ApplicationMonitorFactory applicationFactory = FactoryLookup.getApplicationMonitorFactory();
    private final Logger log = Logger
            .getLogger(ApplicationMonitorRunner.class);
    /**
     * The application name is appended, so an application called Web gets the object name
     * com.torrotix.ds.applications.individual.monitor:type=Web.
     */
    private final String JMX_PREFIX = "com.torrotix.ds.applications.individual.monitor:type=";
    /**
     * Maps application id to its bean; the id key prevents duplicates, and the stored name is
     * needed to rebuild the object name on removal.
     */
    private Map<UUID, ApplicationMonitor> applicationMonitors = new HashMap<UUID, ApplicationMonitor>();
    private MBeanServer mbs = MonitorLookup.getMBeanServer();
    
    
    @Override
    public void setup() {
        registerNewApplications();
    }


    @Override
    public void runMonitor() {
        // Does nothing, because bean metrics are read from the database on each attribute access.
        return;        
    }
    
    public void renameApplication(String name, UUID appId) {
        // Deregistering first removes the map entry; otherwise registerApplication would find the
        // id and skip the new name.
        deregisterApplication(appId);
        registerApplication(name, appId);
    }
    
    public void registerApplication(String name , UUID appId) {
        // An id already present is ignored, even if the name passed in differs.
        if (!applicationMonitors.containsKey(appId)) {
            try {
                // A name the ObjectName syntax rejects throws here, before any bean is created or
                // stored, and the failure is only logged.
                ObjectName aname = new ObjectName(JMX_PREFIX + name);
        
                ApplicationMonitor ambean = MonitorLookup.getNewInstanceOfApplicationMonitor();
                ambean.setApplicationName(name);
                ambean.setApplicationId(appId);
                applicationMonitors.put(appId, ambean);
                mbs.registerMBean(ambean, aname);
            }
            catch (MalformedObjectNameException e) {
                log.warn("Failed to register application: " + appId, e);
            }
            catch (InstanceAlreadyExistsException e) {
                log.warn("Failed to register application: " + appId, e);
            }
            catch (MBeanRegistrationException e) {
                log.warn("Failed to register application: " + appId, e);
            }
            catch (NotCompliantMBeanException e) {
                log.warn("Failed to register application: " + appId, e);
            }
        }
    }
        
    public void deregisterApplication(UUID appId) {
        ApplicationMonitor applicationMonitor = applicationMonitors.get(appId); 
        if (applicationMonitor !=null) {
            try {
                String applicationName = applicationMonitor.getApplicationName();
                // Rebuilt from the stored name, so it matches the name used at registration.
                ObjectName aname = new ObjectName(JMX_PREFIX + applicationName);
                mbs.unregisterMBean(aname);
                // Removed only after unregistering succeeds; on any caught exception the entry
                // stays in the map.
                applicationMonitors.remove(appId);
            }
            catch (MalformedObjectNameException e) {
                log.warn("failed to deregister application: " + appId, e);
            }
            catch (MBeanRegistrationException e) {
                log.warn("failed to deregister application: " + appId, e);
            }
            catch (InstanceNotFoundException e) {
                log.warn("failed to deregister application: " + appId, e);
            }
        }
    }
    
    
    @Override
    public void updateMonitorList() {
        // Deleted beans are dropped first, which frees their object names before new applications
        // register, possibly under the same name.
        deregisterDeletedApplications();
        registerNewApplications();
        
    }
    private void deregisterDeletedApplications() {
        // iterate over a copy, deregistering removes entries from the map
        for (UUID appId : new ArrayList<UUID>(applicationMonitors.keySet())) {
            // A null lookup is treated as deletion.
            Application app = FactoryLookup.getApplicationFactory().getApplicationForId(appId);
            if (app == null) {
                deregisterApplication(appId);
            }
        }        
    }

    private void registerNewApplications() {
        List<Application> apps = getApplicationList();
        for (Application app : apps) {
            UUID appId = app.getId();
            if (!applicationMonitors.containsKey(appId)) {
                String appName = app.getName();
                registerApplication(appName, appId);
            }
        }
    }


    private List<Application> getApplicationList() {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            List<Application> result = applicationFactory.getApplications();
            txman.commit();
            return result;
        }
        finally {
            txman.end();
        }
    }
}
