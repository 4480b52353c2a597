/*
 * Returns a single JSON object of documentation and help link URLs, read from the DocLinks
 * singleton. getBasicJSON maps each DocLinks getter to a fixed key, and the GET endpoint applies
 * it to the shared instance.
 */
package com.torrotix.ds.web.rest.config;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.ds.subsys.deploy.config.DocLinks;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

@Path("/deploy/docLinks")
public class DocLinksResource extends AbstractResource<DocLinks> {
    private final static Logger log = Logger.getLogger(DocLinksResource.class);

    @Override
    protected JSONObject getBasicJSON(DocLinks docLinks) throws Exception {
        JSONObject result = new JSONObject();

        // Key names are shorter than the getters: for example, getGettingStartedTutorialUrl
        // becomes "tutorialUrl". Clients read these keys, so renaming one changes the response
        // format.
        result.put("tutorialUrl", docLinks.getGettingStartedTutorialUrl());
        result.put("questionUrl", docLinks.getGettingStartedQuestionUrl());
        result.put("videoUrl", docLinks.getGettingStartedVideoUrl());
        result.put("documentationUrl", docLinks.getGettingStartedDocumentationUrl());

        result.put("howToRunAgentUrl", docLinks.getHowToRunAgentUrl());
        result.put("propertiesOverviewUrl", docLinks.getPropertiesOverviewUrl());
        result.put("howToDesignWorkflowUrl", docLinks.getHowToDesignWorkflowUrl());
        result.put("howToSetupRolesAndPermissionsUrl", docLinks.getHowToSetupRolesAndPermissionsUrl());
        result.put("howToSetupTeamSecurityUrl", docLinks.getHowToSetupTeamSecurityUrl());
        result.put("jenkinsIntegrationUrl", docLinks.getJenkinsIntegrationUrl());

        result.put("knowledgeCenterUrl", docLinks.getKnowledgeCenterUrl());
        result.put("developerWorksUrl", docLinks.getDeveloperWorksUrl());

        return result;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getDocLinks() throws Exception {
        // getBasicJSON is called directly, so the response holds only the fields built above.
        return getBasicJSON(DocLinks.getInstance());
    }
}
