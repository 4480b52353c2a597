/*
 * Talks to a remote ASM peer with HTTP GET requests and names the caller in an
 * X-Codestation-Client-ID header. getBlobId asks the peer for the blob ID of an artifact set: a
 * 200 body that parses as a UUID is returned, a 404 or an unparsable body gives null, and other
 * statuses become exceptions. getMappingReader streams the peer's ID mappings back to the caller
 * as a reader. Both methods share helpers that log any plain-text error body and build the
 * exception for 401, 403 and 404. start and stop go through a Lifecycle whose listener calls
 * start0 and stop0, and those start and stop the HTTP client wrapper.
 */
package com.ibm.uclab.csrepl.asm;

import com.ibm.uclab.csrepl.exceptions.AuthenticationException;
import com.ibm.uclab.csrepl.exceptions.CodestationSecurityException;
import com.ibm.uclab.csrepl.exceptions.Errors;
import com.ibm.uclab.csrepl.lifecycle.Lifecycle;
import com.ibm.uclab.csrepl.lifecycle.LifecycleEventListener;
import com.ibm.uclab.csrepl.ptrstore.IDMappingReader;
import com.ibm.uclab.csrepl.streams.AbortingInputStream;
import com.torrotix.commons.util.IO;
import com.torrotix.ds.repl.http.HttpClientWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class AsmConnectorHttp implements AsmConnector {

    private static final Logger log = Logger.getLogger(AsmConnectorHttp.class);
    private static final Errors errors = new Errors(log);
    
    private final Lifecycle lifecycle;
    private final HttpClientWrapper client;
    private final String peerUrl;

    public AsmConnectorHttp(HttpClientWrapper client, String peerUrl) {
        while (peerUrl.endsWith("/")) {
            peerUrl = peerUrl.substring(0, peerUrl.length()-1);
        }
        
        // The listener forwards onStart and onStop to start0 and stop0, so the HTTP client is only
        // started and stopped through the lifecycle.
        this.lifecycle = new Lifecycle(this, new LifecycleEventListener() {
            @Override
            public void onStart() {
                start0();
            }
            @Override
            public void onStop() {
                stop0();
            }
        });

        this.client = client;
        this.peerUrl = peerUrl;
    }

    @Override
    public String toString() {
        // Shows the normalized peer URL; the start and stop debug messages print this string.
        return getClass().getSimpleName() + "[" + peerUrl + "]";
    }

    /**
     * Returns the peer's blob ID for artifactSetId, or null on 404 or on a 200 body that
     * UUID.fromString rejects. A 401 becomes an AuthenticationException, and any other status goes
     * to errors.defaultArtifactSetErrorSwitch. The finally block drains the entity on every path,
     * including throws.
     */
    @Override
    public UUID getBlobId(UUID localId, UUID artifactSetId) throws IOException {
        //
        // Build request.
        //
        String reqUrl = peerUrl + "/asm/artifactSet/"+artifactSetId.toString();
        HttpGet req = new HttpGet(reqUrl);
        // The same client header is sent by getMappingReader.
        req.setHeader("X-Codestation-Client-ID", localId.toString());
        
        //
        // Send request.
        //
        HttpResponse res = client.execute(req);
        try {
            //
            // Handle response.
            //
            StatusLine status = res.getStatusLine();
            switch (status.getStatusCode()) {
                case 200 : {
                    //
                    // Read blob ID.
                    //
                    String s = EntityUtils.toString(res.getEntity());
                    UUID blobId;
                    try {
                        // The whole body is parsed. A body that is not a UUID is logged and
                        // treated as no result, not as an error.
                        blobId = UUID.fromString(s);
                    }
                    catch (IllegalArgumentException e) {
                        //
                        // Server failure if the response is not a blob ID.
                        //
                        if (log.isDebugEnabled()) {
                            log.debug(String.format("Request succeeded but with an invalid ID: %s: %03d %s: %s",
                                req.getURI(), status.getStatusCode(), status.getReasonPhrase(), s));
                        }
                        //
                        // Ignore the invalid ID.
                        //
                        return null;
                    }
                    
                    //
                    // Got a valid blob ID - we're good to go!
                    //
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Request succeeded with an ID: %s: %03d %s: %s",
                            req.getURI(), status.getStatusCode(), status.getReasonPhrase(), blobId));
                    }
                    return blobId;
                }
                case 401 : {
                    // unauthorized only builds the exception, so it is thrown here, and the
                    // finally still drains the entity.
                    throw unauthorized(res, "GET", reqUrl);
                }
                case 404 : {
                    //
                    // ASM server did not recognize the client or its ID lookup was unsuccessful.
                    //
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Request yielded no ID: %s: %03d %s",
                            req.getURI(), status.getStatusCode(), status.getReasonPhrase()));
                    }
                    // Leaves the switch and reaches the shared return null below it.
                    break;
                }
                default : {
                    // Passes the artifact set ID and a CallResult holding method, URL, request and
                    // response, so the shared error mapping can report them.
                    throw errors.defaultArtifactSetErrorSwitch(artifactSetId, 
                        new Errors.CallResult("GET", reqUrl, req, res));
                }
            }
            
            //
            // Assume we made no sync progress.
            //
            return null;
        }
        finally {
            // Runs after the return value is computed or an exception is thrown, so the response
            // body is always released.
            EntityUtils.consumeQuietly(res.getEntity());
        }
    }

    /**
     * Returns a reader over the mapping lines in the response body. On 200 the body stream is
     * handed to the reader and left open, so the caller must close the reader to release the
     * connection. A 200 without a body gives a reader built on null. 401, 403 and 404 map to
     * AuthenticationException, CodestationSecurityException and IOException, and other statuses go
     * to the shared error switch.
     */
    @Override
    public IDMappingReader getMappingReader(UUID localId) throws IOException {
        //
        // Build request.
        //
        String reqUrl = peerUrl + "/asm/mappings";
        HttpGet req = new HttpGet(reqUrl);
        req.setHeader("X-Codestation-Client-ID", localId.toString());
        
        // Cleared only after the body has been handed to the returned reader. Every other path,
        // including exceptions, drains the entity in finally.
        boolean consumeEntity = true;
        
        //
        // Send request.
        //
        HttpResponse res = client.execute(req);
        try {
            //
            // Handle response.
            //
            StatusLine status = res.getStatusLine();
            switch (status.getStatusCode()) {
                case 200 : {
                    InputStream in = null;
                    Charset cs = null;
                    HttpEntity ent = res.getEntity();
                    if (ent != null) {
                        in = ent.getContent();
                        // Taken from the Content-Type charset parameter, with UTF-8 as the
                        // default.
                        cs = getCharset(ent);
                    }
                    
                    if (ent == null || in == null) {
                        //
                        // Server failure if the response did not include the payload.
                        //
                        if (log.isDebugEnabled()) {
                            log.debug(String.format("Request succeeded without content: %s: %03d %s",
                                req.getURI(), status.getStatusCode(), status.getReasonPhrase()));
                        }
                        // A 200 without content gives a reader built on null instead of failing
                        // the call.
                        return new IDMappingReaderBufferedReader(null);
                    }
                    
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Request succeeded with content: %s: %03d %s",
                            req.getURI(), status.getStatusCode(), status.getReasonPhrase()));
                    }
                    
                    //
                    // Give the caller a way to abort the operation.
                    //
                    in = new AbortingInputStream(req, in);
                    
                    IDMappingReader mappingReader = 
                        new IDMappingReaderBufferedReader(IO.buffer(IO.reader(in, cs)));
                    
                    //
                    // Connection will be consumed when the above stream is closed.
                    //
                    consumeEntity = false;
                    return mappingReader;
                }
                case 401 : {
                    throw unauthorized(res, "GET", reqUrl);
                }
                case 403 : {
                    throw forbidden(res, "GET", reqUrl);
                }
                case 404 : {
                    throw serviceNotFound(res, "GET", reqUrl);
                }
                default : {
                    // Passes null because this call belongs to no single artifact set.
                    throw errors.defaultArtifactSetErrorSwitch(null, 
                            new Errors.CallResult("GET", reqUrl, req, res));
                }
            }
        }
        finally {
            if (consumeEntity) {
                EntityUtils.consumeQuietly(res.getEntity());
            }
        }
    }
    
    
    @Override
    public void start() {
        // Lifecycle.start calls back into start0 through the listener set up in the constructor.
        lifecycle.start();
    }

    @Override
    public void stop() {
        lifecycle.stop();
    }


    private void start0() {
        client.start();
        if (log.isDebugEnabled()) {
            log.debug(this+": started");
        }
    }

    private void stop0() {
        client.stop();
        if (log.isDebugEnabled()) {
            log.debug(this+": stopped");
        }
    }
    
    /**
     * Reads the charset parameter of the first Content-Type element; for example "text/plain;
     * charset=ISO-8859-1" gives ISO-8859-1. A missing header, element, parameter or value each
     * falls back to UTF-8.
     */
    private Charset getCharset(HttpEntity ent) {
        Header ct = ent.getContentType();
        if (ct == null) {
            return IO.utf8();
        }
        
        HeaderElement[] els = ct.getElements();
        if (els == null || els.length == 0) {
            return IO.utf8();
        }
        
        NameValuePair nv = els[0].getParameterByName("charset");
        if (nv == null) {
            return IO.utf8();
        }

        String v = nv.getValue();
        if (v == null) {
            return IO.utf8();
        }

        return Charset.forName(v);
    }

    /**
     * Logs the status and any plain-text error body at debug level, then returns an IOException
     * naming the method and URL for the caller to throw.
     */
    private IOException serviceNotFound(HttpResponse res, String method, String reqUrl) {
        String error = getErrorMessage(res);
        // No message gives an empty suffix; otherwise ": " is prepended, so the log line ends as
        // "404 Not Found: text".
        if (error == null) {
            error = "";
        }
        else {
            error = ": " + error;
        }
        
        StatusLine status = res.getStatusLine();
        if (log.isDebugEnabled()) {
            log.debug(String.format("Request failed with not found: %s %s: %03d %s%s",
                method, reqUrl,
                status.getStatusCode(), status.getReasonPhrase(), error));
        }
        
        return new IOException(String.format("Remote service not found: %s %s%n", method, reqUrl));
    }

    /**
     * Handles 401 the same way. The error body goes only to the debug log, and the returned
     * exception names just the URL.
     */
    private AuthenticationException unauthorized(HttpResponse res, String method, String reqUrl) {
        String error = getErrorMessage(res);
        if (error == null) {
            error = "";
        }
        else {
            error = ": " + error;
        }
        
        StatusLine status = res.getStatusLine();
        if (log.isDebugEnabled()) {
            log.debug(String.format("Unacceptable response: %s %s: %03d %s%s",
                method, reqUrl,
                status.getStatusCode(), status.getReasonPhrase(), error));
        }
        
        return new AuthenticationException("Cannot authenticate with server: "+reqUrl);
    }

    /**
     * Handles 403 the same way and returns a CodestationSecurityException naming the URL.
     */
    private CodestationSecurityException forbidden(HttpResponse res, String method, String reqUrl) {
        String error = getErrorMessage(res);
        if (error == null) {
            error = "";
        }
        else {
            error = ": " + error;
        }
        
        StatusLine status = res.getStatusLine();
        if (log.isDebugEnabled()) {
            log.debug(String.format("Unacceptable response: %s %s: %03d %s%s",
                method, reqUrl,
                status.getStatusCode(), status.getReasonPhrase(), error));
        }
        
        return new CodestationSecurityException("Access denied: "+reqUrl);
    }

    /**
     * Returns the body as a string only when the Content-Type parses to a text/plain MIME type,
     * compared case-insensitively with parameters ignored. A missing entity, header or value,
     * another type, or a parse or read failure gives null. This keeps the debug logs from dumping
     * non-text bodies.
     */
    private String getErrorMessage(HttpResponse res) {
        try {
            HttpEntity ent = res.getEntity();
            if (ent == null) {
                return null;
            }

            Header hd = ent.getContentType();
            if (hd == null) {
                return null;
            }

            String val = hd.getValue();
            if (val == null) {
                return null;
            }

            ContentType ct = ContentType.parse(val);
            if (ct == null) {
                return null;
            }

            if (!"text/plain".equalsIgnoreCase(ct.getMimeType())) {
                return null;
            }
            
            return EntityUtils.toString(ent);
        }
        catch (ParseException e) {
            //
            // Be quiet - it is just an informative error message that is not worth being fussed about.
            //
        }
        catch (IOException e) {
            //
            // Be quiet - it is just an informative error message that is not worth being fussed about.
            //
        }
        
        return null;
    }
}
