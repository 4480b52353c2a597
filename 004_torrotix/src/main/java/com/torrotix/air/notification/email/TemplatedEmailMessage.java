package com.torrotix.air.notification.email;

import com.torrotix.air.notification.NotificationException;
import com.torrotix.air.notification.template.MultiSectionTemplate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A mail whose subject and body come from the "subject" and "body" sections of a notification
 * template, evaluated against a context when the mail is rendered.
 */
public class TemplatedEmailMessage {

    private final MultiSectionTemplate template;
    private final Map<String, Object> context;
    private final List<String> toRecipients = new ArrayList<String>();

    public TemplatedEmailMessage(MultiSectionTemplate template, Map<String, Object> context) {
        this.template = template;
        this.context = context;
    }

    public void addToRecipient(String address) {
        toRecipients.add(address);
    }

    public List<String> getToRecipients() {
        return Collections.unmodifiableList(toRecipients);
    }

    /**
     * Evaluates the template now; the objects of the context must still be readable.
     *
     * @throws NotificationException if a section is missing or cannot be evaluated
     */
    public BasicEmailMessage render() throws NotificationException {
        String subject = template.render(MultiSectionTemplate.SUBJECT, context).trim();
        String body = template.render(MultiSectionTemplate.BODY, context);
        return new BasicEmailMessage(subject, body, template.getContentType(), toRecipients,
            Collections.<String>emptyList(), Collections.<String>emptyList(), Collections.<Attachment>emptyList(),
            new LinkedHashMap<String, String>());
    }

    @Override
    public String toString() {
        return "Email[" + template + " to " + toRecipients + "]";
    }
}
