/*
 * JAAS callback by which a login module asks the handler for one HTTP header; headerValue stays
 * null until the handler fills it.
 */
package com.torrotix.security.authentication;

import javax.security.auth.callback.Callback;

public class HttpHeaderCallback implements Callback {
    private String headerName;
    private String headerValue;
    
    public HttpHeaderCallback(String headerName) {
        this.headerName = headerName;
    }
    
    public String getHeaderName() {
        return headerName;
    }
    
    public String getHeaderValue() {
        return headerValue;
    }
    
    public void setHeaderValue(String headerValue) {
        this.headerValue = headerValue;
    }
}
