/*
 * Serves the classpath resource ClientResource.xml as the XML body of GET /client, looked up
 * through the class loader so the name resolves from the classpath root.
 */
package com.torrotix.ds.web.rest.client;

import java.io.InputStream;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Path("/client")
public class ClientResource {
    static private final String CONFIG_RESOURCE_PATH =
           ClientResource.class.getSimpleName() + ".xml";

    @GET
    @Produces("application/xml")
    public Response getClientXml() {
        InputStream input =
                getClass().getClassLoader().getResourceAsStream(CONFIG_RESOURCE_PATH);

        return Response.ok(input).build();
    }
}
