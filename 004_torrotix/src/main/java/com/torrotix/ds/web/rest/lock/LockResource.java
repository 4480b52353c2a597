/*
 * Exposes held locks as JSON and lets a permitted user force their release. Each LockRequest
 * becomes a basic object holding its id and lock name, plus a linked object naming the process
 * request that acquired it and the locked resource. The linked object is rendered through the
 * shared LockableResource and the process request resources' singletons. Listing needs the View
 * Locks action and releasing needs Release Locks.
 */
package com.torrotix.ds.web.rest.lock;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.locking.LockManager;
import com.torrotix.ds.subsys.locking.LockRequest;
import com.torrotix.ds.subsys.locking.LockRequestFactory;
import com.torrotix.ds.subsys.locking.Lockable;
import com.torrotix.ds.web.param.lock.LockRequestParam;
import com.torrotix.ds.web.rest.runtime.ApplicationProcessRequestResource;
import com.torrotix.ds.web.rest.runtime.ComponentProcessRequestResource;

import java.util.List;
import java.util.UUID;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/lock/lock")
public class LockResource extends AbstractResource<LockRequest> {

    /**
     * Shared instance so other resources can reuse this converter without building their own.
     */
    private static LockResource instance = new LockResource();

    public static LockResource getInstance() {
        return instance;
    }

    @Override
    protected JSONObject getBasicJSON(LockRequest target) throws Exception {
        JSONObject result = new JSONObject();

        // Basic view is the request id and the name of the lock it targets.
        result.put("id", target.getId());

        Lockable lockable = target.getLockable();
        result.put("lockName", lockable.getLockName());

        return result;
    }

    @Override
    protected JSONObject getLinkedJSON(LockRequest target) throws Exception {
        JSONObject result = new JSONObject();

        // The acquirer UUID is looked up both as a component and as an application process
        // request; when both exist the component one is used, and when neither does only the
        // lockable is linked.
        UUID acquirer = target.getAcquirer();
        ComponentProcessRequest componentProcessRequest =
                getDeployRuntimeFactory().getComponentProcessRequest(acquirer);

        ApplicationProcessRequest applicationProcessRequest =
                getDeployRuntimeFactory().getApplicationProcessRequest(acquirer);

        if (componentProcessRequest != null) {
            result.put("componentProcessRequest",
                ComponentProcessRequestResource.getInstance().toJSON(
                    componentProcessRequest, JSONOutputType.BASIC, JSONOutputType.LINKED));
        }
        else if (applicationProcessRequest != null) {
            result.put("applicationProcessRequest",
                ApplicationProcessRequestResource.getInstance().toJSON(
                    applicationProcessRequest, JSONOutputType.BASIC, JSONOutputType.LINKED));
        }

        result.put("lockable", LockableResource.getInstance().toJSON(target.getLockable()));

        return result;
    }

    @GET
    @Produces("application/json")
    public JSONArray getLocks() throws Exception {
        SecuritySchemaHelper.getInstance().assertAction("View Locks");
        // Each returned request is rendered with both its basic and its linked fields.
        List<LockRequest> locks = getLockRequestFactory().getLockRequestsWithLocks();
        return toJSON(locks, JSONOutputType.BASIC, JSONOutputType.LINKED);
    }

    @DELETE
    @Path("{lockId}")
    @Produces("application/json")
    public JSONObject deleteLock(@PathParam("lockId") LockRequestParam lockParam) throws Exception {
        // The parameter object supplies the LockRequest for the path id; its lock name and
        // acquirer are what LockManager needs to release it.
        LockRequest lock = lockParam.getValue();

        Lockable lockable = lock.getLockable();
        String lockName = lockable.getLockName();
        UUID acquirer = lock.getAcquirer();

        SecuritySchemaHelper.getInstance().assertAction("Release Locks");
        LockManager.getInstance().releaseLock(lockName, acquirer);

        // An empty JSON object is the success body.
        return new JSONObject();
    }

    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }

    private LockRequestFactory getLockRequestFactory() {
        return FactoryLookup.getLockRequestFactory();
    }
}
