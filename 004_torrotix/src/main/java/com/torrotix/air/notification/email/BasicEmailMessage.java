/*
 * Holds one mail's parts for a single send, filled once by the constructor and read through
 * getters by EmailService, which turns it into a MIME message. The spool writes this object to a
 * file with Java serialization and reads it back later. The reader there lets in only a fixed set
 * of class names, including ArrayList, LinkedHashMap and String. The constructor's copies keep the
 * written form within that set, even when a caller passes other list or map types such as
 * Collections.emptyList().
 */
package com.torrotix.air.notification.email;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A mail ready to send: subject, body, recipients, attachments and extra headers.
 */
public class BasicEmailMessage implements Serializable {

    /**
     * A spooled file is read back only while this value matches the one it was written with.
     */
    private static final long serialVersionUID = 1L;

    private final String subject;
    private final String body;
    private final String contentType;
    private final List<String> toRecipients;
    private final List<String> ccRecipients;
    private final List<String> bccRecipients;
    private final List<Attachment> attachments;
    private final Map<String, String> headers;

    /**
     * A mail with a plain text body.
     */
    public BasicEmailMessage(String subject, String body, List<String> to, List<String> cc, List<String> bcc,
            List<Attachment> attachments, Map<String, String> headers) {
        // The body type carries no charset here; EmailService appends "; charset=UTF-8" when it
        // builds the MIME body.
        this(subject, body, "text/plain", to, cc, bcc, attachments, headers);
    }

    /**
     * @param contentType the MIME type of the body, for example "text/html"
     */
    public BasicEmailMessage(String subject, String body, String contentType, List<String> to, List<String> cc,
            List<String> bcc, List<Attachment> attachments, Map<String, String> headers) {
        this.subject = subject;
        this.body = body;
        this.contentType = contentType;
        // The copies into ArrayList and LinkedHashMap decide the serialized classes, so the
        // spool's class filter accepts them. A null list or map throws NullPointerException here.
        this.toRecipients = new ArrayList<String>(to);
        this.ccRecipients = new ArrayList<String>(cc);
        this.bccRecipients = new ArrayList<String>(bcc);
        this.attachments = new ArrayList<Attachment>(attachments);
        // LinkedHashMap keeps the caller's header order, which is the order EmailService sets them
        // in.
        this.headers = new LinkedHashMap<String, String>(headers);
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public String getContentType() {
        return contentType;
    }

    public List<String> getToRecipients() {
        return toRecipients;
    }

    public List<String> getCcRecipients() {
        return ccRecipients;
    }

    public List<String> getBccRecipients() {
        return bccRecipients;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public String toString() {
        // Used in log lines and exception messages; it shows only the subject and the To list,
        // never the body or attachments.
        return "Email[" + subject + " to " + toRecipients + "]";
    }
}
