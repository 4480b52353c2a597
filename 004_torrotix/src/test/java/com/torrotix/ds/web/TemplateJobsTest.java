/*
 * Each test drives a running server over HTTP through the Http helper and builds its own Templates
 * fixture. The fixture's constructor creates an application template through /rest and a resource
 * template through /cli, then calls save() to create an environment template that links the two.
 * Later calls to save() edit that same template. Applications and environments are then made from
 * the templates over /cli. Their stored color and cleanupDaysToKeep are read back and compared.
 * Object names end in System.nanoTime(), so runs against the same server do not reuse earlier
 * names.
 */
package com.torrotix.ds.web;

import static org.junit.Assert.assertEquals;

import com.torrotix.ds.Http;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;

/**
 * Applications and environments made from templates, and environment-template edits, on the test
 * server (begun behind the licence check): templates through /rest as the UI saves them, the rest
 * over /cli.
 */
public class TemplateJobsTest {

    @Test
    public void applicationFromTemplateWithTwoComponents() throws Exception {
        // The color given here becomes the environment template's first color, and the constructor
        // saves it with cleanupDaysToKeep 0.
        Templates templates = new Templates("#00ff00");
        String first = ComponentJobsTest.createComponent("first-");
        String second = ComponentJobsTest.createComponent("second-");
        // createApplicationFromTemplate takes component ids rather than names, so each new
        // component is looked up by name first.
        JSONArray componentIds = new JSONArray().put(componentId(first)).put(componentId(second));

        String application = "from-template-" + System.nanoTime();
        Http created = Http.put("/cli/application/createApplicationFromTemplate", new JSONObject()
            .put("name", application).put("templateName", templates.applicationTemplate)
            .put("existingComponentIds", componentIds).toString());
        assertEquals(created.toString(), 200, created.status);
        // The response names the template used, and its id must match the one the server returned
        // when the fixture saved the template.
        assertEquals(templates.applicationTemplateId, new JSONObject(created.body).getString("templateId"));

        Http components = Http.get("/cli/application/componentsInApplication?application=" + application);
        JSONArray array = new JSONArray(components.body);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            names.add(array.getJSONObject(i).getString("name"));
        }
        // Sorting removes any dependence on the order in which the server lists components; the
        // expected list assumes first sorts before second.
        names.sort(null);
        assertEquals(Arrays.asList(first, second), names);
    }

    @Test
    public void environmentFromTemplate() throws Exception {
        Templates templates = new Templates("#00ff00");
        // null leaves out templateVersion, so the request pins no template version.
        String application = templates.application(null);

        JSONObject environment = templates.environment(application);
        assertEquals(templates.environmentTemplateId, environment.getString("templateId"));
        assertEquals(-1, environment.getInt("templateVersion"));
        assertEquals("#00ff00", environment.getString("color"));
        // The environment's blueprint is the resource template that the environment template was
        // saved with.
        assertEquals(templates.resourceTemplateId, environment.getJSONObject("blueprint").getString("id"));
    }

    @Test
    public void environmentTemplateEditReachesItsEnvironment() throws Exception {
        Templates templates = new Templates("#00ff00");
        String application = templates.application(null);
        // The environment is named after its template, which is the name environmentInfo looks up
        // below.
        templates.environment(application);

        // environmentTemplateId was set by the constructor, so this save sends existingId and
        // edits the existing template instead of creating a new one.
        templates.save("#123456", 7);

        JSONObject environment = environmentInfo(application, templates.environmentTemplate);
        assertEquals("#123456", environment.getString("color"));
        // 7 differs from the 0 saved at creation, so it can only come from the edit.
        assertEquals(7, environment.getInt("cleanupDaysToKeep"));
    }

    @Test
    public void environmentOfAnApplicationOnAFixedTemplateVersionKeepsThatVersion() throws Exception {
        Templates templates = new Templates("#00ff00");
        // The application template's current version is read through /rest and then passed as a
        // string to pin the application to it.
        int version = new JSONObject(Http.get("/rest/deploy/applicationTemplate/" + templates.applicationTemplateId)
            .body).getInt("version");
        String application = templates.application(String.valueOf(version));
        JSONObject environment = templates.environment(application);
        assertEquals(templates.environmentTemplateId, environment.getString("templateId"));

        templates.save("#123456", 7);

        environment = environmentInfo(application, templates.environmentTemplate);
        // Both values are still the ones from the constructor's save("#00ff00", 0), so the later
        // edit did not reach this environment.
        assertEquals("#00ff00", environment.getString("color"));
        assertEquals(0, environment.getInt("cleanupDaysToKeep"));
    }

    @Test
    public void environmentTemplateConditionOfNoStatusesAcceptsAVersion() throws Exception {
        Templates templates = new Templates("#00ff00");
        // The body is one condition list that holds no statuses, and the server must accept it
        // with 204.
        assertEquals(204, Http.put("/rest/deploy/environmentTemplate/" + templates.environmentTemplateId
            + "/conditions", "[[]]").status);
        String environmentId = templates.environment(templates.application(null)).getString("id");
        String component = ComponentJobsTest.createComponent("gated-");
        ComponentJobsTest.createVersion(component, "1.0");

        JSONArray versions = Jobs.array(Http.get("/rest/deploy/environment/" + environmentId + "/versions/"
            + componentId(component)));
        // Passing the list as the message shows what came back if the count is not exactly one.
        assertEquals(versions.toString(), 1, versions.length());
        assertEquals("1.0", versions.getJSONObject(0).getString("name"));
    }

    private static String componentId(String name) throws Exception {
        // Unlike environmentInfo, this lookup does not check the HTTP status before parsing the
        // body.
        return new JSONObject(Http.get("/cli/component/info?component=" + name).body).getString("id");
    }

    private static JSONObject environmentInfo(String application, String environment) throws Exception {
        // environment is the environment's name, which for fixture environments is the environment
        // template's name.
        Http info = Http.get("/cli/environment/info?application=" + application + "&environment=" + environment);
        assertEquals(info.toString(), 200, info.status);
        return new JSONObject(info.body);
    }

    /** An application template with one environment template on a resource template. */
    private static class Templates {
        final String applicationTemplate = "app-template-" + System.nanoTime();
        final String environmentTemplate = "env-template-" + System.nanoTime();
        final String applicationTemplateId;
        final String resourceTemplateId;
        /**
         * The field is not final because save() reads it: it is still null during the
         * constructor's first save, and that call creates the template.
         */
        String environmentTemplateId;

        Templates(String color) throws Exception {
            Http app = Http.put("/rest/deploy/applicationTemplate", new JSONObject().put("name", applicationTemplate)
                .put("enforceCompleteSnapshots", false).toString());
            assertEquals(app.toString(), 200, app.status);
            applicationTemplateId = new JSONObject(app.body).getString("id");
            Http resource = Http.put("/cli/resourceTemplate/create", new JSONObject()
                .put("name", "res-template-" + System.nanoTime()).toString());
            assertEquals(resource.toString(), 200, resource.status);
            resourceTemplateId = new JSONObject(resource.body).getString("id");
            // The id of the newly created template is kept, so every later save() updates the same
            // template.
            environmentTemplateId = save(color, 0).getString("id");
        }

        /** Creates the environment template, or saves it again once it exists. */
        JSONObject save(String color, int cleanupDaysToKeep) throws Exception {
            JSONObject json = new JSONObject().put("name", environmentTemplate).put("color", color)
                .put("cleanupDaysToKeep", cleanupDaysToKeep).put("resourceTemplate", resourceTemplateId)
                .put("applicationTemplateId", applicationTemplateId);
            // existingId is what separates an update from a create, so it is sent only after the
            // first save has returned an id.
            if (environmentTemplateId != null) {
                json.put("existingId", environmentTemplateId);
            }
            Http saved = Http.put("/rest/deploy/environmentTemplate", json.toString());
            assertEquals(saved.toString(), 200, saved.status);
            JSONObject result = new JSONObject(saved.body);
            // Every save also checks that the server echoes back the color it was sent.
            assertEquals(color, result.getString("color"));
            return result;
        }

        /** An application from the application template, at that version (null: the latest). */
        String application(String templateVersion) throws Exception {
            String name = "app-" + System.nanoTime();
            JSONObject json = new JSONObject().put("name", name).put("templateName", applicationTemplate);
            if (templateVersion != null) {
                // The version goes into the JSON as a string, the form the fixed-version test
                // builds with String.valueOf.
                json.put("templateVersion", templateVersion);
            }
            Http created = Http.put("/cli/application/createApplicationFromTemplate", json.toString());
            assertEquals(created.toString(), 200, created.status);
            return name;
        }

        /** An environment from the environment template, named after it. */
        JSONObject environment(String application) throws Exception {
            // createEnvironmentFromTemplate takes the application's id, so the application is
            // looked up by name first.
            String applicationId = new JSONObject(Http.get("/cli/application/info?application=" + application).body)
                .getString("id");
            Http created = Http.put("/cli/environment/createEnvironmentFromTemplate", new JSONObject()
                .put("name", environmentTemplate).put("applicationId", applicationId)
                .put("templateName", environmentTemplate).toString());
            assertEquals(created.toString(), 200, created.status);
            return new JSONObject(created.body);
        }
    }

    @Test
    public void environmentTemplateSavedWithExemptProcessesButNoApplicationTemplateId() throws Exception {
        Templates templates = new Templates("#00ff00");
        // Unlike Templates.save, this body leaves out applicationTemplateId and cleanupDaysToKeep
        // and adds exemptProcesses, yet still updates the template through existingId.
        Http saved = Http.put("/rest/deploy/environmentTemplate", new JSONObject().put("name", templates.environmentTemplate)
            .put("color", "#123456").put("resourceTemplate", templates.resourceTemplateId)
            .put("existingId", templates.environmentTemplateId).put("exemptProcesses", "").toString());
        assertEquals(saved.toString(), 200, saved.status);
        assertEquals("#123456", new JSONObject(saved.body).getString("color"));
    }
}
