/*
 * Sends a BasicEmailMessage over SMTP with JavaMail. A new session is built on every send from the
 * getters, so settings are never cached between sends. send builds a MimeMessage with the sender,
 * recipients, subject, headers and body, using a multipart form only when there are attachments.
 * It then hands the message to Transport with or without a login. Any MessagingException along the
 * way becomes a NotificationException. Apart from the settings fixed in the constructor, no state
 * is shared, so separate sends do not affect each other.
 */
package com.torrotix.air.notification.email;

import com.torrotix.air.notification.NotificationException;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.log4j.Logger;

/**
 * A mail server reached over SMTP, and the settings for sending through it. Every send reads the
 * settings through the getters, so a subclass can take them from elsewhere.
 */
public class EmailService {

    private static final Logger log = Logger.getLogger(EmailService.class);

    private final String host;
    private final int port;
    private final String sender;
    private final String userName;
    private final String password;
    private final boolean useTls;
    /**
     * Applied first by getSessionProperties, so the SMTP keys set there override any of the same
     * name held here.
     */
    private final Properties extraProperties;
    private final int readTimeout;
    private final int connectionTimeout;
    private final int writeTimeout;

    /**
     * @param sender the From address; the mail session's default when empty
     * @param userName the user to log in to the server as; no login when empty
     * @param useTls whether the connection must be upgraded with STARTTLS
     * @param extraProperties further mail session properties, or null
     * @param readTimeout milliseconds; 0 for none
     * @param connectionTimeout milliseconds; 0 for none
     * @param writeTimeout milliseconds; 0 for none
     * @throws NotificationException if no host is given
     */
    public EmailService(String host, int port, String sender, String userName, String password, boolean useTls,
            Properties extraProperties, int readTimeout, int connectionTimeout, int writeTimeout)
            throws NotificationException {
        // The trim makes a host of only spaces count as missing.
        if (host == null || host.trim().isEmpty()) {
            throw new NotificationException("A mail server host is required");
        }
        this.host = host;
        this.port = port;
        this.sender = sender;
        this.userName = userName;
        this.password = password;
        this.useTls = useTls;
        this.extraProperties = extraProperties;
        this.readTimeout = readTimeout;
        this.connectionTimeout = connectionTimeout;
        this.writeTimeout = writeTimeout;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getSender() {
        return sender;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public boolean isUseTls() {
        return useTls;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public int getWriteTimeout() {
        return writeTimeout;
    }

    /**
     * Sends the mail on the calling thread.
     *
     * @throws NotificationException if the mail cannot be made or the server does not take it
     */
    public void send(BasicEmailMessage message) throws NotificationException {
        // One flag drives both "mail.smtp.auth" and the choice of Transport.send overload, so
        // authentication is requested only when credentials are actually passed.
        boolean login = getUserName() != null && !getUserName().isEmpty();
        Session session = Session.getInstance(getSessionProperties(login));
        try {
            MimeMessage mime = new MimeMessage(session);
            if (getSender() != null && !getSender().isEmpty()) {
                mime.setFrom(new InternetAddress(getSender()));
            }
            else {
                mime.setFrom();
            }
            // Each address is parsed by InternetAddress; one malformed address aborts the whole
            // send before any connection is made.
            addRecipients(mime, Message.RecipientType.TO, message.getToRecipients());
            addRecipients(mime, Message.RecipientType.CC, message.getCcRecipients());
            addRecipients(mime, Message.RecipientType.BCC, message.getBccRecipients());
            // Encodes the subject as UTF-8, so non-ASCII subjects survive transport.
            mime.setSubject(message.getSubject(), "UTF-8");
            // setHeader replaces any existing value. An entry such as "Subject" in the map would
            // therefore overwrite the subject set just above.
            for (Map.Entry<String, String> header : message.getHeaders().entrySet()) {
                mime.setHeader(header.getKey(), header.getValue());
            }

            // For example "text/html" becomes "text/html; charset=UTF-8".
            String bodyType = message.getContentType() + "; charset=UTF-8";
            if (message.getAttachments().isEmpty()) {
                mime.setContent(message.getBody(), bodyType);
            }
            else {
                // A MimeMultipart defaults to "mixed". The body is always the first part, followed
                // by the attachments in list order.
                Multipart multipart = new MimeMultipart();
                MimeBodyPart bodyPart = new MimeBodyPart();
                bodyPart.setContent(message.getBody(), bodyType);
                multipart.addBodyPart(bodyPart);
                for (Attachment attachment : message.getAttachments()) {
                    MimeBodyPart part = new MimeBodyPart();
                    // The attachment's own content type labels the part; AttachmentFromString, for
                    // instance, already supplies "text/plain; charset=UTF-8".
                    part.setDataHandler(new DataHandler(
                        new ByteArrayDataSource(attachment.getContent(), attachment.getContentType())));
                    part.setFileName(attachment.getFileName());
                    multipart.addBodyPart(part);
                }
                mime.setContent(multipart);
            }
            mime.saveChanges();

            if (login) {
                // Credentials go only to this call; the session itself holds no authenticator.
                Transport.send(mime, getUserName(), getPassword());
            }
            else {
                Transport.send(mime);
            }
            // Reached only after Transport has returned, meaning the server accepted the mail.
            log.debug("Sent " + message + " through " + getHost() + ":" + getPort());
        }
        catch (MessagingException e) {
            throw new NotificationException("Could not send " + message + " through " + getHost() + ":"
                + getPort(), e);
        }
    }

    /**
     * Builds the session settings from the getters on each call. For example, extraProperties
     * holding mail.smtp.port=25 with getPort() 587 yields 587, because putAll runs before the
     * fixed keys.
     */
    private Properties getSessionProperties(boolean login) {
        Properties result = new Properties();
        if (extraProperties != null) {
            result.putAll(extraProperties);
        }
        result.setProperty("mail.transport.protocol", "smtp");
        result.setProperty("mail.smtp.host", getHost());
        result.setProperty("mail.smtp.port", String.valueOf(getPort()));
        // Written as "true" or "false", matching whether send will log in.
        result.setProperty("mail.smtp.auth", String.valueOf(login));
        // When TLS is off nothing is written, so STARTTLS keys passed in extraProperties still
        // take effect.
        if (isUseTls()) {
            result.setProperty("mail.smtp.starttls.enable", "true");
            result.setProperty("mail.smtp.starttls.required", "true");
        }
        // Timeouts go in as decimal strings of milliseconds, the form JavaMail reads from these
        // keys.
        result.setProperty("mail.smtp.connectiontimeout", String.valueOf(getConnectionTimeout()));
        result.setProperty("mail.smtp.timeout", String.valueOf(getReadTimeout()));
        result.setProperty("mail.smtp.writetimeout", String.valueOf(getWriteTimeout()));
        return result;
    }

    /**
     * Adds addresses in list order under the given type; an empty list adds none and leaves that
     * header unset.
     */
    private static void addRecipients(MimeMessage mime, Message.RecipientType type, List<String> addresses)
            throws MessagingException {
        for (String address : addresses) {
            mime.addRecipient(type, new InternetAddress(address));
        }
    }
}
