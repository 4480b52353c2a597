/*
 * Converts a Lockable into a small JSON object holding its id and lock name; a single shared
 * instance is used, for example by LockResource when it links a lock request to the resource it
 * locks.
 */
package com.torrotix.ds.web.rest.lock;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.ds.subsys.locking.Lockable;

import javax.ws.rs.Path;

import org.codehaus.jettison.json.JSONObject;

@Path("/lock/lockable")
public class LockableResource extends AbstractResource<Lockable> {

    private static LockableResource instance = new LockableResource();

    public static LockableResource getInstance() {
        return instance;
    }

    @Override
    protected JSONObject getBasicJSON(Lockable target) throws Exception {
        JSONObject result = new JSONObject();

        result.put("id", target.getId());
        result.put("name", target.getLockName());

        return result;
    }
}
