/*
 * Builds a JSON tree of all active applications for the configuration view: each application lists
 * its readable components, and each component lists the application's readable active
 * environments. getConfigurationTree checks the "Configuration Tab" action and sets the Hibernate
 * flush mode, then walks down through serializeApplication, serializeComponent and
 * serializeEnvironment. Application and environment nodes also carry a prop sheet summary and a
 * map of permission results. Those results come from serializeSecurity, which asks userHasAction
 * about each named action.
 */
package com.torrotix.ds.web.rest.config;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.vc.PersistenceData;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.security.Action;
import com.torrotix.security.SecurityResourceType;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.FlushMode;

// -- deploy.config REST APIs --
@Path("/deploy/configuration")
public class ConfigurationResource {

    @GET
    @Path("/configurationTree")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getConfigurationTree()
    throws Exception {
        // The action check runs first, before any session or factory access.
        SecuritySchemaHelper.getInstance().assertAction("Configuration Tab");
        // With COMMIT, Hibernate flushes the session only at commit, so the many reads below do
        // not trigger automatic flushes before each query.
        UDTxManagerLookup.get().getSession().setFlushMode(FlushMode.COMMIT);
        List<Application> applications =
            getApplicationFactory().getAllActiveApplications();
        JSONArray json = new JSONArray();
        for (Application a : applications) {
            json.put(serializeApplication(a));
        }
        return json;
    }

    private JSONObject serializeApplication(Application application) throws Exception {
        List<Component> components = application.getComponentList();
        // The environment list is fetched once per application and handed to every component, so
        // each component node gets the same environment children, filtered only by read access.
        List<Environment> environments = application.getActiveEnvironmentList();

        JSONArray children = new JSONArray();
        for (Component c : components) {
            // A component without read access is dropped with its whole environment subtree.
            if (c.hasRead()) {
                children.put(serializeComponent(c, environments));
            }
        }

        JSONObject json = new JSONObject();
        json.put("objectType", "Application");
        json.put("id", application.getId());
        json.put("name", application.getName());
        json.put("propSheet", serializePropSheet(application.getPropSheet()));
        // Applications report only "Manage Properties", while environments also report "Manage
        // Base Resources".
        json.put("security", serializeSecurity(application, "Manage Properties"));
        json.put("children", children);
        return json;
    }

    private JSONObject serializeComponent(Component component, List<Environment> environments) throws Exception {
        JSONArray children = new JSONArray();
        for (Environment e : environments) {
            if (e.hasRead()) {
                children.put(serializeEnvironment(e, component));
            }
        }

        JSONObject json = new JSONObject();
        json.put("objectType", "Component");
        json.put("id", component.getId());
        json.put("name", component.getName());
        json.put("children", children);
        return json;
    }

    /**
     * The environment node carries its component's name and id and its application's id, so it
     * identifies the pair without reference to its parent nodes.
     */
    private JSONObject serializeEnvironment(Environment environment, Component component)
    throws Exception {
        JSONObject componentJson =  new JSONObject();
        componentJson.put("name", component.getName());
        componentJson.put("id", component.getId());

        JSONObject applicationJson =  new JSONObject();
        applicationJson.put("id", environment.getApplication().getId());

        JSONObject json = new JSONObject();
        json.put("objectType", "Environment");
        json.put("id", environment.getId());
        json.put("name", environment.getName());
        json.put("component", componentJson);
        json.put("application", applicationJson);
        json.put("propSheet", serializePropSheet(environment.getPropSheet()));
        json.put("security", serializeSecurity(environment, "Manage Properties", "Manage Base Resources"));
        return json;
    }

    private JSONObject serializePropSheet(PropSheet propSheet) throws Exception {
        JSONObject json = new JSONObject();
        PersistenceData data = propSheet.getPersistenceData();
        // "versioned" is a fixed true, and "version" is the relative version from the persistence
        // data.
        json.put("versioned", true);
        json.put("path", data.getPath());
        json.put("versionCount", data.getVersionCount());
        json.put("version", data.getRelativeVersion());
        return json;
    }

    /**
     * Names the resource type does not define are skipped, so the result may hold fewer keys than
     * names passed, or none. Example: if an environment type defines "Manage Properties" but not
     * "Manage Base Resources", the result has one key whose value comes from userHasAction. Keys
     * are taken from the Action, not from the string passed in.
     */
    private JSONObject serializeSecurity(UDSecured target, String... permissions)
    throws Exception {
        JSONObject json = new JSONObject();
        SecurityResourceType type = target.getResourceType();
        for (String p : permissions) {
            Action action = type.getActionByName(p);
            if (action != null) {
                json.put(action.getName(), userHasAction(target, action));
            }
        }
        return json;
    }

    /**
     * Admins get true and "nobody" users get false without consulting the target; everyone else
     * gets the target's own answer for that action.
     */
    private boolean userHasAction(UDSecured secured, Action action) {
        if (UserLookup.isAdmin(UserLookup.getUser())) {
            return true;
        }
        else if (UserLookup.isNobody(UserLookup.getUser())) {
            return false;
        }

        return secured.hasAction(action);
    }

    private ApplicationFactory getApplicationFactory() {
        return FactoryLookup.getApplicationFactory();
    }
}
