/*
 * Serves REST endpoints under /agent/installprops/winrs that list, fetch, create or update, and
 * delete WinRS agent install property sets. These sets add Windows service settings to the common
 * agent fields. Each handler first asserts the "Install Remote Agents" action through
 * SecuritySchemaHelper, before it reads the body or touches the factory, so a refused caller
 * changes nothing. The factory comes from FactoryLookup on each call, and entities go out through
 * the inherited toJSON built on getBasicJSON. PUT creates or updates depending on whether the
 * submitted id resolves.
 */
package com.torrotix.ds.web.rest.agent.install;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.agent.install.AgentInstallProperties;
import com.torrotix.ds.subsys.deploy.agent.install.WinRSAgentInstallProperties;
import com.torrotix.ds.subsys.deploy.agent.install.WinRSAgentInstallPropertiesFactory;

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

@Path("/agent/installprops/winrs")
public class WinRSAgentInstallPropertiesResource extends AbstractResource<WinRSAgentInstallProperties>{

    /**
     * Each call builds a new instance. The class has no fields to share.
     */
    public static WinRSAgentInstallPropertiesResource getInstance() {
        return new WinRSAgentInstallPropertiesResource();
    }

    /**
     * @see AbstractResource#getBasicJSON(Object)
     */
    @Override
    protected JSONObject getBasicJSON(WinRSAgentInstallProperties target) throws Exception {
        // autoStart is written as the string "true" or "false", not as a JSON boolean. The service
        // password is never read from the entity here: the literal "****" is always sent, so the
        // stored value does not appear in any response.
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
            .put("autoStart", String.valueOf(target.isAutoStart()))
            .put("serviceName", target.getServiceName())
            .put("serviceUser", target.getServiceUser())
            .put("servicePassword", "****")
            ;
    }

    /**
     * GET /agent/installprops/winrs
     *
     * @return JSONArray
     *
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAllWinRSAgentInstallProperties() throws Exception {
        // The permission check runs before the list is loaded, so a refused call reads nothing.
        SecuritySchemaHelper.getInstance().assertAction("Install Remote Agents");

        List<WinRSAgentInstallProperties> installProperties = getWinRSAgentInstallPropertiesFactory().getAllWinRSAgentInstallProperties();

        return toJSON(installProperties);
    }


    /**
     * GET /agent/installprops/winrs/{propsId}
     *
     * @return JSONObject The properties JSON, or null if not found
     *
     */
    @GET
    @Path("{propsId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getWinRSAgentInstallProperties(@PathParam("propsId") UUID id) throws Exception {
        SecuritySchemaHelper.getInstance().assertAction("Install Remote Agents");

        JSONObject result = null;

        WinRSAgentInstallProperties props = getWinRSAgentInstallPropertiesFactory().getWinRSAgentInstallProperties(id);

        // When nothing matches, result stays null, and the null return reaches the client as an
        // empty 204 response.
        if (props != null) {
            result = toJSON(props);
        }

        return result;
    }

    /**
     * PUT /agent/installprops/winrs
     *
     * @param input The properties json
     *
     * @return The saved properties JSON
     *
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject saveAgentInstallProperties(String input) throws Exception {
        SecuritySchemaHelper.getInstance().assertAction("Install Remote Agents");

        JSONObject submittedJson = new JSONObject(input);

        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        String agentDir = JSONUtilities.getStringFromJsonObject(submittedJson, "agentDir");
        String javaHomePath = JSONUtilities.getStringFromJsonObject(submittedJson, "javaHomePath");
        String tempDirPath = JSONUtilities.getStringFromJsonObject(submittedJson, "tempDirPath");
        String serverHost = JSONUtilities.getStringFromJsonObject(submittedJson, "serverHost");
        Integer serverPort = JSONUtilities.getIntegerFromJsonObject(submittedJson, "serverPort");
        Integer proxyPort = JSONUtilities.getIntegerFromJsonObject(submittedJson, "proxyPort");
        String serviceName = JSONUtilities.getStringFromJsonObject(submittedJson, "serviceName");
        String serviceUser = JSONUtilities.getStringFromJsonObject(submittedJson, "serviceUser");
        // The password is read from the key "servicePass", not from the "servicePassword" key that
        // getBasicJSON writes. So a fetched object sent back unchanged carries the masked "****"
        // under a key this line does not read.
        String servicePassword = JSONUtilities.getStringFromJsonObject(submittedJson, "servicePass");
        Boolean autoStart = JSONUtilities.getBooleanFromJsonObject(submittedJson, "autoStart");
        // autoStart is the only field given a default. When the helper yields null for it, the
        // flag becomes true, for new entries and updated ones alike.
        if (autoStart == null)
        	autoStart = true;
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "id");

        WinRSAgentInstallProperties props = null;

        if (existingId != null) {
            props = getWinRSAgentInstallPropertiesFactory().getWinRSAgentInstallProperties(existingId);
        }

        // An entry is created when no id was sent or when the id matched nothing. The submitted id
        // is not handed to the factory.
        if (props == null) {
            props = getWinRSAgentInstallPropertiesFactory()
                .createAgentInstallProperties(
                    name,
                    description,
                    agentDir,
                    javaHomePath,
                    tempDirPath,
                    serverHost,
                    serverPort,
                    proxyPort,
                    autoStart,
                    serviceName,
                    serviceUser,
                    servicePassword);
        }
        else {
            // On update every field, the service password included, is overwritten from the
            // request values. isAutoStart, called with an argument, is what sets the flag.
            props.setName(name);
            props.setDescription(description);
            props.setAgentDir(agentDir);
            props.setJavaHomePath(javaHomePath);
            props.setTempDirPath(tempDirPath);
            props.setServerHost(serverHost);
            props.setServerPort(serverPort);
            props.setProxyPort(proxyPort);
            props.isAutoStart(autoStart);
            props.setServiceName(serviceName);
            props.setServiceUser(serviceUser);
            props.setServicePassword(servicePassword);
        }

        return toJSON(props);
    }

    /**
     * DELETE /agent/installprops/winrs/{propsId}
     *
     * @param id The id of the props to delete
     */
    @DELETE
    @Path("{propsId}")
    public void deleteAgentInstallProperties(@PathParam("propsId")UUID id) throws Exception {

        SecuritySchemaHelper.getInstance().assertAction("Install Remote Agents");

        AgentInstallProperties props =
            getWinRSAgentInstallPropertiesFactory().getWinRSAgentInstallProperties(id);

        // A missing entry is skipped without error, so repeated deletes of the same id complete
        // quietly.
        if (props != null) {
            props.delete();
        }
    }

    /**
     * Look up the WinRSAgentInstallPropertiesFactory instance.
     *
     * @return The WinRSAgentInstallPropertiesFactory
     */
    private WinRSAgentInstallPropertiesFactory getWinRSAgentInstallPropertiesFactory() {
        return FactoryLookup.getWinRSAgentInstallPropertiesFactory();
    }
}
