/*
 * Exposes component process requests over REST: reading one request, listing a filtered table,
 * revoking a scheduled request's approval, and reading or saving its properties. The JSON for a
 * request is assembled from three overridden sections. The basic section holds identity and
 * status, the linked section holds related entities, and the extended section holds the workflow
 * trace, error and context properties. The endpoints return their results through the inherited
 * toJSON and toResponse. restore finds requests by UUID through the deploy runtime factory, and
 * revocation cancels workflows through the workflow factory. Both factories are fetched from
 * FactoryLookup on each use rather than kept in fields.
 */
package com.torrotix.ds.web.rest.runtime;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.air.workflow.trace.WorkflowTrace;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntry;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.workflow.WorkflowFactory;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.ds.web.param.deploy.ComponentProcessRequestParam;
import com.torrotix.ds.web.rest.approval.ApprovalResource;
import com.torrotix.ds.web.rest.calendar.CalendarEntryResource;
import com.torrotix.ds.web.rest.config.VersionResource;
import com.torrotix.ds.web.rest.process.ProcessRequestResource;
import com.torrotix.ds.web.rest.workflow.WorkflowTraceResource;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.security.SecurityUser;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Subqueries;

/**
 * Resource class for reading componentProcess requests
 */
@Path("/deploy/componentProcessRequest")
public class ComponentProcessRequestResource extends AbstractResource<ComponentProcessRequest> {

	/**
	 * Injected by the JAX-RS runtime only. The table endpoint takes its own UriInfo parameter
	 * instead of using this field.
	 */
	@Context
	UriInfo uriInfo;

	private static final Logger log = Logger.getLogger(ComponentProcessRequestResource.class);
	public static ComponentProcessRequestResource getInstance() {
		return new ComponentProcessRequestResource();
	}

	@Override
	public JSONObject getBasicJSON(ComponentProcessRequest componentProcessRequest) throws Exception {
		JSONObject result = new JSONObject();

		result.put("id", componentProcessRequest.getId());
		result.put("submittedTime", componentProcessRequest.getSubmittedTime());
		result.put("traceId", componentProcessRequest.getTraceId());

		SecurityUser user = componentProcessRequest.getUser();
		// userName carries the display name and loginName the account name. Both are omitted when
		// the request has no user.
		if (user != null) {
			result.put("userName", user.getDisplayName());
			result.put("loginName", user.getName());
		}

		ApplicationProcessRequest parentRequest = componentProcessRequest.getParentRequest();
		// Only requests with a parent application process request get parentRequestId and
		// deploymentRequestId. The deployment request is read from that parent.
		if (parentRequest != null) {
			result.put("parentRequestId", parentRequest.getId());
			result.put("deploymentRequestId", parentRequest.getDeploymentRequest().getId());
		}

		// When workflow metadata exists, status comes from it, with getStatus published under the
		// key state. Without metadata only the request's stored result is written, so startTime,
		// state and paused are absent.
		if (componentProcessRequest.getWorkflowMetadata() != null) {
			result.put("startTime", componentProcessRequest.getWorkflowMetadata().getStartTime());
			result.put("result", componentProcessRequest.getWorkflowMetadata().getResult());
			result.put("state", componentProcessRequest.getWorkflowMetadata().getStatus());
			result.put("paused", componentProcessRequest.getWorkflowMetadata().isPaused());
		}
		else {
			result.put("result", componentProcessRequest.getResult());
		}

		return result;
	}
	
	@Override
	public JSONObject getLinkedJSON(ComponentProcessRequest componentProcessRequest) throws Exception {
		JSONObject result = new JSONObject();

		// Application, component, component process, environment, resource and agent are
		// dereferenced without null checks, so each must be set on the request.
		Application application = componentProcessRequest.getApplication();
		JSONObject appJson = new JSONObject()
			.put("id", application.getId())
			.put("name", application.getName());
		result.put("application", appJson);

		Component component = componentProcessRequest.getComponent();
		JSONObject compJson = new JSONObject()
			.put("id", component.getId())
			.put("name", component.getName());
		result.put("component", compJson);

		ComponentProcess componentProcess = componentProcessRequest.getComponentProcess();
		JSONObject compProcJson = new JSONObject()
			.put("id", componentProcess.getId())
			.put("name", componentProcess.getName())
			.put("version", componentProcess.getPersistenceData().getRelativeVersion());
		result.put("componentProcess", compProcJson);

		Environment environment = componentProcessRequest.getEnvironment();
		JSONObject envJson = new JSONObject()
			.put("id", environment.getId())
			.put("name", environment.getName());
		result.put("environment", envJson);

		Resource resource = componentProcessRequest.getResource();
		JSONObject resJson = new JSONObject()
			.put("id", resource.getId())
			.put("name", resource.getName())
			.put("path", resource.getPath());
		result.put("resource", resJson);

		Agent agent = componentProcessRequest.getAgent();
		JSONObject agentJson = new JSONObject()
			.put("id", agent.getId())
			.put("name", agent.getName());
		result.put("agent", agentJson);

		Version componentVersion = componentProcessRequest.getComponentVersion();
		// Version and approval are rendered by their own resources, the approval with every output
		// section. The calendar entry is the only linked object added conditionally.
		result.put("version", VersionResource.getInstance().toJSON(componentVersion));

		Approval approval = componentProcessRequest.getApproval();
		result.put("approval", ApprovalResource.getInstance().toJSON(approval, JSONOutputType.ALL));

		CalendarEntry calendarEntry = componentProcessRequest.getCalendarEntry();
		if (calendarEntry != null) {
			result.put("entry", CalendarEntryResource.getInstance().toJSON(calendarEntry));
		}

		return result;
	}
	
