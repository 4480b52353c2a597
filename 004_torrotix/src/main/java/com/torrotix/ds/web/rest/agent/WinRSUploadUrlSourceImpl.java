/*
 * Builds the log upload URL for a WinRS install: the server's external URL without trailing
 * slashes, then /rest/logs, an upload token and the agent name. The token is the plain word
 * agentinstall unless the registered log service is file-system based and has a token engine. In
 * that case it is an encoded token whose reference is agentinstall and which carries a SHA-256
 * hash of the Basic auth header.
 */
package com.torrotix.ds.web.rest.agent;

import com.torrotix.air.devilfish.apps.plugin.PluginCommandLogUpload;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.IO;
import com.torrotix.ds.subsys.deploy.logs.AgentLogFileService;
import com.torrotix.ds.subsys.deploy.logs.FileSystemAgentLogFileService;
import com.torrotix.ds.subsys.deploy.logs.UploadTokenContent;
import com.torrotix.ds.subsys.deploy.logs.UploadTokenEngine;
import com.torrotix.ds.subsys.system.SystemConfiguration;

import java.io.Serializable;

class WinRSUploadUrlSourceImpl implements PluginCommandLogUpload.UploadUrlSource, Serializable {

    private static final long serialVersionUID = 1L;

    private final String agentName;
    /**
     * Shared with the upload's auth header, so the hash matches the header that is sent; if it is
     * null, the hash is left unset.
     */
    private final WinRSAuthHeaderSourceImpl authTokenSource;

    WinRSUploadUrlSourceImpl(String agentName, WinRSAuthHeaderSourceImpl authTokenSource) {
        this.agentName = agentName;
        this.authTokenSource = authTokenSource;
    }

    @Override
    public String getUrl() {
        // For an external URL "x//" and agent web1, this gives "x/rest/logs/" + token + "/web1".
        return getPrefix() + "/" + getUploadToken() + "/" + agentName;
    }

    @Override
    public void destroyTokens() {
        // done in the auth token data source
    }

    private String getUploadToken() {
        String base = "agentinstall";
        // this may be run in a context where the service is not yet registered,
        // so handle nulls, etc
        
        AgentLogFileService logService =
                ServiceRegistry.getInstance().getInstance(AgentLogFileService.class);
        
        // instanceof is also false for null, so a service that is not registered gives the plain
        // reference.
        if (!(logService instanceof FileSystemAgentLogFileService)) {
            return base;
        }
        
        FileSystemAgentLogFileService fsLogService = (FileSystemAgentLogFileService) logService;

        UploadTokenEngine engine = fsLogService.getUploadTokenEngine();

        if (engine == null) {
            return base;
        }

        UploadTokenContent tokenContent = new UploadTokenContent();
        tokenContent.setReferenceId(base);

        if (authTokenSource != null) {
            String authHeaderValue = authTokenSource.getHeaderValue();
            byte[] hash = IO.sha256Digester().digest(authHeaderValue.getBytes(IO.utf8()));
            tokenContent.setCredentialsHash(hash);
        }

        return engine.encodeToken(tokenContent);
    }

    private String getPrefix() {
        String prefix = SystemConfiguration.getInstance().getExternalURL();
        // Removes every trailing slash, not just one.
        while (prefix.endsWith("/")) {
            prefix = prefix.substring(0, prefix.length() - 1);
        }
        return prefix + "/rest/logs";
    }
}
