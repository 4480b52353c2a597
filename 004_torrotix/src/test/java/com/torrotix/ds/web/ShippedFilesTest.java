/*
 * Compares server answers with files the server ships or reads: the navigation template,
 * DocLinks.properties on the class path, the client XML under src/main/resources, the server log,
 * the diagnostics zip, jars dropped into the patches folder and type handler packages. It also
 * covers the form login and error pages. Relative paths assume the tests run from the module root.
 * Most calls go through Http, but the login checks carry a JSESSIONID cookie through getWithCookie
 * instead, which does not follow redirects so a 302 and its Location header stay visible.
 */
package com.torrotix.ds.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrotix.ds.Http;
import com.torrotix.ds.TestServerProcess;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;

/**
 * The jobs that read the files, folders and pages that the server ships (server-home and the class
 * path), on the test server begun behind the licence check.
 */
public class ShippedFilesTest {

    @Test
    public void navigationFillsTheShippedTemplate() throws Exception {
        // Read relative to the working directory, so the test must run where server-home sits.
        String template = new String(Files.readAllBytes(Paths.get("server-home/conf/server/ds-navigation.config")),
            StandardCharsets.UTF_8);
        Http navigation = Http.get("/rest/navigation");
        assertEquals(navigation.toString(), 200, navigation.status);
        // The template must contain @@ at least once, otherwise substring(0, -1) throws. The body
        // must repeat the text before the first @@ verbatim and contain no @@ at all, which shows
        // each placeholder was filled. The two checks below pin two of the filled values.
        assertTrue(navigation.body, navigation.body.startsWith(template.substring(0, template.indexOf("@@"))));
        assertFalse(navigation.body, navigation.body.contains("@@"));
        assertTrue(navigation.body, navigation.body.contains("defaultTab: \"dashboard\""));
        assertTrue(navigation.body, navigation.body.contains("\"Settings Tab\":true"));
    }

