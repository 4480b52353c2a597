package com.torrotix.ds.plugin;

import com.torrotix.air.devilfish.apps.plugin.PluginCommandLogUpload;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.IO;
import com.torrotix.ds.subsys.deploy.logs.AgentLogFileService;
import com.torrotix.ds.subsys.deploy.logs.FileSystemAgentLogFileService;
import com.torrotix.ds.subsys.deploy.logs.UploadTokenContent;
import com.torrotix.ds.subsys.deploy.logs.UploadTokenEngine;

import java.io.Serializable;
import java.util.UUID;

/**
 * Implementation of UploadUrlSource which uses a UploadTokenEngine to generate
 * a token with the recipients credentials hash.
 */
class UploadUrlSourceImpl implements PluginCommandLogUpload.UploadUrlSource, Serializable {
    private static final long serialVersionUID = 1L;

    private final String urlPrefix;
    private final UUID referenceId;
    /**
     * May be null; the upload token then carries no credentials hash.
     */
    private final AuthHeaderSourceImpl authTokenSource;

    /**
     * @param urlPrefix the uploadUrl the request will be sent to.
     * @param referenceId the reference to the log file
     * @param authTokenSource the AuthHeaderSource which provides the auth token.
     * The token is passed through SHA-256 before it is put into the upload token.
     */
    UploadUrlSourceImpl(String urlPrefix, UUID referenceId,
            AuthHeaderSourceImpl authTokenSource) {
        this.urlPrefix = urlPrefix;
        this.referenceId = referenceId;
        this.authTokenSource = authTokenSource;
    }

    public String getUrl() {
        // E.g. a prefix of "base//" yields "base/rest/logs/" followed by the token.
        return getPrefix() + "/" + getUploadToken();
    }

    public void destroyTokens() {
        // Nothing to explicitly clean up.
    }


    /**
     * @return the URL prefix to the log file servlet
     */
    private String getPrefix() {
        String prefix = urlPrefix;
        // All trailing slashes are stripped so the join never produces "//".
        while (prefix.endsWith("/")) {
            prefix = prefix.substring(0, prefix.length() - 1);
        }

        return prefix + "/rest/logs";
    }


    /**
     * @return the encoded upload token.
     */
    private String getUploadToken() {
        // The bare reference id is returned whenever no encoding engine is available.
        String tokenBase = referenceId.toString();

        // Retrieve log service.
        ServiceRegistry sr = ServiceRegistry.getInstance();
        AgentLogFileService logService =
            sr.getInstance(AgentLogFileService.class);

        // Looked up on every call, not cached, so the result follows the currently registered
        // service.
        if (!(logService instanceof FileSystemAgentLogFileService)) {
            // If the log service isn't filesystem based, we can't build an encoded token.
            // Return the token base.
            return tokenBase;
        }

        FileSystemAgentLogFileService fsLogService =
            (FileSystemAgentLogFileService) logService;
        UploadTokenEngine engine = fsLogService.getUploadTokenEngine();

        if (engine == null) {
            // If the engine is null, encoded tokens are not and cannot be supported. Return
            // the token base.
            return tokenBase;
        }

        UploadTokenContent tokenContent = new UploadTokenContent();
        tokenContent.setReferenceId(tokenBase);

        if (this.authTokenSource != null) {
            // Run the agent auth token through SHA-256
            String authToken = this.authTokenSource.getHeaderValue();
            // The header value is UTF-8 encoded and hashed; only the SHA-256 hash goes into the
            // token, never the raw value.
            byte[] hash = IO.sha256Digester().digest(authToken.getBytes(IO.utf8()));
            tokenContent.setCredentialsHash(hash);
        }

        return engine.encodeToken(tokenContent);
    }
}
