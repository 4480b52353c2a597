package com.torrotix.ds.web.cli.rest.security;

import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.rest.team.TeamParam;
import com.torrotix.security.rest.team.TeamResource;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Resources to get, edit, create and delete teams.
 */
@Path("/team")
@Summary("Resources for creating, editing, and deleting teams.")
public class TeamCLIResource {
    public final static JSONObject TEAM_JSON_TEMPLATE;
    public final static JSONObject TEAM_UPDATE_JSON_TEMPLATE; 
    
    static {
        try {
            TEAM_JSON_TEMPLATE = new JSONObject()
                    .put("name", "Team name");
            
            TEAM_UPDATE_JSON_TEMPLATE = new JSONObject()
            .put("name", "Team name");
        }
        catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Get a JSON Object with team and associated data.
     * @param teamParam The team.
     * @return A JSON Object with information about the team.
     * @throws Exception
     */
    @GET 
    @Path("/info")
    @Produces("application/json")
    @Summary("List information about a team")
    public JSONObject getTeam(@Required
        @Description("Name of the team")
        @QueryParam("team")
        TeamParam teamParam)
    throws Exception {
        SecuritySchemaHelper.getInstance()
            .assertAction("Manage Security");

        TeamSpace team = teamParam.getValue();
        return new TeamResource().toJSON(team, JSONOutputType.ALL);
    }

    /**
     * Get a JSON Array containing all teams and associated data.
     * @return A JSON Array containing all teams and associated data.
     * @throws Exception
     */
    @GET 
    @Path("/infoAll")
    @Produces("application/json")
    @Summary("List teams")
    @Description("This command lists all teams on the server, all users in each team, and all of the roles that each user has on each team.")
    public JSONArray getAllTeams(
            @Context HttpServletRequest request, 
            @Context UriInfo uriInfo)     
    throws Exception {
        SecuritySchemaHelper.getInstance()
            .assertAction("Manage Security");

        Response response = new TeamResource().getTeams(request, uriInfo);
        String jsonString = response.getEntity().toString();

        JSONArray teams = new JSONArray(jsonString);
        JSONArray listOfTeams = new JSONArray();
        
        for (int i = 0; i < teams.length(); i++) {
            JSONObject json = teams.getJSONObject(i);
            TeamParam param = new TeamParam(json.getString("id"));

            TeamSpace team = param.getValue();

            JSONObject teamJson = new TeamResource().toJSON(team, JSONOutputType.ALL);
            teamJson.put("applications", new TeamResource()
                .getTeamSpaceResourceMappingsForType(param, "Application"));
            
            teamJson.put("environments", new TeamResource()
                .getTeamSpaceResourceMappingsForType(param, "Environment"));
            
            teamJson.put("processes", new TeamResource()
                .getTeamSpaceResourceMappingsForType(param, "Process"));
            
            listOfTeams.put(teamJson);
        }

        return listOfTeams;
    }

    /**
     * Create a new team.
     * @param teamName The name of the team to create.
     * @param teamDescription An optional description of the team.
     * @return A JSON Object with information about the new team.
     * @throws Exception
     */
    @PUT
    @Path("/create")
    @Produces("application/json")
    @Summary("Create a team")
    public JSONObject createTeam(
        @Required
        @Description("Name of the team")
        @QueryParam("team")
        String teamName,
        @Description("Description of the team")
        @QueryParam("description")
        String teamDescription)
    throws Exception {
        TeamSpace team = SecurityConfiguration 
            .getTeamFactory()
            .createTeam(teamName);
        team.setDescription(teamDescription);

        return new TeamResource().toJSON(team);
    }

    /**
     * Update the properties of a team.
     * @param teamParam The existing team whose properties will be updated.
     * @param newName The new name of the team.
     * @param newDescription The new description of the team.
     * @throws Exception
     */
    @PUT
    @Path("/update")
    @Produces("application/json")
    @Summary("Update a team")
    @Description("Specify the team name in the 'team' parameter and use the 'name' and 'description' parameters to specify the desired changes.")
    public void updateTeam(
        @Required
        @Description("Name of the team to be changed")
        @QueryParam("team")
        TeamParam teamParam,
        @Description("New name of the team")
        @QueryParam("name")
        String newName,
        @Description("New description of the team")
        @QueryParam("description")
        String newDescription) 
    throws Exception { 
        SecuritySchemaHelper.getInstance()
            .assertAction("Manage Security");

        TeamSpace team = teamParam.getValue();

        if (newName != null) {
            team.setName(newName);
        }
        team.setDescription(newDescription);
    }

    /**
     * Delete the specified team.
     * @param teamParam The team to delete.
     * @throws Exception
     */
    @PUT
    @Path("/delete")
    @Produces("application/json")
    @Summary("Delete a team")
    public void deleteTeam(
        @Required
        @Description("Name of the team")
        @QueryParam("team")
        TeamParam teamParam)
    throws Exception {
        new TeamResource().deleteTeam(teamParam);
    }
}
