/*
 * Runs the command-line client through Cli against the shared test server and checks its exit
 * codes and output. It also checks two /cli behaviours the client relies on: a login is required,
 * and the WADL lists the commands. The tests are independent of each other. The created
 * application gets a nanoTime name so the listing can find it among the others.
 */
package com.torrotix.ds.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.torrotix.ds.Cli;
import com.torrotix.ds.Http;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.codehaus.jettison.json.JSONArray;
import org.junit.Test;

/**
 * The command-line client against the test server (begun behind the licence check): commands come
 * from the server's WADL and run over /cli.
 */
public class CliClientTest {

    @Test
    public void createApplicationThenListIt() throws Exception {
        String name = "cli-app-" + System.nanoTime();
        Path json = Files.createTempFile("app", ".json");
        // The client takes the request body as the path of a JSON file, written here by hand.
        Files.write(json, ("{\"name\":\"" + name + "\",\"description\":\"made by the CLI\"}")
            .getBytes(StandardCharsets.UTF_8));

        Cli created = Cli.run("createApplication", json.toString());
        assertEquals(created.toString(), 0, created.exitCode);
        assertTrue(created.output, created.output.contains("\"id\""));

        Cli listed = Cli.run("getApplications");
        assertEquals(listed.toString(), 0, listed.exitCode);
        // The output is parsed from its first [, which skips any text the client prints before the
        // JSON array.
        JSONArray applications = new JSONArray(listed.output.substring(listed.output.indexOf('[')));
        boolean found = false;
        for (int i = 0; i < applications.length(); i++) {
            // |= keeps found true once any entry has matched.
            found |= name.equals(applications.getJSONObject(i).getString("name"));
        }
        assertTrue(listed.output, found);
    }

    @Test
    public void templateAndUnknownCommand() throws Exception {
        // With -t the client answers with a template for createApplication, which is expected to
        // contain a name field.
        Cli template = Cli.run("-t", "createApplication");
        assertEquals(template.toString(), 0, template.exitCode);
        assertTrue(template.output, template.output.contains("\"name\""));

        Cli unknown = Cli.run("noSuchCommand");
        assertNotEquals(unknown.toString(), 0, unknown.exitCode);
    }

    @Test
    public void cliNeedsLoginAndDescribesItself() throws Exception {
        // With no user and no password, /cli must refuse with 401.
        assertEquals(401, Http.call("GET", "/cli/application", (String) null, null, null).status);
        Http wadl = Http.get("/cli/application.wadl");
        assertEquals(200, wadl.status);
        // Both commands run above must appear as ids in the WADL of the application resource.
        assertTrue(wadl.body, wadl.body.contains("id=\"getApplications\""));
        assertTrue(wadl.body, wadl.body.contains("id=\"createApplication\""));
    }
}
