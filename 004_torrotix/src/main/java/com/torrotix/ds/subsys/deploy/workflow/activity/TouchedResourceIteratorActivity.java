package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Specialized iterator activity to iterate over a set of resources
 * touched by an Application Process Request.
 */
public class TouchedResourceIteratorActivity
        extends AbstractResourceIteratorActivity {
    private static final Logger log =
            Logger.getLogger(TouchedResourceIteratorActivity.class);

    private static final long serialVersionUID = 1L;

    public TouchedResourceIteratorActivity(String name, String preconditionScript) {
        super(name, preconditionScript);
    }

    public TouchedResourceIteratorActivity(UUID id) {
        super(id);
    }
    /**
     * Walks the whole trace tree of the request depth-first and collects each touched resource at
     * most once, in order of first touch.
     */
    @Override
    public List<Resource> getResourceList(ApplicationProcessRequest request) {
        List<Resource> baseResources = request.getEnvironment().getBaseResources();

        List<Resource> resourceList = new ArrayList<Resource>();
        ActivityTrace rootTrace = request.getTrace().getRoot();
        addResourcesToListForActivityTraceTree(rootTrace, resourceList, baseResources);
        if (log.isTraceEnabled()) {
            log.trace("Final resource list!");
            for (Resource res : resourceList) {
                log.trace(res.getPath());
            }
        }
        return resourceList;
    }

    /**
     * Adds resources to Resource List for the ActivityTrace Tree.
     * @param trace the ActivityTrace to traverse
     * @param resList the ResourceList to add the resources to
     */
    private void addResourcesToListForActivityTraceTree(ActivityTrace trace,
            List<Resource> resList, List<Resource> baseResources) {
        /*
         * This adds the resource, and any parent resources to the list
         * This allows us to execute activities on any resource touched by the app
         */
        String resId = trace.getPropertyValue("resource.id");
        // "resource.id" takes precedence, and "activity.resource.id" is only a fallback.
        if (resId == null) {
            // If the above property isn't set, get the activity's resource id.
            resId = trace.getPropertyValue("activity.resource.id");
        }
        if (resId != null) {
            // Any failure for this entry, such as a malformed UUID or a failed lookup, is logged
            // and skipped. The child traces below are still visited.
            try {
                Resource resource = getResourceFactory()
                            .getResourceForId(UUID.fromString(resId));
                if (!resList.contains(resource)) {
                    log.trace("Found resource directly touched by process request: "
                            + resource.getPath());
                    addResourceAndAncestorsToList(resource, resList, baseResources);
                }
            }
            catch (Exception e) {
                log.error("error adding resource to resource list", e);
            }
        }
        // Recursion depth equals the depth of the trace tree.
        for (ActivityTrace child : trace.getChildren()) {
            addResourcesToListForActivityTraceTree(child, resList, baseResources);
        }
    }

    /**
     * Add the specified resource and ancestors to the list.
     * @param resource the Resource
     * @param resources the list of Resource to populate
     */
    private void addResourceAndAncestorsToList(Resource resource,
            List<Resource> resources, List<Resource> baseResources) {
        // A resource without an agent is skipped, and so is everything above it. Its ancestors are
        // added only if another touched resource reaches them.
        if (!resources.contains(resource) && resource.hasAgent()) {
            log.trace("Found resource touched by process request : "
                    + resource.getPath());
            resources.add(resource);
            // Climbing stops at a base resource of the environment, or at a resource bound
            // directly to an agent or agent pool. Only otherwise is the parent tried, and it must
            // pass the same checks.
            if (!baseResources.contains(resource) &&
                (resource.getAgent() == null && resource.getAgentPool() == null)) {
                Resource parentResource = resource.getParent();
                if (parentResource != null) {
                    log.trace("Found resource parent of a resource touched by an request: "
                            + parentResource.getPath());
                    addResourceAndAncestorsToList(parentResource, resources, baseResources);
                }
                else {
                    log.trace("Found a resource without a parent???"
                            + resource.getPath());
                }
            }
            else {
                log.trace("Found a base resource of the environment: " + resource.getPath());
            }
        }
        else {
            log.trace("Found a resource that has already "
                    + "been added, or doesn't have an agent to run steps on: "
                    + resource.getPath());
        }
    }

    /**
     * Copies this activity's raw properties onto the child's activity, overwriting same-named
     * keys, and then sets "resourcePath".
     */
    @Override
    public void setChildContextRuntimeProperties(ExecutionContext childContext, Resource resource) {
        // Set all the properties on the activity.
        for (Map.Entry<String, String> property : getRawProperties().entrySet()) {
            childContext.getActivity().setProperty(property.getKey(), property.getValue());
        }
        // Set the resource path on the child context.
        childContext.setRuntimeProperty("resourcePath", resource.getPath());
    }

    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }
}
