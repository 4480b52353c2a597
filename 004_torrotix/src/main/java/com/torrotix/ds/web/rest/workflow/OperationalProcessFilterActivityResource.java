/*
 * Converts operational process filter activities, which hold at most one component, to and from
 * JSON. Traces are enriched with the resource they ran against, and the basic form exposes
 * nothing. The two readers differ only in how they resolve the component name and how they attach
 * children.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.workflow.activity.OperationalProcessFilterActivity;
import com.torrotix.ds.web.rest.resource.ResourceResource;

import java.util.UUID;

import org.codehaus.jettison.json.JSONObject;

public class OperationalProcessFilterActivityResource extends AbstractActivityResource<OperationalProcessFilterActivity> {
	public static OperationalProcessFilterActivityResource getInstance() {
		return new OperationalProcessFilterActivityResource();
	}

	/*************************************************************************************
	 * Instance data
	 ************************************************************************************/

	private final ComponentFactory componentFactory;

    /*************************************************************************************
     * Instance methods
     ************************************************************************************/
    
    /**
     * Constructor.
	 */
	public OperationalProcessFilterActivityResource() {
		// The factory is fetched once per instance; because getInstance creates a new instance on
		// each call, each call also fetches it.
		componentFactory = FactoryLookup.getComponentFactory();
	}

	/**
	 * Add extra properties to JSON
	 */
	@Override
	protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
		JSONObject result = super.traceToJSON(activityTrace);
		
        // Only traces that carry a resource id get the resource JSON and specialNameType
        // "resource"; UUID.fromString throws IllegalArgumentException if the stored value is not a
        // UUID.
        String resourceIdString = activityTrace.getPropertyValue("activity.resource.id");
        if (resourceIdString != null) {
            UUID resourceId = UUID.fromString(resourceIdString);
            JSONObject resourceJson = ResourceResource.getInstance().restoreToJSON(resourceId);
            result.put("resource", resourceJson);  

            result.put("specialNameType", "resource");
        }		

		return result;
	}
	
	@Override
	protected JSONObject getBasicJSON(OperationalProcessFilterActivity activity) throws Exception {
		// No basic properties are exposed; return an empty json object
		return new JSONObject();
	}

	@Override
	protected String getSimpleType() {
		return "operationalProcessFilter";
	}
	
	@Override
	protected OperationalProcessFilterActivity fromJSON(JSONObject activityJsonObject,
			ActivityGraph existingActivityGraph) throws Exception {
		String componentName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "componentName");
		Component component = null;
		// A missing name leaves the activity without a component; an empty string is still passed
		// to getComponentForName here, unlike in the import path.
		if (componentName != null) {
			component = componentFactory.getComponentForName(componentName);
		}
		
		// The component is fixed at construction, and children are attached afterwards from the
		// existing graph.
		OperationalProcessFilterActivity result = new OperationalProcessFilterActivity(component);
		setChildrenFromJSON(result, activityJsonObject, existingActivityGraph);

		return result;
	}

	@Override
	protected OperationalProcessFilterActivity fromJSON(
			JSONObject activityJsonObject) throws Exception {
		String componentName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "componentName");
		Component component = null;
		// Null and empty names both skip the lookup; otherwise getOrCreateGhostedComponent is used
		// instead of getComponentForName, and children come from importChildrenFromJSON.
		if (componentName != null && componentName.length() > 0) {
			component = componentFactory.getOrCreateGhostedComponent(componentName);
		}
		
		OperationalProcessFilterActivity result = new OperationalProcessFilterActivity(component);
		importChildrenFromJSON(result, activityJsonObject);

		return result;
	}
}
