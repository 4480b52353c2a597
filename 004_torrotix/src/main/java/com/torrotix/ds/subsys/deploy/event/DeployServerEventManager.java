/*
 * Process-wide hub that fans events out to two separate groups of event services, plain and JMS.
 * Services must be registered before listeners or events reach them. sendEvent reaches only the
 * plain group, while sendJMSEvent and the listener methods touch only the JMS group.
 * shutdownServices waits on every plain service and then every JMS service.
 */
package com.torrotix.ds.subsys.deploy.event;

import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.EventListener;
import com.torrotix.air.services.event.EventSender;
import com.torrotix.air.services.event.EventService;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class DeployServerEventManager implements EventSender {

    /**
     * The instance is created eagerly, and getInstance returns whichever instance setInstance
     * stored last.
     */
    private static DeployServerEventManager _instance = new DeployServerEventManager();
    private static final Logger logger = Logger.getLogger(DeployServerEventManager.class);
    
    public static DeployServerEventManager getInstance() {
        return _instance;
    }
    
    public static void setInstance(DeployServerEventManager _instanceNew) {
        _instance = _instanceNew;
    }

    /**
     * Sets hold the services, so registering a service equal to one already present adds nothing
     * and it is not sent events twice.
     */
    private Set<EventService> _services = new HashSet<EventService>();
    private Set<EventService> _jmsServices = new HashSet<EventService>();

    private DeployServerEventManager() {
        // Empty constructor so people can't create instances
    }
    
    public void registerJMSService(EventService jmsService) {
        _jmsServices.add(jmsService);
    }

    /**
     * The listener reaches only JMS services registered before this call, and a service added
     * later does not receive it.
     */
    public void registerJMSServiceListener(final EventListener callback) {
        for (EventService service : _jmsServices) {
            service.registerEventListener(callback);
        }
    }

    public void removeJMSServiceListener(final EventListener callback) {
        for (EventService service : _jmsServices) {
            service.removeEventListener(callback);
        }
    }

    public void registerService(EventService service) {
        _services.add(service);
    }

    @Override
    public void sendEvent(Event event) {
        logger.debug("Sending Event: " + event);
        for (EventService service : _services) {
            service.sendEvent(event);
        }
    }
    
    public void sendJMSEvent(Event event) {
        logger.debug("Sending Event over JMS: " + event);
        for (EventService service : _jmsServices) {
            service.sendEvent(event);
        }
    }

    /**
     * Shutdown waits on plain services first, so JMS services stay running until every plain
     * service has finished.
     */
    public void shutdownServices() {
        for (EventService service : _services) {
            service.waitForShutdown();
        }

        for (EventService service : _jmsServices) {
            service.waitForShutdown();
        }
    }
}
