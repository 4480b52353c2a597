package com.torrotix.air.devilfish.apps.plugin;

import java.io.Serializable;

/**
 * Where and with which credentials an agent uploads the log of a plugin step. Kept with the
 * step's dialogue, so it and its sources must be serializable.
 */
public class PluginCommandLogUpload implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Gives the URL the log is uploaded to.
     */
    public interface UploadUrlSource {
        String getUrl();

        /**
         * Invalidates any credentials made for the URL.
         */
        void destroyTokens();
    }

    /**
     * Gives the header that authenticates the upload.
     */
    public interface AuthHeaderSource {
        String getHeaderName();

        String getHeaderValue();

        /**
         * Invalidates the tokens made for the header.
         */
        void destroyTokens();
    }

    private final UploadUrlSource uploadUrlSource;
    private AuthHeaderSource authHeaderSource;

    public PluginCommandLogUpload(UploadUrlSource uploadUrlSource) {
        uploadUrlSource.getClass();
        this.uploadUrlSource = uploadUrlSource;
    }

    /**
     * @param authHeaderSource may be null: the upload then carries no auth header
     */
    public void setAuthHeaderSource(AuthHeaderSource authHeaderSource) {
        this.authHeaderSource = authHeaderSource;
    }

    public void destroyTokens() {
        uploadUrlSource.destroyTokens();
        if (authHeaderSource != null) {
            authHeaderSource.destroyTokens();
        }
    }

    String getUploadUrl() {
        return uploadUrlSource.getUrl();
    }

    String getAuthHeaderName() {
        return (authHeaderSource == null) ? null : authHeaderSource.getHeaderName();
    }

    String getAuthHeaderValue() {
        return (authHeaderSource == null) ? null : authHeaderSource.getHeaderValue();
    }
}