	@Override
	public JSONObject getExtendedJSON(ComponentProcessRequest componentProcessRequest)
			throws Exception {

		JSONObject result = new JSONObject();
		// Trace failures are logged and swallowed. The result then lacks rootTrace but still
		// carries error, context properties and the parent id.
		try {
			WorkflowTrace trace = componentProcessRequest.getTrace();
			if (trace != null) {
				ActivityTrace rootActivityTrace = trace.getRoot();
				if (rootActivityTrace != null) {
					result.put("rootTrace", WorkflowTraceResource.getInstance().toJSON(rootActivityTrace) );
				}
			}
		} catch (RuntimeException rte) {
			log.error("Caught a runtime exception when trying to retrieve workflow for an Component Process Request.", rte);
		} catch (JSONException jex) {
			log.error("Caught a JSON exception when trying to retrieve workflow for a Component Process Request.", jex);
		}

		// The error text is read from the request's property sheet under the key error.
		String error = componentProcessRequest.getPropSheet().getPropValue("error");
		result.put("error", error);
		result.put("contextProperties",
				ProcessRequestResource.getContextPropValues(componentProcessRequest.getContext()));

		ComponentProcessRequest parentComponentProcessRequest = componentProcessRequest.getParentComponentProcessRequest();
		if (parentComponentProcessRequest != null) {
			// Present only for requests nested under another component process request.
			result.put("parentComponentProcessRequestId", parentComponentProcessRequest.getId());
		}

		return result;
	}


	@Override
	public ComponentProcessRequest restore(Object id) {
		// Only UUID ids are accepted. Any other type raises IllegalArgumentException naming the
		// id's class.
		if (id instanceof UUID) {
			return getDeployRuntimeFactory().getComponentProcessRequest((UUID)id);
		}
		else {
			throw new IllegalArgumentException("Invalid ID type: " + id.getClass());
		}
	}
	
	/**
	 * Returns the JSONObject for the ComponentProcessRequest with the passed id.
	 * @param requestParam the id of the ComponentProcessRequest with which to retrieve a JSONObject.
	 * @return the JSONObject for the ComponentProcessRequest with the passed id.
	 * @throws Exception
	 */
	@GET
	@Path("/{componentProcessRequestId}")
	@Produces("application/json")
	public JSONObject getComponentProcessRequest(
			@PathParam("componentProcessRequestId") ComponentProcessRequestParam requestParam)
			throws Exception {

		ComponentProcessRequest request = requestParam.getValue();
		// Returns every output section (JSONOutputType.ALL) for the request resolved by the path
		// parameter converter.
		return toJSON(request, JSONOutputType.ALL);
	}
	
	/**
	 * Returns a filtered, ordered table of ComponentProcessRequests.
	 */
	@GET
	@Path("/table")
	@Produces("application/json")
	public Response getComponentProcessRequests(
			@Context HttpServletRequest request,
			@Context UriInfo uriInfo) throws Exception {
		
		DeployTableFilter<ComponentProcessRequest> filter =
				new DeployTableFilter<ComponentProcessRequest>(uriInfo, request, ComponentProcessRequest.class);
		// With no order requested by the client, rows default to the latest calendar-entry
		// scheduled date first. An explicit order field is kept as given.
		if (filter.getOrderField() == null) {
			filter.setDescending(true);
			filter.setOrderField("calendarEntry.scheduledDate");
		}
		
		// filter down to component process requests whose resource matches the agent factory's resource criteria
		Criteria criteria = filter.createCriteria();
		DetachedCriteria resourceCriteria = FactoryLookup.getAgentFactory().generateDetachedCriteria(Resource.class);
		// Projecting only the id turns the agent factory's Resource criteria into an id list that
		// Subqueries.propertyIn can match against resource.id.
		resourceCriteria.setProjection(Projections.property("id"));
		criteria.add(Subqueries.propertyIn("resource.id", resourceCriteria));
		
		// Both the rows and the output types come from the same filter built from this request's
		// query.
		return toResponse(filter.getResult(criteria), filter.getRequestedOutputTypes());
	}

