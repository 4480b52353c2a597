package com.torrotix.air.notification.email;

import java.nio.charset.StandardCharsets;

/**
 * An attachment whose content is text, sent as UTF-8.
 */
public class AttachmentFromString implements Attachment {

    private static final long serialVersionUID = 1L;

    private final String content;
    private final String contentType;
    private final String fileName;

    public AttachmentFromString(String content, String contentType, String fileName) {
        this.content = content;
        this.contentType = contentType;
        this.fileName = fileName;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    /**
     * @return the given type with its character set, for example "text/plain; charset=UTF-8"
     */
    @Override
    public String getContentType() {
        return contentType + "; charset=UTF-8";
    }

    @Override
    public byte[] getContent() {
        return content.getBytes(StandardCharsets.UTF_8);
    }
}
