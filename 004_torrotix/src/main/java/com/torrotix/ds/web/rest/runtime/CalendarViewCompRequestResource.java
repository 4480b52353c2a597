/*
 * Serializes a CalendarViewCompRequest, a calendar entry paired with a component process request,
 * into a basic and a linked JSON section. The basic section matches the application variant but
 * adds parentRequestId to the nested request and tags it compRequest. The linked section nests
 * application, environment, component, component process, resource and, when present, version
 * objects. getInstance returns a new object on each call.
 */
package com.torrotix.ds.web.rest.runtime;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.ds.subsys.deploy.runtime.CalendarViewCompRequest;

import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONObject;

@Path("/deploy/flatComponentProcessRequest")
public class CalendarViewCompRequestResource extends AbstractResource<CalendarViewCompRequest> {

	/**
	 * Filled in only when the JAX-RS runtime creates the object, not for objects returned by
	 * getInstance.
	 */
	@Context
	UriInfo uriInfo;
	
	public static CalendarViewCompRequestResource getInstance() {
		return new CalendarViewCompRequestResource();
	}
	
	@Override
	public JSONObject getBasicJSON(CalendarViewCompRequest request) throws Exception {
		
		JSONObject result = new JSONObject();
		result.put("id", request.getEntryId());
		result.put("eventType", "entry");
		result.put("name", request.getEntryName());
		result.put("scheduledDate", request.getScheduledDate());
		result.put("fired", request.getFired());
		JSONObject requestJson = new JSONObject();
		requestJson.put("id", request.getRequestId());
		requestJson.put("submittedTime", request.getSubmittedTime());
		requestJson.put("traceId", request.getTraceId());
		requestJson.put("userName", request.getUserName());
		// parentRequestId links this component request to the request that spawned it. The
		// application variant has no such field.
		requestJson.put("parentRequestId", request.getParentRequestId());
		requestJson.put("type", "compRequest");
		result.put("request", requestJson);
		
		return result;
	}
	
	@Override
	public JSONObject getLinkedJSON(CalendarViewCompRequest request) throws Exception {
		
		JSONObject result = new JSONObject();

		JSONObject applicationJson = new JSONObject();
		applicationJson.put("id", request.getApplicationId());
		applicationJson.put("name", request.getApplicationName());
		result.put("application", applicationJson);
		
		JSONObject environmentJson = new JSONObject();
		environmentJson.put("id", request.getEnvironmentId());
		environmentJson.put("name", request.getEnvironmentName());
		environmentJson.put("color", request.getEnvironmentColor());
		result.put("environment", environmentJson);

		JSONObject componentJson = new JSONObject();
		componentJson.put("id", request.getComponentId());
		componentJson.put("name", request.getComponentName());
		result.put("component", componentJson);
		
		JSONObject componentProcessJson = new JSONObject();
		componentProcessJson.put("id", request.getComponentProcessId());
		componentProcessJson.put("version", request.getComponentProcessVersion());
		result.put("componentProcess", componentProcessJson);
		
		JSONObject resourceJson = new JSONObject();
		resourceJson.put("id", request.getResourceId());
		resourceJson.put("name", request.getResourceName());
		result.put("resource", resourceJson);
		
		// The version object is written only when a version id exists. Component requests without
		// a bound version have no version key.
		if (request.getVersionId() != null) {
			JSONObject versionJson = new JSONObject();
			versionJson.put("id", request.getVersionId());
			versionJson.put("name", request.getVersionName());
			result.put("version", versionJson);
		}
		return result;
	}
}