	/**
	 * Attempt to revoke the approval of a ComponentProcessRequest.
	 */
	@PUT
	@Path("/{componentProcessRequestId}/revokeApproval")
	@Produces("application/json")
	public JSONObject revokeComponentProcessRequestApproval(
			@PathParam("componentProcessRequestId") ComponentProcessRequestParam requestParam,
			String input)
			throws Exception {
		
		ComponentProcessRequest request = requestParam.getValue();
		// The body must be JSON. Its comment value is recorded when the approval is failed.
		JSONObject submittedJson = new JSONObject(input);
		String comment = JSONUtilities.getStringFromJsonObject(submittedJson, "comment");
				
		// check revokability
		Approval approval = request.getApproval();
		// Checks run in this order: approval exists, request is scheduled, entry not yet fired,
		// approval not already failed, then user permission. The first failing check throws before
		// anything is changed.
		if (approval == null) {
			throw new TranslatableException("Can't revoke approval for a request with no approval.");
		}
			
		CalendarEntry entry = request.getCalendarEntry();
		if (entry == null) {
			throw new TranslatableException("Can't revoke approval for non-scheduled requests.");
		}
		if (entry.isFired()) {
			throw new TranslatableException("Can't revoke approval for a request which was already fired.");
		}
		if (approval.isFailed()) {
			throw new TranslatableException("Approval already failed.");
		}
		
		SecurityUser user = UserLookup.getUser();
		if (!approval.userCanRevoke(user)) {
			// Only the permission failure sets HTTP status 403 explicitly.
			throw new TranslatableException(
					"Insufficient privileges to revoke approval on this request.").setStatus(403);
		}
		
		// An approval that is not already cancelled has its workflow cancelled first. The calendar
		// entry is cancelled only if that succeeds, so an entry whose workflow could not be
		// stopped stays scheduled.
		if (!approval.isCancelled()) {
			boolean workflowCancelled = getWorkflowFactory().cancelApprovalWorkflow(approval);
			// if able to cancel the approval process, also cancel the calendar entry
			if (workflowCancelled) {
				entry.cancel();
			}
		}
		
		// fail the approval no matter what
		approval.failApproval(user, comment);
		
		// Success returns an empty JSON object.
		return new JSONObject();
	}
		/**
	 * Returns the properties for the ComponentProcessRequest with the passed id.
	 * @param requestParam the id of the ComponentProcessRequest with which to retrieve properties.
	 * @return the JSONObject for the ComponentProcessRequest with the passed id.
	 * @throws Exception
	 **/
	@GET
	@Path("/{componentProcessRequestId}/properties")
	@Produces("application/json")
	public JSONObject getComponentProcessRequestProperties(
			@PathParam("componentProcessRequestId") ComponentProcessRequestParam requestParam)
			throws Exception {

		ComponentProcessRequest request = requestParam.getValue();
		JSONObject result = new JSONObject();
		// Values are gathered from the request's property context through PropertyContextResource
		// and wrapped under the key properties.
		result.put("properties", PropertyContextResource.getInstance().getAllPropValues(request.getContext()));
		return result;
	} 

	/** 
	 * Saves the properties for a given ComponentProcessRequest and returns it.
	 */
	@PUT
	@Path("/{componentProcessRequestId}/saveProperties")
	@Produces("application/json")
	public JSONObject saveProperties(
			@PathParam("componentProcessRequestId") ComponentProcessRequestParam requestParam,
			String input) throws Exception {
		
		ComponentProcessRequest request = requestParam.getValue();
		// Execute permission is asserted before any property is written.
		request.assertExecute();
		PropSheet propSheet = request.getPropSheet();
		
		// The body must be a JSON array of objects with name, value and secure keys. For example,
		// [{"name":"a","value":"1","secure":true}] stores a as a secure value.
		JSONArray submittedProperties = new JSONArray(IO.readText(IO.reader(input)));
		
		for(int i = 0; i < submittedProperties.length(); i++) {
			// Entries are applied one at a time in array order. A later entry with the same name
			// is written after an earlier one, and a malformed entry throws after the earlier
			// entries were already stored.
			JSONObject currentEntry = submittedProperties.getJSONObject(i);
			String propName = JSONUtilities.getStringFromJsonObject(currentEntry, "name");
			String propValue = JSONUtilities.getStringFromJsonObject(currentEntry, "value");
			boolean isSecure = JSONUtilities.getBooleanFromJsonObject(currentEntry, "secure");
			
			if (isSecure) {
				propSheet.setSecurePropValue(propName, propValue);
			} else {
				propSheet.setPropValue(propName, propValue);
			}
		}
		
		// Responds with the request's full JSON as it stands after the writes.
		return toJSON(request, JSONOutputType.ALL);
	}
	
	/**
	 * The factory is looked up on every call rather than cached.
	 */
	private DeployRuntimeFactory getDeployRuntimeFactory() {
		return FactoryLookup.getDeployRuntimeFactory();
	}
	
	/**
	 * Used only by revocation to cancel the approval workflow.
	 */
	private WorkflowFactory getWorkflowFactory() {
		return FactoryLookup.getWorkflowFactory();
	}
}
