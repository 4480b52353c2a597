/*
 * Stand-in for a cloud-pattern server (the server that this package's client library talks to),
 * which no reachable registry serves. It serves one stand-in cloud, a JSON file (see
 * StandInCloudService), over HTTP on a loopback port, with only the routes that the project
 * calls: the product question and the vsys API that the deployment server asks itself
 * (VsysHelper), and the file: URL of the cloud file, through which the stand-ins of this
 * package's client and of the provisioning library (weaver.rb) read and change the same cloud.
 * Every answer is computed from the file as it is at the time.
 */
package com.ibm.ccl.iwd.internal;

import com.ibm.ccl.iwd.internal.exceptions.NotFoundException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Serves a stand-in cloud at http://127.0.0.1:PORT, the URL that a cloud connection names. The
 * vsys API shows the cloud so: a pattern's model has a node of type "vm" for each part and one of
 * type "script" (id PART_SCRIPT) for each script of a part, hosted on the part's node; a node's
 * attributes are those of the part or script, each named by its "name" (or "pclass"_"key") with
 * its "value", "default" or "". Every environment profile is active. A deployment adds a virtual
 * system with the next free id, which is its deployment id.
 */
public class StandInCloudServer {

    /** The route that answers the file: URL of the cloud file. */
    static final String CLOUD_FILE = "/standInCloud";

    /** The "active" status of an environment profile. */
    private static final String ACTIVE = "RM01001";

    private static final Pattern PATTERN = Pattern.compile("/resources/virtualSystemPatterns/(\\d+)");
    private static final Pattern DEPLOYMENTS = Pattern.compile(
        "/resources/virtualSystemPatterns/(\\d+)/virtualSystemInstances");
    private static final Pattern DEPLOYMENT = Pattern.compile("/resources/virtualSystemInstances/(\\d+)");

    /** CLOUD.json PORT: serves the cloud in that file on that loopback port until stopped (Ctrl-C). */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: StandInCloudServer CLOUD.json PORT");
            System.exit(2);
        }
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Stand-in cloud " + args[0] + " at http://" + server.getAddress().getHostString() + ":"
            + server.getAddress().getPort());
    }

    /** Serves the cloud in that file on that loopback port (0: a free one); stop it with stop(0). */
    public static HttpServer start(File file, int port) throws IOException {
        StandInCloudService cloud = new StandInCloudService(file.getAbsoluteFile());
        cloud.read();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> answer(cloud, exchange));
        server.start();
        return server;
    }

    private static void answer(StandInCloudService cloud, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Matcher pattern = PATTERN.matcher(path);
        Matcher deployments = DEPLOYMENTS.matcher(path);
        Matcher deployment = DEPLOYMENT.matcher(path);
        int status = 200;
        Object answer;
        try {
            if (method.equals("GET") && path.equals(CLOUD_FILE)) {
                answer = cloud.file();
            }
            else if (method.equals("GET") && path.equals("/resources/version")) {
                // the product whose client this package stands in for
                answer = new JSONObject().put("product", "IWD");
            }
            else if (method.equals("GET") && path.equals("/resources/virtualSystemPatterns")) {
                JSONArray patterns = new JSONArray();
                for (JSONObject entry : cloud.entries("virtualSystemPatterns")) {
                    patterns.put(new JSONObject().put("app_id", entry.optString("id"))
                        .put("app_name", entry.optString("name")).put("description", entry.opt("description")));
                }
                answer = patterns;
            }
            else if (method.equals("GET") && pattern.matches()) {
                JSONObject entry = cloud.entry("virtualSystemPatterns", Long.parseLong(pattern.group(1)));
                answer = new JSONObject().put("name", entry.optString("name")).put("model", model(entry));
            }
            else if (method.equals("GET") && path.equals("/resources/environmentProfiles")) {
                JSONArray profiles = new JSONArray();
                for (JSONObject entry : cloud.entries("environmentProfiles")) {
                    profiles.put(new JSONObject().put("id", entry.optString("id"))
                        .put("name", entry.optString("name")).put("currentstatus", ACTIVE));
                }
                answer = profiles;
            }
            else if (method.equals("POST") && deployments.matches()) {
                JSONObject request = new JSONObject(read(exchange));
                JSONObject entry = cloud.entry("virtualSystemPatterns", Long.parseLong(deployments.group(1)));
                long id = cloud.addVirtualSystem(new JSONObject().put("name", request.optString("deployment_name"))
                    .put("pattern_id", entry.opt("id")).put("environment_profile", request.opt("environment_profile_id"))
                    .put("cloud_group", request.opt("cloud_group")).put("ip_group", request.opt("ip_group"))
                    .put("nodes", request.getJSONObject("model").optJSONArray("nodes")));
                answer = new JSONObject().put("deployment_id", String.valueOf(id));
            }
            else if (method.equals("DELETE") && deployment.matches()) {
                cloud.deleteVirtualSystem(Long.parseLong(deployment.group(1)));
                status = 204;
                answer = null;
            }
            else {
                status = 404;
                answer = "no " + method + " " + path;
            }
        }
        catch (NotFoundException e) {
            status = 404;
            answer = e.getMessage();
        }
        catch (Exception e) {
            status = 500;
            answer = e.toString();
        }
        byte[] body = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer instanceof String ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The pattern's model: its parts as "vm" nodes, each with its scripts hosted on it as "script" nodes. */
    private static JSONObject model(JSONObject pattern) throws IOException, JSONException {
        JSONArray nodes = new JSONArray();
        JSONArray links = new JSONArray();
        for (JSONObject part : StandInCloudService.entries(pattern, "parts")) {
            String partNode = part.optString("name");
            nodes.put(node(partNode, "vm", part));
            for (JSONObject script : StandInCloudService.entries(part, "scripts")) {
                String scriptNode = partNode + "_" + script.optString("name");
                nodes.put(node(scriptNode, "script", script));
                links.put(new JSONObject().put("type", "HostedOnLink").put("source", scriptNode)
                    .put("target", partNode));
            }
        }
        return new JSONObject().put("nodes", nodes).put("links", links);
    }

    private static JSONObject node(String id, String type, JSONObject partOrScript)
            throws IOException, JSONException {
        JSONObject attributes = new JSONObject();
        for (JSONObject attribute : StandInCloudService.entries(partOrScript, "attributes")) {
            String name = attribute.has("name") ? attribute.getString("name")
                : attribute.optString("pclass") + "_" + attribute.optString("key");
            attributes.put(name, attribute.has("value") ? attribute.get("value")
                : attribute.has("default") ? attribute.get("default") : "");
        }
        return new JSONObject().put("id", id).put("type", type).put("attributes", attributes);
    }

    private static String read(HttpExchange exchange) {
        Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
        return body.hasNext() ? body.next() : "";
    }
}
