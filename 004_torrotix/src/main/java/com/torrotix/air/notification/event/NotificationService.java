package com.torrotix.air.notification.event;

import com.torrotix.air.notification.email.spooler.EmailSpoolManager;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.EventService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Delivers notification events to the notification listeners through an event service, and gives
 * those listeners the mail spool. Until it is initialized with a spool, or after it is disabled,
 * notification events are dropped.
 */
public class NotificationService {

    private static final Logger log = Logger.getLogger(NotificationService.class);

    private static volatile NotificationService instance = new NotificationService(null, null);

    private final EventService eventService;
    private final EmailSpoolManager spoolManager;
    private final List<NotificationEventListener> listeners = new CopyOnWriteArrayList<NotificationEventListener>();

    private NotificationService(EventService eventService, EmailSpoolManager spoolManager) {
        this.eventService = eventService;
        this.spoolManager = spoolManager;
    }

    /**
     * Makes a service that delivers through the event service and mails through the spool the
     * current one. The listeners of the service it replaces are taken off their event service.
     */
    public static synchronized NotificationService initialize(EventService eventService,
            EmailSpoolManager spoolManager) {
        replace(new NotificationService(eventService, spoolManager));
        return instance;
    }

    /**
     * Makes the current service one that drops every event; the listeners of the service it
     * replaces are taken off their event service.
     */
    public static synchronized void initializeDisabled() {
        replace(new NotificationService(null, null));
    }

    private static void replace(NotificationService next) {
        NotificationService previous = instance;
        if (previous.isEnabled()) {
            for (NotificationEventListener listener : previous.listeners) {
                previous.eventService.removeEventListener(listener);
            }
            log.info("Notification listeners of the previous notification service removed");
        }
        instance = next;
    }

    public static NotificationService getInstance() {
        return instance;
    }

    private boolean isEnabled() {
        return eventService != null;
    }

    /**
     * Registers the listener with the event service and gives it the spool.
     *
     * @throws IllegalStateException if the service is disabled
     */
    public void registerEventListener(NotificationEventListener listener) {
        if (!isEnabled()) {
            throw new IllegalStateException("The notification service is disabled");
        }
        listener.setSpoolManager(spoolManager);
        listeners.add(listener);
        eventService.registerEventListener(listener);
    }

    /**
     * Hands the event to the event service; dropped when the service is disabled.
     */
    public void sendEvent(Event event) {
        if (isEnabled()) {
            eventService.sendEvent(event);
        }
        else if (log.isDebugEnabled()) {
            log.debug("Notifications disabled; dropped " + event);
        }
    }
}
