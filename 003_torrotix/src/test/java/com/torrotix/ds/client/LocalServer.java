/*
 * Serves HTTP on a loopback port that the system picks, records each incoming request as a
 * Request, and replies from a table of canned answers keyed by path. Tests register answers with
 * answer, point a client at url, then inspect requests or calls. handle runs on the server's
 * threads, which is why requests is a synchronized list.
 */
package com.torrotix.ds.client;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A small HTTP server on 127.0.0.1 for the client tests: it records every request and answers
 * each path with a fixed status and body (404 for paths it does not know).
 */
class LocalServer implements HttpHandler {

    /**
     * A snapshot of one request; body holds the bytes read to the end of the stream, and is an
     * empty array rather than null when nothing was sent.
     */
    static class Request {
        String method;
        String path;
        String query;
        String authorization;
        byte[] body;

        String bodyText() {
            return new String(body, java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    private final HttpServer server;
    /**
     * Keyed by raw path without the query; each value is {Integer status, String body}, and handle
     * reads it back with casts.
     */
    private final Map<String, Object[]> answers = new HashMap<String, Object[]>();
    final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

    LocalServer() throws IOException {
        // Port 0 lets the system choose a free port, which url reports afterwards; backlog 0 takes
        // the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    LocalServer answer(String path, int status, String body) {
        answers.put(path, new Object[] {status, body});
        return this;
    }

    /** Requests other than the configuration download. */
    List<Request> calls() {
        List<Request> result = new ArrayList<Request>();
        for (Request r : requests) {
            // Matches by suffix only, so any path ending in application.wadl is left out, whatever
            // its query.
            if (!r.path.endsWith("application.wadl")) {
                result.add(r);
            }
        }
        return result;
    }

    void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Request r = new Request();
        r.method = exchange.getRequestMethod();
        r.path = exchange.getRequestURI().getRawPath();
        r.query = exchange.getRequestURI().getRawQuery();
        r.authorization = exchange.getRequestHeaders().getFirst("Authorization");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) >= 0) {
            body.write(buf, 0, n);
        }
        r.body = body.toByteArray();
        requests.add(r);

        Object[] answer = answers.get(r.path);
        int status = answer == null ? 404 : (Integer) answer[0];
        byte[] out = answer == null ? new byte[0] : ((String) answer[1]).getBytes("UTF-8");
        // A length of -1 tells HttpServer that no body follows; it is used for empty answers and
        // for the 404 default.
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }
}
