package com.torrotix.air.notification.email;

import java.io.Serializable;

/**
 * A file attached to a mail.
 */
public interface Attachment extends Serializable {

    public String getFileName();

    /**
     * @return the MIME type of the content, for example "text/plain"
     */
    public String getContentType();

    public byte[] getContent();
}
