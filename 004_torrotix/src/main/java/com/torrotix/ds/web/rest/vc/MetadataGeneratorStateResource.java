/*
 * Reports the state of every record metadata generator in the version-control repository as JSON,
 * for callers allowed the Manage Diagnostics action. The GET handler reads all generator states
 * through a RecordMetadataService built on the current session's repository. It passes that list
 * to toJSON, which calls getBasicJSON for each entry. That method opens the session again to look
 * up the matching live generator in the repository configuration.
 */
package com.torrotix.ds.web.rest.vc;

import com.torrotix.air.vc.Repository;
import com.torrotix.air.vc.Session;
import com.torrotix.air.vc.VCConfiguration;
import com.torrotix.air.vc.metadata.RecordMetadataGenerator;
import com.torrotix.air.vc.metadata.RecordMetadataGeneratorState;
import com.torrotix.air.vc.metadata.RecordMetadataService;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.security.SecuritySchemaHelper;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONObject;

@Path("/vc/metadataGeneratorState")
public class MetadataGeneratorStateResource extends AbstractResource<RecordMetadataGeneratorState> {

    @Context
    UriInfo uriInfo;

    public MetadataGeneratorStateResource() {
    }

    @Override
    protected JSONObject getBasicJSON(RecordMetadataGeneratorState target) throws Exception {
        JSONObject result = new JSONObject();

        // The session is fetched again here because getBasicJSON receives only the state object,
        // not the repository the handler used.
        Session session = VCUtil.getInstance()
            .getSession();

       Repository repository = session.getRepository();

       VCConfiguration configuration = repository.getConfiguration();
       result.put("generatorClassName", target.getMetadataGeneratorName());
       result.put("generatorVersion", target.getMetadataGeneratorVersion());
       result.put("newestScannedCommit", target.getNewestScannedCommit());
       result.put("scanEndCommit", target.getScanEndCommit());

       // A stored state may have no matching generator in the current configuration. In that case
       // displayName is left out, while the stored name, version and scan commits are still
       // reported.
       RecordMetadataGenerator generator = configuration.getMetadataGeneratorForState(target);
       if (generator != null) {
           result.put("displayName", generator.getGeneratorDisplayName());
       }


        return result;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllRecordMetadataGeneratorState() throws Exception {
        Response.ResponseBuilder response = Response.ok();

        // The permission check runs before the session or repository is touched, so a denied
        // caller causes no metadata reads.
        SecuritySchemaHelper.getInstance().assertAction("Manage Diagnostics");

        Session session = VCUtil.getInstance()
            .getSession();

        Repository repository = session.getRepository();
        RecordMetadataService metadataService = new RecordMetadataService(repository);


        List<RecordMetadataGeneratorState> allGeneratorState = metadataService.getAllMetadataGeneratorState();
        // The whole list is converted entry by entry through this resource's toJSON, passing no
        // explicit output types.
        response.entity(toJSON(allGeneratorState, new JSONOutputType[0]));
        return response.build();
    }


}
