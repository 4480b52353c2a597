/*
 * Checks that HttpClientPackage reads pool statistics from the connection manager it is given. A
 * PoolingHttpClientConnectionManager's configured limits come back as the max values, while a
 * BasicHttpClientConnectionManager yields null for both total and per-route stats. Each test
 * closes the built client in finally.
 */
package com.torrotix.commons.httpcomponentsutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.apache.http.HttpHost;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.junit.Test;

public class HttpClientPackageTest {

    /**
     * No connection is opened to this route. It has no route-specific limit, so its max falls back
     * to the pool's default per-route value.
     */
    private final HttpRoute route = new HttpRoute(new HttpHost("localhost", 8080));

    @Test
    public void poolStatisticsComeFromPoolingManager() throws Exception {
        PoolingHttpClientConnectionManager pool = new PoolingHttpClientConnectionManager();
        pool.setMaxTotal(7);
        pool.setDefaultMaxPerRoute(3);
        HttpClientPackage pkg = new HttpClientPackage(HttpClients.custom().setConnectionManager(pool).build(),
            pool, new BasicCredentialsProvider());
        try {
            // 7 comes from setMaxTotal and 3 from setDefaultMaxPerRoute.
            assertEquals(7, pkg.getTotalPoolStats().getMax());
            assertEquals(3, pkg.getPoolStats(route).getMax());
        }
        finally {
            pkg.getClient().close();
        }
    }

    @Test
    public void noPoolStatisticsForNonPoolingManager() throws Exception {
        BasicHttpClientConnectionManager manager = new BasicHttpClientConnectionManager();
        HttpClientPackage pkg = new HttpClientPackage(HttpClients.custom().setConnectionManager(manager).build(),
            manager, new BasicCredentialsProvider());
        try {
            // Null, not an exception, is expected when the manager keeps no pool.
            assertNull(pkg.getTotalPoolStats());
            assertNull(pkg.getPoolStats(route));
        }
        finally {
            pkg.getClient().close();
        }
    }
}
