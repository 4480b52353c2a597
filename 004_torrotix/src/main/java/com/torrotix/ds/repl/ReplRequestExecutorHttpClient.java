/*
 * Executes a ReplRequest over HTTP through HttpClientWrapper. It builds the URL from a fixed base
 * plus the request path and query parameters, copies the headers and any non-empty body onto a
 * UniversalHttpRequest, and converts the reply into a ReplResponse. start and stop just forward to
 * the wrapper.
 */
package com.torrotix.ds.repl;

import com.torrotix.ds.repl.apply.Status;
import com.torrotix.ds.repl.http.HttpClientWrapper;

import java.io.IOException;

import javax.ws.rs.core.UriBuilder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;

public class ReplRequestExecutorHttpClient extends ReplRequestExecutor {
    
    private final String urlBase;
    private final HttpClientWrapper client;
    
    public ReplRequestExecutorHttpClient(String urlBase,
            HttpClientWrapper client) {
        if (client == null) {
            throw new NullPointerException();
        }
        
        while (urlBase.endsWith("/")) {
            urlBase = urlBase.substring(0, urlBase.length() - 1);
        }
        
        this.urlBase = urlBase;
        this.client = client;
    }
    
    @Override
    public ReplResponse execute(ReplRequest req)
            throws IOException {
        UriBuilder builder = UriBuilder.fromPath(req.getPath());
        
        for (Param p : req.getParams()) {
            builder.queryParam(p.getName(), p.getValue());
        }
        
        String url = urlBase + builder.build();
        
        UniversalHttpRequest creq = new UniversalHttpRequest(req.getMethod(), url);
        
        for (Header h : req.getHeaders()) {
            creq.addHeader(h.getName(), h.getValue());
        }
        
        byte[] body = req.getBody();
        
        // A zero-length body is treated like a null one and sends no entity.
        if ((body != null) && (body.length != 0)) {
            creq.setEntity(new ByteArrayEntity(body));
        }
        
        HttpResponse cres = client.execute(creq);
        StatusLine line = cres.getStatusLine();
        int code = line.getStatusCode();
        String reason = line.getReasonPhrase();
        Status status = new Status(code, reason);
        ReplResponse res = new ReplResponse(status);
        HttpEntity entity = cres.getEntity();
        
        // The entity is read fully into memory.
        if (entity != null) {
            res.setBody(EntityUtils.toByteArray(entity));
        }
        
        // Every response header is copied in order, duplicates included.
        for (org.apache.http.Header h : cres.getAllHeaders()) {
            res.addHeader(h.getName(), h.getValue());
        }
        
        return res;
    }

    @Override
    public void start() {
        client.start();
    }
    
    @Override
    public void stop() {
        client.stop();
    }
}
