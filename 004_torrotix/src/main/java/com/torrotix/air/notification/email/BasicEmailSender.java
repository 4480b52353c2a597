package com.torrotix.air.notification.email;

import com.torrotix.air.notification.NotificationException;

/**
 * Sends a mail at once, on the calling thread, through the mail server of an EmailService.
 */
public class BasicEmailSender {

    private final EmailService emailService;

    /**
     * @param emailService the mail server to use; null where none is configured
     */
    public BasicEmailSender(EmailService emailService) {
        this.emailService = emailService;
    }

    /**
     * @throws NotificationException if no mail server is configured or the server refuses the mail
     */
    public void send(BasicEmailMessage message) throws NotificationException {
        if (emailService == null) {
            throw new NotificationException("No mail server is configured; cannot send " + message);
        }
        emailService.send(message);
    }
}
