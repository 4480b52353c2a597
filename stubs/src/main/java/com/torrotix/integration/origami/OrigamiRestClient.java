/*
 * Stand-in for the REST client of an outside configuration-management server, whose interface
 * no file of the project describes and which no reachable registry serves. Only the members the
 * project calls are here. No such server is reachable through it: every call fails with an
 * IOException, so the project's code runs up to that point.
 */
package com.torrotix.integration.origami;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

public class OrigamiRestClient {

    private final String url;

    public OrigamiRestClient(String url) {
        this.url = url;
    }

    public Map<String, Date> getVersionMapFromOrigami(String systemName) throws IOException {
        throw unreachable();
    }

    public String getLatestBookmark(String systemName) throws IOException {
        throw unreachable();
    }

    public String getBookmarkFromOrigami(String systemName, String bookmark, String query)
            throws IOException {
        throw unreachable();
    }

    public String getFeaturesFromOrigami(String systemName, String query) throws IOException {
        throw unreachable();
    }

    private IOException unreachable() {
        return new IOException("No configuration-management server is reachable at " + url);
    }
}