    @Test
    public void docLinksAnswerTheShippedLinks() throws Exception {
        Properties links = new Properties();
        // A missing resource gives a null stream, and Properties.load then throws rather than
        // comparing empty values.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("DocLinks.properties")) {
            links.load(in);
        }
        Http docLinks = Http.get("/rest/deploy/docLinks");
        assertEquals(docLinks.toString(), 200, docLinks.status);
        JSONObject json = new JSONObject(docLinks.body);
        // Each JSON field must equal its property exactly, so renaming a key on either side fails
        // here.
        assertEquals(links.getProperty("server.getting_started_tutorial.url"), json.getString("tutorialUrl"));
        assertEquals(links.getProperty("server.jenkins.integration.url"), json.getString("jenkinsIntegrationUrl"));
        assertEquals(links.getProperty("server.developer.works.url"), json.getString("developerWorksUrl"));
    }

    @Test
    public void clientResourceAnswersTheShippedFileWithoutLogin() throws Exception {
        byte[] shipped = Files.readAllBytes(Paths.get("src/main/resources/ClientResource.xml"));
        // Null credentials: the client file must be served without any login. The cast selects the
        // String-body form of Http.call.
        Http client = Http.call("GET", "/rest/client", (String) null, null, null);
        assertEquals(client.toString(), 200, client.status);
        // The body must equal the source file decoded as UTF-8, with no rewriting.
        assertEquals(new String(shipped, StandardCharsets.UTF_8), client.body);
    }

    @Test
    public void logViewReturnsTheServerLogWithItsVersion() throws Exception {
        // The port is taken from the shared server's URL, so the expected log line follows
        // whatever port that server was given.
        String listening = "Web container listening on 127.0.0.1:" + new URL(TestServerProcess.shared().url()).getPort();
        Http log = null;
        // Polls up to 120 times, one second apart (about two minutes), because the started line
        // may not be written yet when this test runs. If it never appears, the loop ends and the
        // assertions report the last body.
        for (int i = 0; i < 120; i++) {
            log = Http.get("/rest/logView/serverOut");
            if (log.body.contains("server version 6.1.0 started.")) {
                break;
            }
            Thread.sleep(1000);
        }
        assertEquals(log.toString(), 200, log.status);
        assertTrue(log.body, log.body.contains(listening));
        assertTrue(log.body, log.body.contains("server version 6.1.0 started."));
    }

    @Test
    public void diagnosticsFileHoldsTheLogsAndTheRecordCounts() throws Exception {
        Http diagnostics = Http.get("/rest/system/configuration/diagnosticsFile");
        assertEquals(diagnostics.toString(), 200, diagnostics.status);
        List<String> names = new ArrayList<String>();
        // Entries sit under one top folder, and everything through the first slash is cut away.
        // For example, x/logs/deployserver.out becomes logs/deployserver.out. A name with no slash
        // stays whole, because indexOf returns -1 and substring(0) keeps it all.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(diagnostics.bytes))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                names.add(entry.getName().substring(entry.getName().indexOf('/') + 1));
            }
        }
        assertTrue(names.toString(), names.contains("logs/deployserver.out"));
        assertTrue(names.toString(), names.contains("diagnostics/recordCounts.json"));
        assertTrue(names.toString(), names.contains("conf/server/installed.properties"));
        // The keystore must be left out of the archive, even though another file from conf is
        // included.
        assertFalse(names.toString(), names.contains("conf/encryption.keystore"));
    }

    @Test
    public void patchesListsTheJarsOfThePatchesFolder() throws Exception {
        String name = "patch-" + System.nanoTime();
        // Written straight into the shared server's home. Files.newOutputStream does not create
        // parent folders, so the patches folder must already exist.
        Path jar = TestServerProcess.shared().home().resolve("patches").resolve(name + ".jar");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("com/example/" + name + ".class"));
            // The content is arbitrary; only the entry name is listed back.
            out.write(new byte[] { 1, 2, 3 });
            out.closeEntry();
        }
        Http patches = Http.get("/rest/system/configuration/patches");
        assertEquals(patches.toString(), 200, patches.status);
        JSONObject patch = null;
        JSONArray listed = new JSONArray(patches.body);
        // Listed by the jar's name without .jar. If several entries matched, the last one would
        // win, but the nanoTime suffix makes the match unique.
        for (int i = 0; i < listed.length(); i++) {
            if (name.equals(listed.getJSONObject(i).getString("name"))) {
                patch = listed.getJSONObject(i);
            }
        }
        assertTrue(patches.body, patch != null);
        // The jar's single class entry must show as the first child of its listing.
        assertEquals("com/example/" + name + ".class", patch.getJSONArray("children").getJSONObject(0).getString("name"));
    }

    @Test
    public void loginPageLogsInThroughItsForm() throws Exception {
        // Anonymous GET: the login page must be reachable without credentials.
        Http page = Http.call("GET", "/tasks/LoginTasks/viewLogin", (String) null, null, null);
        assertEquals(page.toString(), 200, page.status);
        assertTrue(page.body, page.body.contains("<form method=\"post\" action=\"/tasks/LoginTasks/login\">"));
        assertTrue(page.body, page.body.contains("name=\"username\""));
        assertTrue(page.body, page.body.contains("name=\"password\""));

        Http login = postForm("admin", TestServerProcess.ADMIN_PASSWORD);
        // A successful login answers 302, and the session cookie from that response alone must
        // then identify the caller as admin.
        assertEquals(login.toString(), 302, login.status);
        Page whoami = getWithCookie("/security/user/whoami", sessionCookie(login));
        assertEquals(whoami.toString(), 200, whoami.status);
        assertEquals("admin", new JSONObject(whoami.body).getString("name"));
    }

    @Test
    public void loginPageShowsAFailedLogin() throws Exception {
        // The nanoTime suffix makes a password that cannot match.
        Http login = postForm("admin", "wrong-" + System.nanoTime());
        assertEquals(login.toString(), 302, login.status);
        // A failed login also redirects, but back to the login view.
        assertTrue(login.connection.getHeaderField("Location"), login.connection.getHeaderField("Location")
            .endsWith("/tasks/LoginTasks/viewLogin"));
        String cookie = sessionCookie(login);
        // The same session carries the failure to the next view of the page once: the second view
        // shows no error, and whoami still answers 401.
        Page page = getWithCookie("/tasks/LoginTasks/viewLogin", cookie);
        assertTrue(page.body, page.body.contains("<p class=\"error\">Invalid username or password.</p>"));
        Page again = getWithCookie("/tasks/LoginTasks/viewLogin", cookie);
        assertFalse(again.body, again.body.contains("class=\"error\""));
        assertEquals(401, getWithCookie("/security/user/whoami", cookie).status);
    }

    @Test
    public void errorPageShowsTheTasksFailure() throws Exception {
        // The 500 page must include the name of the exception the task failed with.
        Http failed = Http.get("/tasks/PluginTasks/loadPlugin");
        assertEquals(failed.toString(), 500, failed.status);
        assertTrue(failed.body, failed.body.contains("InvalidContentTypeException"));
    }

    /**
     * Both fields are URL-encoded, so characters such as & or + stay part of the value; for
     * example a&b is sent as a%26b. No Basic credentials are passed, so only the form can log in.
     */
    private static Http postForm(String user, String password) throws Exception {
        String form = "username=" + URLEncoder.encode(user, "UTF-8") + "&password="
            + URLEncoder.encode(password, "UTF-8");
        return Http.call("POST", "/tasks/LoginTasks/login", form.getBytes(StandardCharsets.UTF_8),
            "application/x-www-form-urlencoded", null, null);
    }

    /**
     * Returns the JSESSIONID name=value pair without its attributes; for example "JSESSIONID=abc;
     * Path=/" gives "JSESSIONID=abc". The response must carry a Set-Cookie header, or the map
     * lookup yields null. A matching cookie must contain a semicolon. When no cookie matches, an
     * AssertionError lists all the headers.
     */
    private static String sessionCookie(Http response) {
        for (String cookie : response.connection.getHeaderFields().get("Set-Cookie")) {
            if (cookie.startsWith("JSESSIONID=")) {
                return cookie.substring(0, cookie.indexOf(';'));
            }
        }
        throw new AssertionError("no session cookie: " + response.connection.getHeaderFields());
    }

    /** A GET that sends only the cookie (Http sends Basic credentials or nothing). */
    private static Page getWithCookie(String path, String cookie) throws Exception {
        HttpURLConnection connection =
            (HttpURLConnection) new URL(TestServerProcess.shared().url() + path).openConnection();
        // Not following redirects lets callers see a 302 directly instead of the page it points
        // to.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Cookie", cookie);
        Page page = new Page();
        page.status = connection.getResponseCode();
        // For status 400 and above the body is on the error stream, which can be null; that case
        // gives an empty body.
        try (InputStream in = page.status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            page.body = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
        }
        return page;
    }

    /**
     * Status and body of a cookie request, with toString serving as the assertion message.
     */
    private static final class Page {
        int status;
        String body;

        @Override
        public String toString() {
            return status + " " + body;
        }
    }

    @Test
    public void logViewStartsTheServerLogAtTheStartByte() throws Exception {
        // Reads the first 30 bytes, then a 20-byte window starting at byte 10. Bytes 10 to 29 of
        // the first read, decoded as UTF-8, must equal the second body.
        Http head = Http.get("/rest/logView/serverOut?numBytes=30");
        Http part = Http.get("/rest/logView/serverOut?startByte=10&numBytes=20");
        assertEquals(head.toString(), 200, head.status);
        assertEquals(part.toString(), 200, part.status);
        assertEquals(new String(head.bytes, 10, 20, StandardCharsets.UTF_8), part.body);
    }

    @Test
    public void typeHandlerLatestIsTheHighestVersionByNumber() throws Exception {
        String id = "handler-" + System.nanoTime();
        // createDirectories also succeeds when the folder already exists.
        Path dir = Files.createDirectories(TestServerProcess.shared().home().resolve("var/package_manager/type_handlers"));
        // Files are named id#version.ucpk. As text "9.0" sorts after "10.0", so an answer of 10.0
        // shows the versions are compared as numbers.
        Files.write(dir.resolve(id + "#9.0.ucpk"), new byte[] { 9 });
        Files.write(dir.resolve(id + "#10.0.ucpk"), new byte[] { 10 });
        Http latest = Http.get("/rest/package/" + id + "/latest");
        assertEquals(latest.toString(), 200, latest.status);
        assertEquals("10.0", latest.body);
    }
}
