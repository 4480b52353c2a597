/*
 * JSON rendering for an application process inventory change, published under
 * /deploy/applicationProcessInventoryChange. The basic view copies the component id, status name,
 * change selection and change type. The linked view looks up the component by id and the inventory
 * status by name through FactoryLookup, then embeds their JSON from ComponentResource and
 * StatusResource.
 */
package com.torrotix.ds.web.rest.config;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessInventoryChange;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.web.rest.status.StatusResource;

import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONObject;

@Path("/deploy/applicationProcessInventoryChange")
public class ApplicationProcessInventoryChangeResource extends AbstractResource<ApplicationProcessInventoryChange> {
    @Context
    UriInfo uriInfo;

    /**
     * Returns a new instance built directly rather than by the JAX-RS runtime, so uriInfo is not
     * injected on it.
     */
    public static ApplicationProcessInventoryChangeResource getInstance() {
        return new ApplicationProcessInventoryChangeResource();
    }

    @Override
    protected JSONObject getBasicJSON(ApplicationProcessInventoryChange change)
            throws Exception {
        JSONObject result = new JSONObject();
        result.put("componentId", change.getComponentId());
        result.put("statusName", change.getStatusName());
        result.put("changeSelection", change.getChangeSelection());
        result.put("changeType", change.getChangeType());

        return result;
    }

    @Override
    protected JSONObject getLinkedJSON(ApplicationProcessInventoryChange change)
            throws Exception {
        JSONObject result = new JSONObject();

        // The component's JSON uses ComponentResource's default output types.
        Component component = getComponentFactory().getComponentForId(change.getComponentId());
        result.put("component", ComponentResource.getInstance().toJSON(component));

        // The change stores only the status name, so the status is looked up by name among
        // inventory statuses.
        Status inventoryStatus = getStatusFactory().getInventoryStatus(change.getStatusName());
        result.put("status", StatusResource.getInstance().toJSON(inventoryStatus));

        return result;
    }

    private StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }

    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }
}
