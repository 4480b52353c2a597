/*
 * Holds a status, an optional body and an ordered header list for a response. Callers can strip
 * headers by name or with a HeaderBlacklist, and reply writes the result to a servlet response.
 */
package com.torrotix.ds.repl;

import com.torrotix.ds.repl.apply.Status;
import com.torrotix.ds.web.filter.HeaderBlacklist;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

public class ReplResponse {
    private Status status;
    private byte[] body;
    private List<Header> headers;
    
    /**
     * The status is mandatory; headers start empty and the body starts null, which reply treats as
     * no body.
     */
    public ReplResponse(Status status) {
        if (status == null) {
            throw new NullPointerException();
        }
        
        this.status = status;
        this.headers = new ArrayList<>();
    }
    
    public Status getStatus() {
        return status;
    }
    
    public int getStatusCode() {
        return status.getCode();
    }
    
    public String getStatusReason() {
        return status.getReason();
    }
    
    public byte[] getBody() {
        return body;
    }
    
    public void setBody(byte[] body) {
        this.body = body;
    }
    
    public List<Header> getHeaders() {
        return headers;
    }
    
    public void addHeader(String name, String value) {
        headers.add(new Header(name, value));
    }
    
    /**
     * Removes every header whose name matches ignoring case.
     */
    public void removeHeader(String name) {
        Iterator<Header> i = headers.iterator();
        
        while (i.hasNext()) {
            Header h = i.next();
            
            if (h.getName().equalsIgnoreCase(name)) {
                i.remove();
            }
        }
    }
    
    /**
     * Drops each header whose name the blacklist rejects. It must run before reply to keep those
     * headers off the servlet response, because reply copies whatever headers remain.
     */
    public void filterHeaders(HeaderBlacklist blacklist) {
        Iterator<Header> i = headers.iterator();
        
        while (i.hasNext()) {
            Header h = i.next();
            
            if (blacklist.isRejected(h.getName())) {
                i.remove();
            }
        }
    }
    
    /**
     * Status and headers are set before the body is written, because writing the body can commit
     * the response. addHeader keeps every value, so a repeated name reaches the client with all of
     * its values.
     */
    public void reply(HttpServletResponse res)
            throws IOException {
        res.setStatus(status.getCode(), status.getReason());
        
        for (Header h : getHeaders()) {
            res.addHeader(h.getName(), h.getValue());
        }
        
        byte[] body = getBody();
        
        // A null body writes nothing, leaving the servlet response with status and headers only.
        if (body != null) {
            res.getOutputStream().write(body);
        }
    }
}
