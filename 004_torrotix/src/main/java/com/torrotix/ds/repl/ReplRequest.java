/*
 * Models an HTTP-style request with an id, method, path, optional body, and ordered headers and
 * query parameters, and converts it to and from a compact byte form. toBytes builds a JSON object,
 * encodes it as UTF-8 and ends with Bytes.zip, while fromBytes starts with Bytes.unzip and parses
 * the same keys, so the two are used as a pair. Empty header and parameter lists are left out on
 * write and come back as empty lists on read. The getters return the live lists, so callers change
 * a request through them.
 */
package com.torrotix.ds.repl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class ReplRequest {
    private UUID id;
    private String method;
    private String path;
    private byte[] body;
    private List<Header> headers;
    private List<Param> params;

    /**
     * Any failure, such as bad input to unzip, a missing id, method or path, or a malformed UUID,
     * is wrapped in a RuntimeException. An absent body stays null, while an empty "body" string
     * yields a zero-length array.
     */
    public static ReplRequest fromBytes(byte[] data) {
        try {
            data = Bytes.unzip(data);

            String s = new String(data, "UTF-8");

            JSONObject o = new JSONObject(s);

            ReplRequest r = new ReplRequest();

            r.id = UUID.fromString(o.getString("id"));
            r.method = o.getString("method");
            r.path = o.getString("path");

            if (o.has("body")) {
                r.body = stringToBytes(o.getString("body"));
            }

            r.params = new ArrayList<>();

            if (o.has("params")) {
                JSONArray ps = o.getJSONArray("params");

                for (int i = 0; i < ps.length(); i++) {
                    JSONObject p = ps.getJSONObject(i);

                    String n = p.getString("name");
                    String v = p.getString("value");

                    r.params.add(new Param(n, v));
                }
            }

            r.headers = new ArrayList<>();

            if (o.has("headers")) {
                JSONArray hs = o.getJSONArray("headers");

                for (int i = 0; i < hs.length(); i++) {
                    JSONObject h = hs.getJSONObject(i);

                    String n = h.getString("name");
                    String v = h.getString("value");

                    r.headers.add(new Header(n, v));
                }
            }

            return r;
        }
        catch (Exception e) {
            throw new RuntimeException("request deserialization failed", e);
        }
    }

    /**
     * Maps each byte to one char with a zero high byte, so byte 0xE9 becomes char U+00E9.
     * stringToBytes keeps the low eight bits of each char, so the pair round-trips arbitrary
     * binary bodies without loss.
     */
    private static String bytesToString(byte[] b) {
        return new String(b, 0);
    }

    private static byte[] stringToBytes(String s) {
        byte[] b = new byte[s.length()];

        s.getBytes(0, s.length(), b, 0);

        return b;
    }

    /**
     * Used only by fromBytes, which fills every field itself.
     */
    private ReplRequest() {
    }

    public ReplRequest(UUID id, String method, String path) {
        if (id == null) {
            throw new NullPointerException();
        }
        if (method == null) {
            throw new NullPointerException();
        }
        if (path == null) {
            throw new NullPointerException();
        }

        this.id = id;
        this.method = method;
        this.path = path;
        this.headers = new ArrayList<>();
        this.params = new ArrayList<>();
    }

    @Override
    public String toString() {
        return method + " " + path;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ReplRequest) {
            ReplRequest rhs = (ReplRequest) obj;

            // Arrays.equals treats two null bodies as equal and compares bytes by content rather
            // than by identity.
            return id.equals(rhs.id)
                    && method.equals(rhs.method)
                    && path.equals(rhs.path)
                    && Arrays.equals(body, rhs.body)
                    && headers.equals(rhs.headers)
                    && params.equals(rhs.params);
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares; a null body contributes
        // Arrays.hashCode(null), which is 0.
        int hash = 31;

        hash = 13 * hash + id.hashCode();
        hash = 13 * hash + method.hashCode();
        hash = 13 * hash + path.hashCode();
        hash = 13 * hash + Arrays.hashCode(body);
        hash = 13 * hash + headers.hashCode();
        hash = 13 * hash + params.hashCode();

        return hash;
    }

    public UUID getId() {
        return id;
    }

    public String getMethod() {
        return method;
    }

    public String getPath() {
        return path;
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

    public List<Param> getParams() {
        return params;
    }

    public void addHeader(String name, String value) {
        headers.add(new Header(name, value));
    }

    public void addParam(String name, String value) {
        params.add(new Param(name, value));
    }

    /**
     * Names match ignoring case, so "content-type" finds "Content-Type". Values come back in
     * insertion order, and the list is empty when nothing matches.
     */
    public List<String> getHeader(String name) {
        List<String> values = new ArrayList<>();

        for (Header h : headers) {
            if (h.getName().equalsIgnoreCase(name)) {
                values.add(h.getValue());
            }
        }

        return values;
    }

    /**
     * Removes every header whose name matches ignoring case, not just the first.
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

    public byte[] toBytes() {
        try {
            JSONObject o = new JSONObject();

            o.put("id", id.toString());
            o.put("method", method);
            o.put("path", path);

            // A null body writes no key, so null stays distinct from an empty body after a round
            // trip.
            if (body != null) {
                o.put("body", bytesToString(body));
            }

            if (!params.isEmpty()) {
                JSONArray a = new JSONArray();

                for (Param p : params) {
                    JSONObject po = new JSONObject();

                    po.put("name", p.getName());
                    po.put("value", p.getValue());

                    a.put(po);
                }

                o.put("params", a);
            }

            if (!headers.isEmpty()) {
                JSONArray a = new JSONArray();

                for (Header h : headers) {
                    JSONObject ho = new JSONObject();

                    ho.put("name", h.getName());
                    ho.put("value", h.getValue());

                    a.put(ho);
                }

                o.put("headers", a);
            }

            // The JSON text is UTF-8 encoded before zipping, so body chars above 0x7F take two
            // bytes at this stage.
            byte[] b = o.toString().getBytes("UTF-8");

            return Bytes.zip(b);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
