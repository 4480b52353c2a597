/*
 * Serves REST endpoints under /agent/installprops/ssh that list, fetch, create or update, and
 * delete SSH agent install property sets. Each handler gets the factory from FactoryLookup on
 * every call instead of holding a reference. Entities go out through the inherited toJSON, and
 * getBasicJSON supplies their fields. The save handler looks the submitted id up first, so one PUT
 * both creates and updates.
 */
package com.torrotix.ds.web.rest.agent.install;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.agent.install.AgentInstallProperties;
import com.torrotix.ds.subsys.deploy.agent.install.SshAgentInstallProperties;
import com.torrotix.ds.subsys.deploy.agent.install.SshAgentInstallPropertiesFactory;

import java.util.List;
import java.util.UUID;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/agent/installprops/ssh")
public class SshAgentInstallPropertiesResource extends AbstractResource<SshAgentInstallProperties>{

    /**
     * Each call builds a new resource. The class has no fields, so separate instances behave alike
     * and nothing is shared between them.
     */
    public static SshAgentInstallPropertiesResource getInstance() {
        return new SshAgentInstallPropertiesResource();
    }

    /**
     * @see AbstractResource#getBasicJSON(Object)
     */
    @Override
    protected JSONObject getBasicJSON(SshAgentInstallProperties target) throws Exception {
        // Nine keys are written, and only the id is turned into a string. getId must not return
        // null, or this throws before any JSON is built. The ports go in as whatever type their
        // getters return.
        return new JSONObject()
            .put("id", target.getId().toString())
            .put("name", target.getName())
            .put("description", target.getDescription())
            .put("agentDir", target.getAgentDir())
            .put("javaHomePath", target.getJavaHomePath())
            .put("tempDirPath", target.getTempDirPath())
            .put("serverHost", target.getServerHost())
            .put("serverPort", target.getServerPort())
            .put("proxyPort", target.getProxyPort())
            ;
    }

    /**
     * GET /agent/installprops/ssh
     *
     * @return JSONArray
     *
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAllSshAgentInstallProperties() throws Exception {
        // The factory's full list is serialized in one call with no filtering, so when no entries
        // exist the response is an empty JSON array.
        List<SshAgentInstallProperties> installProperties = getSshAgentInstallPropertiesFactory().getAllSshAgentInstallProperties();

        return toJSON(installProperties);
    }


    /**
     * GET /agent/installprops/ssh/{propsId}
     *
     * @return JSONObject The properties JSON, or null if not found
     *
     */
    @GET
    @Path("{propsId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getSshAgentInstallProperties(@PathParam("propsId") UUID id) throws Exception {
        JSONObject result = null;

        SshAgentInstallProperties props = getSshAgentInstallPropertiesFactory().getSshAgentInstallProperties(id);

        // When nothing matches the id, result stays null and the method returns null, which JAX-RS
        // sends as an empty 204 response rather than a 404.
        if (props != null) {
            result = toJSON(props);
        }

        return result;
    }

    /**
     * PUT /agent/installprops/ssh
     *
     * @param input The properties json
     *
     * @return The saved properties JSON
     *
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject saveAgentInstallProperties(String input) throws Exception {
        // The body must parse as a JSON object. Malformed input throws here, before any lookup, so
        // nothing is created or changed.
        JSONObject submittedJson = new JSONObject(input);

        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        String agentDir = JSONUtilities.getStringFromJsonObject(submittedJson, "agentDir");
        String javaHomePath = JSONUtilities.getStringFromJsonObject(submittedJson, "javaHomePath");
        String tempDirPath = JSONUtilities.getStringFromJsonObject(submittedJson, "tempDirPath");
        String serverHost = JSONUtilities.getStringFromJsonObject(submittedJson, "serverHost");
        Integer serverPort = JSONUtilities.getIntegerFromJsonObject(submittedJson, "serverPort");
        Integer proxyPort = JSONUtilities.getIntegerFromJsonObject(submittedJson, "proxyPort");
        // The id is optional, and leaving it out means create. A present id that matches nothing
        // also leads to creation, and that id is not passed to the factory.
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "id");

        SshAgentInstallProperties props = null;

        if (existingId != null) {
            props = getSshAgentInstallPropertiesFactory().getSshAgentInstallProperties(existingId);
        }

        if (props == null) {
            props = getSshAgentInstallPropertiesFactory()
                .createAgentInstallProperties(
                    name,
                    description,
                    agentDir,
                    javaHomePath,
                    tempDirPath,
                    serverHost,
                    serverPort,
                    proxyPort);
        }
        else {
            // On update every field is overwritten with the value read from the request, including
            // fields the client left out. No separate save call follows these setters in this
            // method.
            props.setName(name);
            props.setDescription(description);
            props.setAgentDir(agentDir);
            props.setJavaHomePath(javaHomePath);
            props.setTempDirPath(tempDirPath);
            props.setServerHost(serverHost);
            props.setServerPort(serverPort);
            props.setProxyPort(proxyPort);
        }

        return toJSON(props);
    }

    /**
     * DELETE /agent/installprops/ssh/{propsId}
     *
     * @param id The id of the props to delete
     */
    @DELETE
    @Path("{propsId}")
    public void deleteAgentInstallProperties(@PathParam("propsId")UUID id) throws Exception {

        AgentInstallProperties props =
            getSshAgentInstallPropertiesFactory().getSshAgentInstallProperties(id);

        // An unknown id is skipped without error, so deleting a missing entry, or deleting the
        // same one twice, completes quietly.
        if (props != null) {
            props.delete();
        }
    }

    /**
     * Look up the SshAgentInstallPropertiesFactory instance.
     *
     * @return The SshAgentInstallPropertiesFactory
     */
    private SshAgentInstallPropertiesFactory getSshAgentInstallPropertiesFactory() {
        return FactoryLookup.getSshAgentInstallPropertiesFactory();
    }
}
