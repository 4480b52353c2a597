package com.torrotix.air.notification.event;

import com.torrotix.air.notification.email.spooler.EmailSpoolManager;
import com.torrotix.air.services.event.EventListener;

/**
 * A listener of the notification service: it turns events into mail, which it hands to the spool
 * of the service it is registered with.
 */
public abstract class NotificationEventListener implements EventListener {

    private volatile EmailSpoolManager spoolManager;

    /**
     * @return the spool of the notification service this listener is registered with; null before
     *         it is registered
     */
    protected EmailSpoolManager getSpoolManager() {
        return spoolManager;
    }

    void setSpoolManager(EmailSpoolManager spoolManager) {
        this.spoolManager = spoolManager;
    }
}
