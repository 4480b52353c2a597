/*
 * Serves one GET endpoint that turns a blueprint into a JSON template of the properties needed to
 * provision it. The blueprint is resolved from its query parameter, optionally scoped by an
 * application, and its logical nodes are found through CloudEnvironmentHelper. Each node's
 * property definitions are filtered against the special suffix and name lists shared with
 * EnvironmentResource. The defaults of the properties that remain are written into an object keyed
 * by the node's path.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.ds.web.param.deploy.ApplicationParam;
import com.torrotix.ds.web.param.resource.ResourceTemplateParam;
import com.torrotix.ds.web.rest.config.CloudEnvironmentHelper;
import com.torrotix.ds.web.rest.config.EnvironmentResource;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/blueprint")
@Summary("Resources for working with application blueprints, which map "
      + "application components to resource templates.")
public class BlueprintCLIResource {
    
    @Context
    UriInfo uriInfo;

    @GET
    @Path("/getBlueprintNodePropertiesTemplate")
    @Produces("application/json")
    @Summary("Get blueprint properties")
    @Description("This command returns a JSON template of the properties that "
          + "are required to provision a blueprint.")
    public JSONObject getBlueprintNodePropertiesTemplate(
            @Required @Description("Name or ID of the blueprint") 
            @QueryParam("blueprint") ResourceTemplateParam resourceTemplateParam,
            
            @Description("Name of the application; this parameter is required "
                  + "if you specify the blueprint name instead of ID")
            @QueryParam("application") ApplicationParam applicationParam)
            
            throws JSONException {
        
        // The application has to be set on the parameter before getValue resolves it, so a lookup
        // by blueprint name can use it.
        if (applicationParam != null) {
            resourceTemplateParam.setApplication(applicationParam.getValue());
        }
        
        ResourceTemplate resourceTemplate = resourceTemplateParam.getValue();
        List<Resource> logicalNodes= new CloudEnvironmentHelper().findLogicalNodes(resourceTemplate);
        
        JSONObject result = new JSONObject();
        // Nodes without a property sheet definition are skipped and do not appear in the result at
        // all.
        for (Resource node : logicalNodes) {
            PropSheetDef propSheetDef = node.getPropSheetDef();
            if (propSheetDef != null) {
                JSONObject nodeProperties = new JSONObject();
                for(PropDef propDef : propSheetDef.getPropDefList()) {
                    boolean isSpecial = false;
                    String propName = propDef.getName();
                    // Suffix matching is case-sensitive, while the name match below ignores case,
                    // and either match marks the property as special.
                    for (String propSuffix : EnvironmentResource.SPECIAL_LOGICAL_NODE_PROP_SUFFIXES) {
                        if (propName.endsWith(propSuffix)) {
                            isSpecial = true;
                        }
                    }
                    
                    for (String specialPropName : EnvironmentResource.SPECIAL_LOGICAL_NODE_PROP_NAMES) {
                        if (propName.equalsIgnoreCase(specialPropName)) {
                            isSpecial = true;
                        }
                    }

                    // Only properties that are not special are reported, each with its default
                    // value.
                    if (!isSpecial) {
                        nodeProperties.put(propName, propDef.getDefaultValue());
                    }
                }
                // Results are keyed by node path, so a later node with the same path replaces the
                // earlier entry in the object.
                result.put(node.getPath(), nodeProperties);
            }
        }
        
        return result;
    }
}
