/*
 * Serializes a CalendarViewAppRequest, a record combining a calendar entry with an application
 * process request, into two JSON sections for the REST layer. getBasicJSON gives the entry's id,
 * name, scheduled date and fired flag, with the request's details nested under request.
 * getLinkedJSON gives nested application, application process, environment and optional snapshot
 * objects, plus the deployment request id. The class declares no request methods of its own, and
 * getInstance returns a new object on every call.
 */
package com.torrotix.ds.web.rest.runtime;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.ds.subsys.deploy.runtime.CalendarViewAppRequest;

import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONObject;

@Path("/deploy/flatApplicationProcessRequest")
public class CalendarViewAppRequestResource extends AbstractResource<CalendarViewAppRequest> {

	/**
	 * Filled in by the JAX-RS runtime only. Objects made through getInstance are created with new
	 * and do not get it.
	 */
	@Context
	UriInfo uriInfo;
	
	public static CalendarViewAppRequestResource getInstance() {
		return new CalendarViewAppRequestResource();
	}
	
	@Override
	protected JSONObject getBasicJSON(CalendarViewAppRequest request) throws Exception {

		JSONObject result = new JSONObject();
		result.put("id", request.getEntryId());
		// eventType is always the constant entry. The nested request type appRequest marks this as
		// an application record; the component variant uses compRequest.
		result.put("eventType", "entry");
		result.put("name", request.getEntryName());
		result.put("scheduledDate", request.getScheduledDate());
		result.put("fired", request.getFired());
		JSONObject requestJson = new JSONObject();
		requestJson.put("id", request.getRequestId());
		requestJson.put("submittedTime", request.getSubmittedTime());
		requestJson.put("traceId", request.getTraceId());
		requestJson.put("userName", request.getUserName());
		requestJson.put("type", "appRequest");
		result.put("request", requestJson);
		return result;
	}

	@Override
	protected JSONObject getLinkedJSON(CalendarViewAppRequest request) throws Exception {

		JSONObject result = new JSONObject();
		
		JSONObject applicationJson = new JSONObject();
		applicationJson.put("id", request.getApplicationId());
		applicationJson.put("name", request.getApplicationName());
		result.put("application", applicationJson);
		
		JSONObject applicationProcessJson = new JSONObject();
		applicationProcessJson.put("id", request.getApplicationProcessId());
		applicationProcessJson.put("version", request.getApplicationProcessVersion());
		result.put("applicationProcess", applicationProcessJson);
		
		JSONObject environmentJson = new JSONObject();
		environmentJson.put("id", request.getEnvironmentId());
		environmentJson.put("name", request.getEnvironmentName());
		environmentJson.put("color", request.getEnvironmentColor());
		result.put("environment", environmentJson);
		
		// The snapshot object is added only when a snapshot id is present; otherwise the snapshot
		// key is left out.
		if (request.getSnapshotId() != null) {
			JSONObject snapshotJson = new JSONObject();
			snapshotJson.put("id", request.getSnapshotId());
			snapshotJson.put("name", request.getSnapshotName());
			result.put("snapshot", snapshotJson);
		}
		
		result.put("deploymentRequestId", request.getDeploymentRequestId());
		return result;
	}
}
