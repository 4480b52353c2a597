/*
 * Serves the resource tree over REST under /resource/resource. It lists and filters resources,
 * builds nested tree JSON for the UI, creates and updates resources from submitted JSON, and
 * moves, copies, tags and deletes them. It also edits properties, applies templates and compares
 * two resource subtrees. Rendering is split across getBasicJSON, getLinkedJSON, getExtendedJSON
 * and getSecurityJSON, and callers pick sections by passing JSONOutputType arrays to the inherited
 * toJSON. Tree endpoints first gather a resource list (filter hits, expanded nodes or children)
 * and pad it with ancestors. formResourceTree then nests the list by parent and sortResourceTree
 * orders each level. createResourceFromJSON is the single create-or-update path behind
 * saveResource, importResourceForTemplate and updateResource.
 */
package com.torrotix.ds.web.rest.resource;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.air.plugin.server.ext.PluginCommandType;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetDiffReport;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.property.web.param.PropSheetParam;
import com.torrotix.air.property.web.rest.PropDefResource;
import com.torrotix.air.property.web.rest.PropSheetDefResource;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.air.property.web.rest.PropValueResource;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.webext.exception.UIException;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.plugin.automation.Command;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.configurationmanagement.ConfigurationManagerLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentPool;
import com.torrotix.ds.subsys.deploy.agent.discovery.DiscoveryExecutionRecord;
import com.torrotix.ds.subsys.deploy.agent.discovery.DiscoveryExecutionService;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.inventory.DeployInventoryFactory;
import com.torrotix.ds.subsys.deploy.logs.AgentLogFileService;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.resource.domain.AllowedParentRoleMapping;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceBase;
import com.torrotix.ds.subsys.resource.domain.ResourceBatchUpdater;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.subsys.resource.domain.ResourceSyncService;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.ds.subsys.resource.domain.TransientResource;
import com.torrotix.ds.subsys.resource.domain.TransientResourceFactory;
import com.torrotix.ds.web.param.deploy.ApplicationParam;
import com.torrotix.ds.web.param.plugin.CommandParam;
import com.torrotix.ds.web.param.resource.ResourceParam;
import com.torrotix.ds.web.param.resource.ResourceRoleParam;
import com.torrotix.ds.web.param.resource.ResourceTemplateParam;
import com.torrotix.ds.web.param.tag.TagParam;
import com.torrotix.ds.web.rest.agent.AgentPoolResource;
import com.torrotix.ds.web.rest.agent.AgentResource;
import com.torrotix.ds.web.rest.config.VersionResource;
import com.torrotix.ds.web.rest.plugin.CommandResource;
import com.torrotix.ds.web.rest.security.SecuredResource;
import com.torrotix.ds.web.rest.tag.TagResource;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.security.Action;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.ClientProtocolException;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;

/**
 * Secured REST resource for Resource entities; restore and getSecuredById below both load a
 * Resource by UUID through ResourceFactory for the SecuredResource base.
 */
@Path("/resource/resource")
public class ResourceResource
extends SecuredResource<Resource> {
	
	/**
	 * Injected by the JAX-RS runtime and read only by getResources; the tree endpoints take their
	 * own UriInfo parameter instead of this field.
	 */
	@Context
	UriInfo uriInfo;

	/**
	 * Returns a fresh instance on every call rather than a shared one, so each caller also gets
	 * its own agentResource and agentPoolResource helpers.
	 */
	public static ResourceResource getInstance() {
		return new ResourceResource();
	}
	
	/**
	 * Helpers used only by getLinkedJSON to render the agent (without its tags) and the agent pool
	 * sections.
	 */
	private AgentResource agentResource = AgentResource.getInstance();
	private AgentPoolResource agentPoolResource = AgentPoolResource.getInstance();
	
	/**
	 * Builds the flat scalar section of a resource: identity, path, flags and impersonation
	 * settings, plus a derived type, the resolved agent's status and the tags rendered at BASIC
	 * level.
	 */
	protected JSONObject getBasicJSON(Resource resource) throws Exception {
		JSONObject result = new JSONObject();
		
		result.put("id", resource.getId());
		result.put("securityResourceId", resource.getSecurityResourceId());
		result.put("name", resource.getName());
		result.put("path", resource.getPath());
		result.put("active", resource.isActive());
		result.put("description", resource.getDescription());
		result.put("inheritTeam", resource.isInheritTeam());
		result.put("discoveryFailed", resource.isDiscoveryFailed());
		result.put("prototype", resource.isPrototype());
		result.put("impersonationUser", resource.getImpersonationUser());
		result.put("impersonationGroup", resource.getImpersonationGroup());
		// The stored impersonation password is never written to the JSON; a fixed mask string is
		// sent in its place.
		result.put("impersonationPassword", "****");
		result.put("impersonationUseSudo", resource.isImpersonationSudo());
		result.put("impersonationForce", resource.isImpersonationForce());
		
		// The type is chosen by overwrite order: "subresource" is set first for any child, then
		// replaced by agent, agent pool or ComponentTag when one is linked. For example, a child
		// with an agent ends up with "agent". A top-level resource with none of these gets no
		// "type" key.
		if (resource.getParent() != null) {
		    result.put("type", "subresource");
		}
		if (resource.getAgent() != null) {
		    result.put("type", "agent");
		} else if (resource.getAgentPool() != null) {
		    result.put("type", "agent pool");
		} else if (resource.getComponentTag() != null) {
		    result.put("type", "ComponentTag");
		}
		
		// Status comes from resolveAgent rather than getAgent and is left out when no agent
		// resolves; hasAgent is reported separately below.
		Agent agent = resource.resolveAgent();
		if (agent != null) {
		    result.put("status", agent.getAgentStatus());
		}
		result.put("hasAgent", resource.hasAgent());
		
		result.put("tags", new TagResource().toJSON(resource.getTags(), 
		        new JSONOutputType[] {JSONOutputType.BASIC}));
		
		return result;
	}
	
	/**
	 * Builds the linked section: parent, agent, pool, template and component tag each rendered at
	 * BASIC level, then the role with its allowed parents and its discovery commands.
	 */
	protected JSONObject getLinkedJSON(Resource resource) throws Exception {
		JSONObject result = new JSONObject();
		
		result.put("parent", toJSON(resource.getParent(), 
		        new JSONOutputType[] {JSONOutputType.BASIC}));
		result.put("agent", agentResource.getBasicJSONWithoutTags(resource.getAgent()));
		result.put("agentPool", agentPoolResource.toJSON(resource.getAgentPool(), 
		        new JSONOutputType[] {JSONOutputType.BASIC}));
		result.put("resourceTemplate", new ResourceTemplateResource().toJSON(resource.getResourceTemplate(),
                new JSONOutputType[] {JSONOutputType.BASIC}));
        result.put("componentTag", new TagResource().toJSON(resource.getComponentTag(),
                new JSONOutputType[] {JSONOutputType.BASIC}));
		
		ResourceRole role = resource.getRole();
		if (role != null) {
			// roleJson is put into result before it is enriched, so the later
			// allowedParentResourceRoles put still shows up in the output because both hold the
			// same object.
			JSONObject roleJson = ResourceRoleResource.getInstance().toJSON(role);
			result.put("role", roleJson);
			
			JSONArray allowedParentResourceRoles = new JSONArray();
			ResourceRole.ResourceRoleSpecialType specialType = role.getSpecialType();
			// Allowed parent roles are listed only for ordinary roles; agent-placeholder,
			// component and dynamic-group roles get no allowedParentResourceRoles key at all.
			if (specialType != ResourceRole.ResourceRoleSpecialType.AGENT_PLACEHOLDER
					&& specialType != ResourceRole.ResourceRoleSpecialType.COMPONENT
					&& specialType != ResourceRole.ResourceRoleSpecialType.DYNAMIC_GROUP) {
				List<AllowedParentRoleMapping> mappings = role.getAllowedParentResourceRoles();
				// Each mapping is rendered as its allowed parent role plus the folder name and
				// allowed name carried by the mapping.
				for (AllowedParentRoleMapping mapping : mappings) {
					JSONObject obj = new ResourceRoleResource().toJSON(mapping.getAllowedParent());
					obj.put("folder", mapping.getFoldername());
					obj.put("allowedName", mapping.getAllowedName());
					allowedParentResourceRoles.put(obj);
				}
				roleJson.put("allowedParentResourceRoles", allowedParentResourceRoles);
			}
		    
		    // Commands are attached only for auto-discovery roles or roles with no special type.
		    // compareCommands is the subset whose type is AUTO_CONFIGURE and is omitted when that
		    // subset is empty.
		    if (specialType == ResourceRole.ResourceRoleSpecialType.AUTO_DISCOVERY || specialType == null) {
		        List<Command> commands = role.getNewestUndeletedCommands();
		    	result.put("autoConfigureCommands", new CommandResource().toJSON(commands));
		    	
		    	List<Command> compareCommands = new ArrayList<Command>();
		    	for (Command command : commands) {
		    		if (command.getType().equals(PluginCommandType.AUTO_CONFIGURE)) {
		    			compareCommands.add(command);
		    		}
		    	}
		    	if (compareCommands.size() > 0) {
		    		result.put("compareCommands", new CommandResource().toJSON(compareCommands));
		    	}
		    }
		}
		
		return result;
	}
	
	/**
	 * For a resource made from a template, builds the security object here and does not call the
	 * base. The object holds one boolean per action of the resource type, "write" mirroring the
	 * class's write action and "read" taken from hasRead(). Resources without a template fall back
	 * to the base implementation.
	 */
	@Override
	public JSONObject getSecurityJSON(Resource target) throws Exception {
		JSONObject result = null;
		UDSecured alternateSecured = null;
		
		// alternateSecured is set to the template's application when it has one, else to the
		// template itself. Only whether it is non-null decides the branch below.
		ResourceTemplate resourceTemplate = target.getResourceTemplate();
		if (resourceTemplate != null) {
			if (resourceTemplate.getApplication() != null) {
				alternateSecured = resourceTemplate.getApplication();
			}
			else {
				alternateSecured = resourceTemplate;
			}
		}
		
		if (alternateSecured != null) {
			Action writeAction = SecuritySchemaHelper.getInstance().getWriteActionForSecuredClass(Resource.class);
			Action readAction = SecuritySchemaHelper.getInstance().getReadActionForSecuredClass(Resource.class);
			
			JSONObject securityJson = new JSONObject();
			// Each action is stored under its own name. The write and read actions are
			// additionally exposed under the fixed keys "write" and "read".
			for (Action action : target.getResourceType().getActions()) {
				boolean hasAction = target.hasAction(action);
				securityJson.put(action.getName(), hasAction);
				if (action.equals(writeAction)) {
					securityJson.put("write", hasAction);
				} else if (action.equals(readAction)) {
					securityJson.put("read", target.hasRead());
				}
			}
			result = new JSONObject().put("security", securityJson);
		}
		else {
			result = super.getSecurityJSON(target);
		}
		
		return result;
	}
	
	/**
	 * Builds the extended section: the custom property sheet and its definition, the role's
	 * property values, the parent's lowest role, prototype iterations and extended security.
	 */
	protected JSONObject getExtendedJSON(Resource resource) throws Exception {
		JSONObject result = new JSONObject();
		
		//Custom properties
		result.put("propSheet", PropSheetResource.getInstance().toJSON(resource.getPropSheet()));
		PropSheetDef propSheetDef = resource.getPropSheetDef();
		result.put("propSheetDef", PropSheetDefResource.getInstance().toJSON(propSheetDef));
		
		
		//Properties for role
		ResourceRole role = resource.getRole();
		// When a role is set, this code reads the group's sheet named after the role, so it relies
		// on the group being present whenever the resource has a role.
		PropSheetGroup propSheetGroup = resource.getPropSheetGroup();
		if (role != null) {			
			JSONObject roleProperties = new JSONObject();
			List<PropDef> propDefList = role.getPropSheetDef().getPropDefList();
			
			// roleProperties has one key per property definition of the role. It stays an empty
			// object when the group has no sheet under the role's name.
			PropSheet propSheet = propSheetGroup.getPropSheet(role.getName());
			if (propSheet != null) {
    			for (PropDef propDef : propDefList) {	
    				roleProperties.put(propDef.getName(), propSheet.getPropValue(propDef.getName()));
    			}
			}
			result.put("roleProperties", roleProperties);
		}
		
		//Parent role
		Resource parent = resource.getParent();
		// parentRole is taken from the parent's getLowestParentRole, not from the parent's own
		// role, and is omitted when that returns null.
		if (parent != null) {
			ResourceRole parRole = parent.getLowestParentRole();
			if (parRole != null) {
				result.put("parentRole", 
						ResourceRoleResource.getInstance().toJSON(parRole, 
								new JSONOutputType[] {JSONOutputType.BASIC}));
			}
		}
		
		// prototypeIterations is emitted only for prototype resources, which matches
		// createResourceFromJSON storing it only for them.
		if (resource.isPrototype()) {
			result.put("prototypeIterations", resource.getPrototypeIterations());
		}
		
		result.put("extendedSecurity", getExtendedSecurityJSON(resource));
		
		return result;
	}
	
	/**
	 * Renders the resource at BASIC, LINKED and SECURITY and then replaces the linked "parent"
	 * entry with the parent's own full JSON, recursively. The result nests one level per ancestor
	 * up to the top-level resource.
	 */
	protected JSONObject getFullParentJSON(Resource resource) throws Exception {
		JSONObject result = toJSON(resource, new JSONOutputType[] {JSONOutputType.BASIC, 
				JSONOutputType.LINKED, JSONOutputType.SECURITY});
		if (resource.getParent() != null) {
			result.put("parent", getFullParentJSON(resource.getParent()));
		}
		return result;
	}
	
	/**
	 * Accepts only UUID ids and throws IllegalArgumentException naming the id's class for any
	 * other type; a null id fails inside the message building.
	 */
	@Override
    public Resource restore(Object id) {
        if (id instanceof UUID) {
            return ResourceFactory.getInstance().getResourceForId((UUID)id);
        }
        else {
            throw new IllegalArgumentException("Invalid ID type: " + id.getClass());
        }
    }
	
	/**
	 * Paged table listing driven by the query string through DeployTableFilter. An optional "path"
	 * parameter adds a LIKE filter, and the order field defaults to path when none is requested.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getResources(@Context HttpServletRequest request) throws Exception {
		DeployTableFilter<Resource> filter = new DeployTableFilter<Resource>(uriInfo, request, Resource.class);
		
		String pathQueryParam = uriInfo.getQueryParameters().getFirst("path");
		if (!StringUtil.isEmpty(pathQueryParam)) {
			filter.addFilter("path", QueryFilter.FilterType.LIKE, pathQueryParam);
		}
		
		if (StringUtils.isEmpty(filter.getOrderField())) {
			filter.setOrderField("path");
		}
		
		return toResponse(filter.getResult(), filter.getRequestedOutputTypes());
	}
	
	/**
	 * Returns resources whose path matches a simple wildcard pattern, limited to those for which
	 * resolveAgent finds an agent; with no name parameter every resource is considered.
	 */
	@Deprecated
	@GET
	@Path("/path")
	@Produces(MediaType.APPLICATION_JSON)
	public JSONArray getActiveResourcesWithAgentByPath(@QueryParam("name") String filterString)
			throws Exception {
		
		ResourceFactory dbFactory = ResourceFactory.getInstance();
    	List<Resource> resources;
    	
    	if (filterString == null) {
    		resources = dbFactory.getAllResources();            		
    	}
    	else {
    		// String.replace is literal here: the two-character sequence backslash-asterisk
    		// becomes a plain asterisk, and then every asterisk becomes the SQL wildcard %.
    		filterString = filterString.replace("\\*", "*");
    		filterString = filterString.replace('*', '%');
    		// The pattern is always open at the end and, unless it starts with / or %, also at the
    		// front. For example "web*" becomes "%web%", while "/apps/web" becomes "/apps/web%".
    		if (!filterString.endsWith("%")) {
    			filterString += "%";
    		}
            if (!filterString.startsWith("%") && !filterString.startsWith("/")) {
            	filterString = "%" + filterString;
            }
    		resources = dbFactory.getResourcesLikePath(filterString);
    	}
    	
        // The loop walks a copy of the list so that removing agentless resources from the original
        // does not invalidate the iterator.
        for (Resource res : new ArrayList<Resource>(resources)) {
            Agent agent = res.resolveAgent();
            if (agent == null) {
                resources.remove(res);
            }
        }
        
        return toJSON(resources, new JSONOutputType[] {JSONOutputType.BASIC});
	}

	
	/**
	 * The POST /tree endpoint delegates with no resource template, i.e. the global resource tree.
	 */
	@POST
	@Path("/tree")
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject getResourceTree(@QueryParam("orderField") String orderField,
										@QueryParam("sortType") String sortType,
										@QueryParam("filterFields") List<String> filterFields,
										@Context UriInfo uriInfo,
										@Context HttpServletRequest request,
										String jsonString) throws Exception {
		return getResourceTree(orderField, sortType, filterFields, uriInfo, request, jsonString, null);
	}

	/**
	 * Builds the tree in one of three modes: filter hits padded with their ancestors, expanded
	 * nodes plus all top-level resources, or only a template's root resource. In every mode the
	 * result is nested by formResourceTree, sorted, and returned under "records".
	 */
	public JSONObject getResourceTree(String orderField, 
										String sortType,
										List<String> filterFields,
										UriInfo uriInfo,
										HttpServletRequest request,
										String jsonString,
										ResourceTemplate resourceTemplate) throws JSONException, Exception {
		// The body must be a JSON object; only its expandedNodeList member is read, and only in
		// expansion mode.
		JSONObject json = new JSONObject(jsonString);
		
		List<Resource> viewableResources = new ArrayList<Resource>();
		Set<Resource> matchesFilters = new HashSet<Resource>();
		
		boolean filtering = (filterFields != null && !filterFields.isEmpty());
		
		// The caller's user is saved so the finally block can restore it whatever happens while
		// the tree is built.
		SecurityUser user = UserLookup.getUser();
		try {
		    // A user who can read the template gets the tree built as the admin user, so every
		    // resource of the template is loaded regardless of per-resource permissions.
		    if (resourceTemplate != null && resourceTemplate.hasRead()) {
		        UserLookup.setUser(UserLookup.getAdminUser());
		    }
		    // Filtering is on when any filterFields are given. Every hit is remembered in
		    // matchesFilters so the nodes can be flagged, and ancestors are added only so the hits
		    // have a path to a root.
		    if (filtering) {
		        viewableResources.addAll(getFilteredResources(request, uriInfo, null, resourceTemplate));
		        matchesFilters.addAll(viewableResources);
		        fillInParents(viewableResources);
		    }
		    else if (resourceTemplate == null) {
		        // Expansion mode: the resources under the nodes the UI has expanded, plus every
		        // top-level resource, after which fillInUpperGenerations adds each ancestor and
		        // its children so the expanded branches render complete.
		        viewableResources.addAll(getResourcesForExpandedIdJson(json));
		        
		        for (Resource topLevel : ResourceFactory.getInstance().getTopLevelResources()) {
		            if (!viewableResources.contains(topLevel)) {
		                viewableResources.add(topLevel);
		            }
		        }
		        viewableResources = fillInUpperGenerations(viewableResources, null);
		    }
		    else {
		        // Template mode without filters shows just the template's root resource;
		        // formResourceTree still reports whether it has children.
		        viewableResources.add(resourceTemplate.getResource());
		    }
		    
		    // noPath is false here, so every root node is marked isRoot.
		    JSONArray resourceTree = formResourceTree(viewableResources, false, null, matchesFilters, null, resourceTemplate);
		    resourceTree = sortResourceTree(resourceTree, orderField, sortType);
		    
		    return new JSONObject().put("records", resourceTree);
		}
		finally {
		    UserLookup.setUser(user);
		}
	}
	
	/**
	 * Turns the UI's expandedNodeList into resources. Each entry is a slash-joined chain of ids,
	 * and its last 36 characters, the length of a canonical UUID string, are parsed as the
	 * expanded node's id.
	 */
	private List<Resource> getResourcesForExpandedIdJson(JSONObject json, Resource primaryResource)
			throws Exception {
		List<Resource> result = new ArrayList<Resource>();
		
		// With a primary resource, only entries under it are kept. The prefix is its ancestor id
		// chain, e.g. "A/B/C" for C under B under A, so "A/B/C/D" yields D while "A/X" is skipped.
		String pathFilter = null;
		if (primaryResource != null) {
			pathFilter = primaryResource.getId().toString();
			Resource parent = primaryResource.getParent();
			while (parent != null) {
				pathFilter = parent.getId().toString() + "/" + pathFilter;
				parent = parent.getParent();
			}
		}
		
		JSONArray openResources = json.optJSONArray("expandedNodeList");
		List<UUID> resourceIds = new ArrayList<UUID>();
		
		// A body without expandedNodeList yields an empty list instead of an error.
		if (openResources == null) {
			return result;
		}
		for (int i = 0; i < openResources.length(); i++) {
			String openResourcePath = openResources.getString(i);
			if (pathFilter == null 
					|| (pathFilter != null && openResourcePath.startsWith(pathFilter))) {
				UUID resourceId = UUID.fromString(openResourcePath.substring(openResourcePath.length() - 36));
				resourceIds.add(resourceId);
			}
		}
		
		// The collected ids are resolved in one call through getViewableResourcesForExpandedIds.
		result = ResourceFactory.getInstance().getViewableResourcesForExpandedIds(resourceIds);
		
		return result;
	}
	
	private List<Resource> getResourcesForExpandedIdJson(JSONObject json)
			throws Exception {
		return getResourcesForExpandedIdJson(json, null);
	}
	
	/**
	 * Runs the table filter from the request with extra criteria. It adds a version filter turned
	 * into a subquery, an optional subtree restriction, active resources only, and template
	 * scoping.
	 */
	protected List<Resource> getFilteredResources(HttpServletRequest request, UriInfo uriInfo, Resource primaryResource,
	                                              ResourceTemplate resourceTemplate) {
		DeployTableFilter<Resource> filter = new DeployTableFilter<Resource>(uriInfo, request, Resource.class);
		
		Criteria criteria = filter.createCriteria();
		
		// Only the first value of the version filter is used. The chain is: versions with that
		// name, then inventory entries for those version ids, then the resource ids those entries
		// point to. The filter entry is then removed from the table filter.
		QueryFilter.Filter versionFilter = filter.getFilter("version");
		if (versionFilter != null) {			
			DetachedCriteria versionCriteria = DetachedCriteria.forClass(Version.class);
			versionCriteria.add(Restrictions.eq("name", versionFilter.getValues().get(0)));
			versionCriteria.setProjection(Property.forName("id"));
			
			DetachedCriteria resInvCriteria = DetachedCriteria.forClass(ResourceInventoryEntry.class);
			resInvCriteria.add(Property.forName("versionId").in(versionCriteria));
			resInvCriteria.setProjection(Property.forName("resourceId"));
			
			criteria.add(Property.forName("id").in(resInvCriteria));
			
			filter.removeFilter("version");
		}
		
		// A subtree is matched by path prefix, so the primary resource itself and all its
		// descendants qualify.
		if (primaryResource != null) {
			criteria.add(Restrictions.like("path", primaryResource.getPath(), MatchMode.START));
		}
		criteria.add(Restrictions.eq("active", Boolean.TRUE));
		
		// Without a template only resources outside any template match. With one, resources of the
		// template or of any of its ancestor templates match.
		if (resourceTemplate == null) {
		    criteria.add(Restrictions.isNull("resourceTemplate"));
		}
		else {
		    criteria.add(Restrictions.in("resourceTemplate", resourceTemplate.getAllAncestorTemplatesAndSelf()));
		}
		
		return filter.getResult(criteria).getResults();
	}
	
	/**
	 * Sorts one level of the tree by a string field and recurses into each node's children. The
	 * field defaults to name and the order to ascending; any sortType other than "desc"
	 * (case-insensitive) sorts ascending.
	 */
	protected JSONArray sortResourceTree(JSONArray resourceTree, String orderField, String sortType) throws JSONException {
		if (orderField == null) {
			orderField = "name";
		}
		if (sortType == null) {
			sortType = "asc";
		}
		Comparator<JSONObject> comparator = new JSONUtilities.JSONObjectStringComparator(orderField);
		if (sortType.equalsIgnoreCase("desc")) {
			comparator = Collections.reverseOrder(comparator);
		}
		
		List<JSONObject> resourceList = JSONUtilities.convertJSONArrayToList(resourceTree);
		Collections.sort(resourceList, comparator);
		
		for (JSONObject resource : resourceList) {
			JSONArray children = resource.optJSONArray("children");
			if (children != null) {
				// Each node's children array is replaced by its sorted copy, so the nodes are
				// changed in place while the top level is returned as a new array.
				resource.put("children", sortResourceTree(children, orderField, sortType));
			}
		}
		
		return new JSONArray(resourceList);
	}

	@POST
	@Path("/creatableFolderTree")
	public JSONObject getCreatableResourceFolders()
			throws Exception {
		// Lists writable resources that have no agent of their own and adds their missing
		// ancestors so the tree can be nested. The added ancestors are not checked for agents.
		List<Resource> resources = ResourceFactory.getInstance().getAllWritableResources();
		List<Resource> finalResources = new ArrayList<Resource>();
		for (Resource resource : resources) {
			if (!resource.hasAgent()) {
				finalResources.add(resource);
			}
		}
		fillInParents(finalResources);
		JSONArray tree = formResourceTree(finalResources, false);
		
		return new JSONObject().put("records", tree);
	}
	
	/**
	 * Tree built with no role map, filter set, highest-level resource or template.
	 */
	public JSONArray formResourceTree(List<Resource> resourceList, boolean noPath)
			throws Exception {
		return formResourceTree(resourceList, noPath, null);
	}
	
	public JSONArray formResourceTree(List<Resource> resourceList, boolean noPath, 
										Map<String, JSONArray> resourceRoleJson)
			throws Exception {
		return formResourceTree(resourceList, noPath, resourceRoleJson, null, null, null);
	}

	/**
	 * Turns a flat list of resources into nested JSON and returns only the roots. Roots are
	 * resources with no parent, or whose parent is not in the list. The lookups for inventory,
	 * security and children flags are each done once for the whole list before the per-resource
	 * loop.
	 */
	public JSONArray formResourceTree(List<Resource> resourceList, boolean noPath, 
										Map<String, JSONArray> resourceRoleJson,
										Set<Resource> matchesFilters,
										Resource highestLevelResource,
										ResourceTemplate resourceTemplate)
			throws Exception {
		// Duplicates are dropped through a HashSet, which also discards the input order; callers
		// restore an order with sortResourceTree.
		Set<Resource> resourcesWithoutDuplicates = new HashSet<Resource>(resourceList);
		resourceList = new ArrayList<Resource>(resourcesWithoutDuplicates);
		
		// Inventory versions are fetched only for resources whose role is a COMPONENT role, in one
		// query keyed by the resources' id strings.
		List<String> resourceIdsWithInventory = new ArrayList<String>();
		for (Resource resource : resourceList) {
			ResourceRole resRole = resource.getRole();
			if (resRole != null) {
				ResourceRole.ResourceRoleSpecialType specType = resRole.getSpecialType();
				if (specType != null && specType == ResourceRole.ResourceRoleSpecialType.COMPONENT) {
					resourceIdsWithInventory.add(resource.getId().toString());
				}
			}
		}
		List<ResourceInventoryEntry> inventoryList = DeployInventoryFactory.getInstance()
				.getResourceEntriesForResources(resourceIdsWithInventory);
		
		// Security for all resources is computed in one batch before toJSON renders each of them
		// with SECURITY output; it is skipped for an empty list.
		if (!resourceList.isEmpty()) {
			computeBatchSecurity(Resource.class, resourceList);
		}
		
		JSONArray result = new JSONArray();
		Map<Resource, JSONObject> jsonMap = new HashMap<Resource, JSONObject>();
		Map<Resource, JSONArray> childrenMap = new HashMap<Resource, JSONArray>();
		
		// Maps each resource id to whether it has children, scoped to the given template, so the
		// UI can show expanders without loading children.
		Map<UUID, Boolean> resourcesChildrenData = ResourceFactory.getInstance()
		                                .getResourcesChildrenData(resourceList, resourceTemplate);
		
		for (Resource resource : resourceList) {
			
			JSONObject object = toJSON(resource, new JSONOutputType[] {JSONOutputType.BASIC, 
			                                            JSONOutputType.LINKED, JSONOutputType.SECURITY});
			// Only the top resource of a subtree request also gets its parent's lowest role.
			if (resource.equals(highestLevelResource)) {
			    object.put("parentRole", ResourceRoleResource.getInstance().toJSON(
			            resource.getLowestParentRole(), 
			            new JSONOutputType[] {JSONOutputType.BASIC}));
			}
			
			JSONObject resourceObject = new JSONObject();
			resourceObject.put("id", resource.getSecurityResourceId());
			object.put("resource", resourceObject);
			
			// resourceRoles is looked up by the security resource id, not the resource id, and is
			// null for resources absent from the map.
			if (resourceRoleJson != null) {
				JSONArray roles = resourceRoleJson.get(resource.getSecurityResourceId());
				object.put("resourceRoles", roles);
			}
			if (inventoryList != null) {
				JSONArray versionArray = new JSONArray();
				// Each matched inventory entry is removed from the shared list once used, so each
				// entry is used once and later resources scan a shorter list.
				for (Iterator<ResourceInventoryEntry> inventoryIterator = inventoryList.iterator(); inventoryIterator.hasNext();) {
					ResourceInventoryEntry latestEntry = inventoryIterator.next();
					UUID entryResourceId = latestEntry.getResourceUuid();
					UUID resourceId = resource.getId();
					if (entryResourceId.equals(resourceId)) {
						DeployConfigFactory configFactory = DeployConfigFactory.getInstance();
						Version version = configFactory.getVersionForId(latestEntry.getVersionUuid());
						versionArray.put(VersionResource.getInstance().toJSON(version, JSONOutputType.BASIC));
						inventoryIterator.remove();
					}
				}
				object.put("versions", versionArray);
			}
			
			// The children flag comes from the batch map keyed by resource id.
			object.put("hasChildren", resourcesChildrenData.get(resource.getId()));			
			if (matchesFilters != null && matchesFilters.contains(resource)) {
				object.put("matchesFilters", true);
			}
			
			jsonMap.put(resource, object);
			
			// Example: with list {B, C}, where C's parent is B and B's parent A is not listed, B
			// becomes a root carrying A's full ancestor JSON and C is nested under B in the pass
			// below.
			if (resource.getParent() == null) {
				result.put(object);
				if (!noPath) {
					object.put("isRoot", true);	
				}
			}
			else if (!resourceList.contains(resource.getParent())) {
				// A root whose parent is outside the list carries its full ancestor chain under
				// "parent" so the UI can show where it sits.
				object.put("parent", getFullParentJSON(resource.getParent()));
				if (!noPath) {
					object.put("isRoot", true);	
				}
				result.put(object);
			}
		}
		
		// Children are grouped under their parent object. Resources whose parent is not in the
		// list still add an entry here, but that entry is never read.
		for (Resource resource : resourceList) {
			Resource parent = resource.getParent();
			if (parent != null) {
				JSONArray array = childrenMap.get(parent);
				if (array == null) {
					array = new JSONArray();
					childrenMap.put(parent, array);
				}
				array.put(jsonMap.get(resource));
			}
		}
		
		// Every node gets its children array from the grouping above; a node with no listed
		// children gets a null value.
		for (Resource resource : resourceList) {
			JSONArray array = childrenMap.get(resource);
			jsonMap.get(resource).put("children", array);
		}

		return result;
	}
	
	/**
	 * Pads the list so every listed resource is shown with its whole branch. Each ancestor is
	 * added together with all of its children, which brings in the siblings along the path. The
	 * walk stops after reaching highestLevelResource, which is itself included.
	 */
	public List<Resource> fillInUpperGenerations(List<Resource> resourceList, Resource highestLevelResource) {
	    Set<Resource> touchedResources = new HashSet<Resource>();
	    Set<Resource> resourceSet = new HashSet<Resource>(resourceList);
        
        for (Resource resource : resourceList) {
            Resource parent = resource.getParent();
            while (parent != null) {
                // touchedResources makes each ancestor's children load at most once, even when
                // many listed resources share it.
                if (!touchedResources.contains(parent)) {
                    resourceSet.addAll(parent.getChildren());
                    resourceSet.add(parent);
                    touchedResources.add(parent);
                }
                if (parent.equals(highestLevelResource)) {
                    break;
                }
                parent = parent.getParent();
            }
        }
        
        // The result comes from a HashSet, so it has no particular order.
        return new ArrayList<Resource>(resourceSet);
	}
	
	/**
	 * Adds every missing ancestor of the listed resources to the list in place, stopping below
	 * highestLevelResource, which is never added.
	 */
	public void fillInParents(List<Resource> resourceList, Resource highestLevelResource) {
	    List<Resource> parentsToAdd = new ArrayList<Resource>();
        
        for (Resource resource : resourceList) {
            Resource parent = resource.getParent();
            // The walk stops at the first ancestor already in the caller's list. Ancestors queued
            // earlier in parentsToAdd do not stop it; they are only not queued twice.
            while (parent != null && !resourceList.contains(parent)) {
                if (!parentsToAdd.contains(parent)) {
                    if (parent.equals(highestLevelResource)) {
                        break;
                    }
                    parentsToAdd.add(parent);
                }
                parent = parent.getParent();
            }
        }
        
        // Ancestors are appended after all resources are scanned, so the membership checks above
        // see only the original list.
        resourceList.addAll(parentsToAdd);
	}
	
	public void fillInParents(List<Resource> resourceList) {
	    fillInParents(resourceList, null);
	}
	
	@GET
	@Path("/{resourceId}/descendantsCount")
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject getDescendantCount(@PathParam("resourceId") ResourceParam resourceParam)
			throws Exception {
		JSONObject totalChildren = new JSONObject();
		Resource resource = resourceParam.getValue();
		// The count reported as numberOfDescendantsTotal comes from
		// ResourceFactory.getDirectDescendantsCount.
		Integer totalDescendants = ResourceFactory.getInstance().getDirectDescendantsCount(resource);
		totalChildren.put("numberOfDescendantsTotal", totalDescendants);
		return totalChildren;
	}
	
	@GET
	@Path("/{resourceId}/resources")
	@Produces(MediaType.APPLICATION_JSON)
	public JSONArray getResourceResources(@PathParam("resourceId") ResourceParam resourceParam,
											@QueryParam("orderField") String orderField,
											@QueryParam("sortType") String sortType)
					throws Exception {
		JSONArray result = new JSONArray();
		Resource resource = resourceParam.getValue();
		// Renders only direct children with noPath true. Each child becomes a root with no isRoot
		// flag but with its full parent chain, because the parent itself is not in the list.
		List<Resource> children = resource.getChildren();
		result = formResourceTree(children, true);
		
		// Sorting here is applied only when an order field is given; otherwise the children keep
		// formResourceTree's unordered output.
		if (!StringUtils.isEmpty(orderField)) {
			result = sortResourceTree(result, orderField, sortType);
		}
		
		return result;
	}
	
	@POST
	@Path("/{resourceId}/resourcesTree")
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject getResourceResourcesTree(@PathParam("resourceId") ResourceParam resourceParam,
											@QueryParam("orderField") String orderField,
											@QueryParam("sortType") String sortType,
											@QueryParam("filterFields") List<String> filterFields,
											@Context HttpServletRequest request,
											@Context UriInfo uriInfo,
			 								String jsonString)
					throws Exception {
		Resource resource = resourceParam.getValue();
		JSONObject json = new JSONObject(jsonString);
		
		List<Resource> viewableResources = new ArrayList<Resource>();
		Set<Resource> matchesFilters = new HashSet<Resource>();
		
		// Same modes as getResourceTree, but confined to the subtree of the given resource and its
		// template.
		boolean filtering = (filterFields != null && !filterFields.isEmpty());
		if (filtering) {
			viewableResources.addAll(getFilteredResources(request, uriInfo, resource, resource.getResourceTemplate()));
			matchesFilters.addAll(viewableResources);
			fillInParents(viewableResources, resource);
		}
		else {
		    // Expanded nodes outside this resource's subtree are ignored. The resource is dropped
		    // from the list and its direct children are added, then fillInUpperGenerations adds
		    // each branch upward and brings the resource back as the top.
		    viewableResources.addAll(getResourcesForExpandedIdJson(json, resource));
	        viewableResources.remove(resource);
            List<Resource> children = resource.getChildren();
            for (Resource child : children) {
                if (!viewableResources.contains(child)) {
                    viewableResources.add(child);
                }
            }
            viewableResources = fillInUpperGenerations(viewableResources, resource);
		}
		
		// The resource is passed as highestLevelResource so its node also carries its parent's
		// lowest role.
		JSONArray resourceTree = formResourceTree(viewableResources, true, 
		        null, matchesFilters, resource, null);
		resourceTree = sortResourceTree(resourceTree, orderField, sortType);
		
		return new JSONObject().put("records", resourceTree);
	}
	
	@GET
	@Path("/{resourceId}/roles")
	@Produces(MediaType.APPLICATION_JSON)
	public JSONArray getResourceRoles(@PathParam("resourceId") ResourceParam resourceParam) 
					throws Exception {
		Resource resource = resourceParam.getValue();
		// The result holds either the resource's single role or nothing, rendered at ALL level.
		List<ResourceRole> roleList = new ArrayList<ResourceRole>();
		if (resource.getRole() != null) {
			roleList.add(resource.getRole());
		}
		return ResourceRoleResource.getInstance().toJSON(roleList, JSONOutputType.ALL);
	}
	
	@POST
	@Path("/{resourceId}/role/{resourceRole}")
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject setResourceRole(@PathParam("resourceId") ResourceParam resourceParam,
			@PathParam("resourceRole") ResourceRoleParam roleParam, InputStream inStream)
			throws Exception {
		Resource resource = resourceParam.getValue();
		ResourceRole role = roleParam.getValue();
		
		// The body is a JSON object of property name to value. Every value is read as a string and
		// handed with the role to setResourceRole.
		Map<String, String> propsMap = new HashMap<String, String>();
		JSONObject object = new JSONObject(IO.readText(inStream));		
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) { 
			String key = keys.next();
			String value = JSONUtilities.getStringFromJsonObject(object, key);
			propsMap.put(key, value);
		}
		
		resource.setResourceRole(role, propsMap);
		
		return getInstance().toJSON(resource, JSONOutputType.ALL);
	}
	
	@GET
	@Path("/{resourceId}/propertiesForRole/{roleId}")
	@Produces(MediaType.APPLICATION_JSON)
	public JSONArray getResourcePropertiesForRole(@PathParam("resourceId") ResourceParam resourceParam,
											@PathParam("roleId") ResourceRoleParam resourceRoleParam)
					throws Exception {
		Resource resource = resourceParam.getValue();
		ResourceRole role = resourceRoleParam.getValue();
		// One entry per property definition of the role. propValue is added only when the resource
		// has a sheet for that role, looked up by the role's name.
		List<PropDef> propDefList = role.getPropSheetDef().getPropDefList();
		
		JSONArray result = new JSONArray();
        PropSheet propSheet = resource.getPropSheetGroup().getPropSheet(role.getName());
		
		for (PropDef propDef : propDefList) {
			JSONObject entry = new JSONObject();
			entry.put("propDef", PropDefResource.getInstance().toJSON(propDef));
			
			if (propSheet != null) {
				PropValue propValue = propSheet.getPropValueObject(propDef.getName());
				entry.put("propValue", 
						PropValueResource.getInstance().toJSON(propValue, JSONOutputType.ALL));
			}
			
			result.put(entry);
		}
		
		return result;
	}
	
	@GET
	@Path("/{resourceId}")
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject getResource(@PathParam("resourceId") ResourceParam resourceParam) 
					throws Exception {
		Resource resource = resourceParam.getValue();
		return toJSON(resource, new JSONOutputType[] {JSONOutputType.ALL});
	}
	
	@GET
	@Path("/{resourceId}/customProperties")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getCustomPropValues(@PathParam("resourceId") ResourceParam resourceParam) throws Exception {
		Resource resource = resourceParam.getValue();
		
		JSONArray propertyJsonArray = PropSheetResource.getInstance().getPropValues(resource.getPropSheet());				
		return JSONUtilities.jsonArrayToResponse(propertyJsonArray);
	}
	
	@PUT
	@Path("/{resourceId}/saveProperty")
	public JSONObject savePropValue(@PathParam("resourceId") ResourceParam resourceParam, String input)throws Exception {
		Resource resource = resourceParam.getValue(); 
		JSONObject submittedJson = new JSONObject(input);
		
		PropSheet propSheet = resource.getPropSheet();
		String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");

		// A property is created when the sheet has no value object under the submitted name, and
		// updated otherwise.
		PropValue propValue = propSheet.getPropValueObject(name);
		if (propValue == null) {
			PropSheetResource.getInstance().createPropValue(new PropSheetParam(propSheet), submittedJson);
		}
		else {
			PropSheetResource.getInstance().updatePropValue(new PropSheetParam(propSheet), name, submittedJson);
		}
		
		return toJSON(resource);
	}
	
	/**
	 * The {propertyName:.+} pattern lets a property name contain slashes. The value is cleared by
	 * setting it to null.
	 */
	@DELETE
	@Path("/{resourceId}/deleteProperty/{propertyName:.+}")
	public void deletePropValue(@PathParam("resourceId") ResourceParam resourceParam, 
								@PathParam("propertyName") String propertyName) throws Exception {
		Resource resource = resourceParam.getValue(); 
		resource.getPropSheet().setPropValue(propertyName, null);
	}
	
	@GET
	@Path("/teamInheritence/{parentResource}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getTeamInheritenceForResourceWithParent(@PathParam("parentResource") ResourceParam resourceParam) throws Exception  {
    	JSONArray result = new JSONArray();
    	
    	Resource resource = resourceParam.getValue();  
    	
    	List<ResourceForTeam> teams = new ArrayList<ResourceForTeam>();
    	
    	// Without a resource the list stays empty and an empty array is returned.
    	if(resource != null){
    		teams = SecurityConfiguration.getResourceFactory().getResourceTeamMappings(resource.getSecurityResource());
    	}

         for (ResourceForTeam resourceTeam : teams) {
        	 TeamSpace team = resourceTeam.getTeamSpace();
        	 // The team with this fixed id is left out of the result; every other mapping is
        	 // listed with its team and, when present, its role.
        	 if (!team.getId().equals("20000000000000000000000100000000")) {
        		 JSONObject entry = new JSONObject();
	             entry.put("teamId", team.getId());
	             entry.put("teamLabel", team.getName());
	             SecurityResourceRole resourceRole = resourceTeam.getResourceRole();
	             if (resourceRole != null) {
	             	entry.put("resourceRoleLabel", resourceRole.getName());
	             	entry.put("resourceRoleId", resourceRole.getId());
	             }
	             result.put(entry);
             }	
		}
        return result; 
    }
	
	@PUT 
    @Path("/{resource}/batch")
    public JSONArray batchSaveResource(@PathParam("resource") ResourceParam resourceParam, String input) throws Exception {
		Resource resource = resourceParam.getValue();
		JSONArray arrayJson = new JSONArray(input);
		
		List<Resource> results = new ArrayList<Resource>();
		// ResourceBatchUpdater applies the array of changes under this resource and returns the
		// resources it touched, rendered at BASIC level.
		results = new ResourceBatchUpdater(resource, arrayJson).update();

		return toJSON(results, JSONOutputType.BASIC); 
	}
	
	@PUT 
    public JSONObject saveResource(String input) throws Exception {
		JSONObject submittedJson = new JSONObject(input);
		
		// Creates or updates from the body, depending on whether it has an existingId, with name
		// checks and inheritance left enabled and no role cache.
		Resource resource = createResourceFromJSON(submittedJson, false, false, null);
		
		// Only create default children if the resource was just created.
		if (resource.getSecurityResource().isNew()) {
            // isNew on the security resource tells a fresh creation from an update of an existing
            // resource.
            resource.createDefaultChildren();
		}

		// Inheritance is applied after the children exist, so the default children receive it too.
		resource.applyInheritance();
		// Flushing pushes the pending Hibernate changes to the database before
		// ResourceSyncService.syncResource runs on this resource.
		UDTxManagerLookup.get().getSession().flush();
        ResourceSyncService.getInstance().syncResource(resource);

		return toJSON(resource, new JSONOutputType[] {JSONOutputType.BASIC,
		                                            JSONOutputType.EXTENDED});
	}

	/**
	 * @param submittedJson
	 * @return Created resource
	 * @throws JSONException
	 * @throws Exception
	 */
	public Resource createResourceFromJSON(JSONObject submittedJson, boolean skipNameCheck, boolean skipApplyInheritance, Map<String, ResourceRole> roleMap)
			throws JSONException, Exception {
		
		// Missing keys are read as null, so an update that omits name or description writes null
		// into them.
		String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
		String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");

		JSONArray teamMappings = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "teamMappings");
		
		String impersonationUser = JSONUtilities.getStringFromJsonObject(submittedJson, "impersonationUser");
		String impersonationGroup = JSONUtilities.getStringFromJsonObject(submittedJson, "impersonationGroup");
		String impersonationPassword = JSONUtilities.getStringFromJsonObject(submittedJson, "impersonationPassword");
		// Boolean.valueOf turns the text into true only for "true" in any case; a missing key or
		// any other text gives false.
		Boolean impersonationUseSudo = Boolean.valueOf(JSONUtilities.getStringFromJsonObject(submittedJson, "impersonationUseSudo"));
		Boolean impersonationForce = Boolean.valueOf(JSONUtilities.getStringFromJsonObject(submittedJson, "impersonationForce"));
		
		Agent agent = null;
		UUID agentId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "agentId");
		if (agentId != null) {
			agent = AgentFactory.getInstance().getAgentForId(agentId);
		}
        AgentPool agentPool = null;
        UUID agentPoolId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "agentPoolId");
        if (agentPoolId != null) {
            agentPool = AgentFactory.getInstance().getAgentPoolForId(agentPoolId);
        }
		
		// parentIds, when present, lists one parent per resource to create, and the loop below
		// runs once per parent. Otherwise a single parentId is used, or null for a top-level
		// resource.
		List<Resource> parentList = new ArrayList<Resource>();
		JSONArray parentIds = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "parentIds");
		if (parentIds == null) {
			Resource parent = null;
			UUID parentId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "parentId");
			if (parentId != null) {
				parent = ResourceFactory.getInstance().getResourceForId(parentId);
			}
			parentList.add(parent);
		}
		else {
			for (int i = 0; i < parentIds.length(); i++) {
				parentList.add((new ResourceParam(parentIds.getString(i))).getValue());
			}
		}
		
		ResourceRole role = null;
		UUID roleId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "roleId");
		String roleName = JSONUtilities.getStringFromJsonObject(submittedJson, "roleName");
		// Both flags are false unless the key holds a true boolean.
		Boolean dynamic = Boolean.TRUE.equals(JSONUtilities.getBooleanFromJsonObject(submittedJson, "dynamic"));
		Boolean agentPlaceholder = Boolean.TRUE.equals(JSONUtilities.getBooleanFromJsonObject(submittedJson, "agentPlaceholder"));
		// The role is chosen by precedence: roleId, then roleName, then the dynamic-group role,
		// then the agent-placeholder role; with none of these the role stays null.
		if (roleId != null) {
			role = ResourceFactory.getInstance().getResourceRoleForId(roleId);
		} else if (roleName != null) {
			// roleMap caches name lookups across calls, e.g. during an import. A name that
			// resolves to null is cached as null too.
			if (roleMap != null) {
				if (roleMap.containsKey(roleName)) {
					role = roleMap.get(roleName);
				} else {
					role = ResourceFactory.getInstance().getResourceRoleForName(roleName);
					roleMap.put(roleName, role);
				}
			} else {
				role = ResourceFactory.getInstance().getResourceRoleForName(roleName);
			}
 			
		} else if (dynamic != null && dynamic) {
			role = ResourceSyncService.getInstance().getDynamicGroupRole();
		} else if (agentPlaceholder) {
			role = ResourceSyncService.getInstance().getAgentPlaceholderRole();
		}
		// Must run before any resource is created, so a role for a deleted component fails the
		// request before changes are made.
		checkRoleForDeletedComponent(role);
		
		Boolean prototype = Boolean.TRUE.equals(JSONUtilities.getBooleanFromJsonObject(
		        submittedJson, "prototype"));
		String prototypeIterations = JSONUtilities.getStringFromJsonObject(
		        submittedJson, "prototypeIterations");
		
		ResourceTemplate resourceTemplate = null;
		UUID resourceTemplateId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "resourceTemplateId");
		if (resourceTemplateId != null) {
		    resourceTemplate = ResourceFactory.getInstance().getResourceTemplateForId(resourceTemplateId);
		}
        
        Tag componentTag = null;
        UUID tagId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "componentTagId");
        if (tagId != null) {
            componentTag = TagFactory.getInstance().getTagForId(tagId);
        }
		
		// Only the resource handled in the last loop iteration is returned. With several parentIds
		// and no existingId, each iteration creates its own resource.
		Resource resource = null;

		for (Resource parent : parentList) {
			// Only resources with a parent can inherit team. The flag defaults to true when the
			// key is absent, so a child created without the key inherits.
			Boolean inheritTeam = false;
			if (parent != null) {
			    inheritTeam = Boolean.valueOf(JSONUtilities.getStringFromJsonObject(submittedJson, "inheritTeam"));
				if (!submittedJson.has("inheritTeam")) {
					inheritTeam = true;
				}
			}

			// With existingId the resource is loaded and updated; otherwise a new one is created.
			// A missing existingId therefore always creates.
			UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");
			boolean creating = false;
			if (existingId != null) {
				resource = ResourceFactory.getInstance().getResourceForId(existingId);
				resource.setName(name);
				
				// An update without the dynamic flag strips an existing Dynamic Group role. A
				// submitted role of that name is dropped as well, so it is not set again below.
				if (!dynamic && resource.getRole() != null &&
						resource.getRole().getName().equals("Dynamic Group")) {
				    resource.setResourceRole(null, null);
				    if (role != null && role.getName().equals("Dynamic Group")) {
				        role = null;
				    }
				}
				
				// Team mappings are written only when the resource does not inherit team.
				if (!inheritTeam) {
                    saveTeamMappings(resource, teamMappings);
				}
			}
			else {
			    // The security resource is created first so its team mappings exist before the
			    // resource is created against it.
			    SecurityResource secResource 
			            = FactoryLookup.getResourceFactory().createResourceForSecured(Resource.class, name);
			    
			    if (!inheritTeam) {
                    createTeamMappings(secResource, teamMappings);
			    }
				
				// The prototype flag is set only on creation; updates keep the stored value.
				resource = ResourceFactory.getInstance().createResource(name, parent, 
				        resourceTemplate, secResource, skipNameCheck);
				resource.setPrototype(prototype);
				
				creating = true;
			}
			
			// At most one link is set, in the order agent, agent pool, component tag; updates that
			// send none leave the existing link as it is.
			if (agent != null) {
				resource.setAgent(agent);
			} else if (agentPool != null) {
				resource.setAgentPool(agentPool);
			} else if (componentTag != null) {
			    resource.setComponentTag(componentTag);
			}
			
			// Setting the role also makes the role's property sheet available, which is then
			// filled from roleProperties when the body has them.
			if (role != null) {
				resource.setResourceRole(role, null);
				
				PropSheet propertiesForRole = resource.getPropertiesForRole();
				
				JSONObject rolePropertiesJson = JSONUtilities.
				        getJsonObjectFromJsonObject(submittedJson, "roleProperties");
				if (rolePropertiesJson != null) {
				    PropSheetResource.getInstance().setPropSheetValuesFromJson(propertiesForRole, 
				            rolePropertiesJson);
				}
				
				// For agent placeholders the submitted agentNamePatterns text is stored as a role
				// property.
				if (agentPlaceholder) {
					String agentNamePatterns = JSONUtilities.getStringFromJsonObject(submittedJson, "agentNamePatterns");
					propertiesForRole.setPropValue("agentNamePatterns", agentNamePatterns);
				}
			}
			else if (resource.getRole() != null){
				// Sending no role on an update clears the resource's current role.
				resource.setResourceRole(null, null);
			}
			
			resource.setDescription(description);
			resource.setImpersonationUser(impersonationUser);
			resource.setImpersonationGroup(impersonationGroup);
			// The password is changed only when the key is present, so bodies without it, such as
			// exports, keep the stored password.
			if (submittedJson.has("impersonationPassword")) {
			    resource.setImpersonationPassword(impersonationPassword);
			}
			resource.setImpersonationSudo(impersonationUseSudo);
			resource.setImpersonationForce(impersonationForce);
			
			// isPrototype is read from the resource, so for an update the stored flag decides
			// whether iterations are saved.
			if (resource.isPrototype()) {
				resource.setPrototypeIterations(prototypeIterations);
			}
			
			if (parent != null) {
				boolean alreadyInheritTeam = resource.isInheritTeam();
				// Team inheritance is touched only when the flag actually changes. Turning it on
				// applies inheritance at once unless the caller asked to skip that.
				if (alreadyInheritTeam != inheritTeam) {
					resource.setInheritTeam(inheritTeam);
					if (inheritTeam && !skipApplyInheritance) {
						resource.applyInheritance();
					}
				}
		    }
		}
		
		return resource;
	}

	/**
	 * Creates a resource of the template under the parent from its exported JSON (see
	 * getRecursiveExportJson); the children in it are left to the caller.
	 */
	public Resource importResourceForTemplate(JSONObject resourceJson, ResourceTemplate template, Resource parent)
	        throws Exception {
	    // The input is copied through its string form so the caller's JSON is not changed. The
	    // added template and parent ids make createResourceFromJSON create a new resource under
	    // that parent, and the "path" key is never read.
	    JSONObject submittedJson = new JSONObject(resourceJson.toString());
	    submittedJson.put("resourceTemplateId", template.getId().toString());
	    if (parent != null) {
	        submittedJson.put("parentId", parent.getId().toString());
	    }
	    return createResourceFromJSON(submittedJson, false, false, null);
	}

	/**
	 * Sets the resource's settings from its exported JSON (see getRecursiveExportJson); the
	 * children in it are left to the caller.
	 */
	public Resource updateResource(JSONObject resourceJson, Resource resource) throws Exception {
	    JSONObject submittedJson = new JSONObject(resourceJson.toString());
	    // existingId makes createResourceFromJSON update this resource. The current parent is
	    // passed back so the parent branch runs and the team-inheritance flag is honoured, instead
	    // of being treated as top-level.
	    submittedJson.put("existingId", resource.getId().toString());
	    if (resource.getParent() != null) {
	        submittedJson.put("parentId", resource.getParent().getId().toString());
	    }
	    return createResourceFromJSON(submittedJson, false, false, null);
	}

	/**
	 * The resource and, under "children", its children in the template, recursively, in the form
	 * createResourceFromJSON reads: role by name, no ids, agents or passwords.
	 */
	public JSONObject getRecursiveExportJson(Resource resource, ResourceTemplate template) throws Exception {
	    // Each level holds only settings that createResourceFromJSON reads back, plus the path.
	    // The password key is absent, so importing or updating from it keeps the stored password.
	    JSONObject result = new JSONObject();
	    result.put("name", resource.getName());
	    result.put("path", resource.getPath());
	    result.put("description", resource.getDescription());
	    result.put("impersonationUser", resource.getImpersonationUser());
	    result.put("impersonationGroup", resource.getImpersonationGroup());
	    result.put("impersonationUseSudo", resource.isImpersonationSudo());
	    result.put("impersonationForce", resource.isImpersonationForce());
	    result.put("prototype", resource.isPrototype());
	    if (resource.isPrototype()) {
	        result.put("prototypeIterations", resource.getPrototypeIterations());
	    }
	    if (resource.getRole() != null) {
	        result.put("roleName", resource.getRole().getName());
	        // Role properties are exported as a plain name-to-value object from the role's
	        // property map and read back through roleProperties.
	        result.put("roleProperties", new JSONObject(resource.getPropertiesForRole().getPropMap()));
	    }
	    JSONArray children = new JSONArray();
	    // Children are limited to those in the template, and the recursion depth equals the depth
	    // of the template's subtree.
	    for (Resource child : ResourceFactory.getInstance().getChildren(resource, template)) {
	        children.put(getRecursiveExportJson(child, template));
	    }
	    result.put("children", children);
	    return result;
	}

	/**
	 * A COMPONENT role must still name an existing component; its name is looked up as a component
	 * name and a missing one fails the request.
	 */
	private void checkRoleForDeletedComponent(ResourceRole role) {
		if (role != null && role.getSpecialType() != null && role.getSpecialType()
				.equals(ResourceRole.ResourceRoleSpecialType.COMPONENT)) {
			Component component = DeployConfigFactory.getInstance().getComponentForName(role.getName());
			if (component == null) {
				throw new TranslatableException("Cannot create a resource with a deleted component as its role.");
		    }
		}
	}
	
	@PUT
    @Path("/sync")
    @Produces(MediaType.APPLICATION_JSON)
    public void syncResources() throws Exception {
	    // Runs ResourceSyncService's full sync; the GET /sync endpoint below syncs only the
	    // top-level resources.
	    ResourceSyncService.getInstance().runFullSync();
    }
	
	@PUT
    @Path("/addFromTemplate")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject addTemplateToResource(String input) throws Exception {
	    JSONObject json = new JSONObject(input);
	    // Adds a new resource built from the template under the target resource; applyTemplate
	    // instead syncs the target itself with the template.
	    return applyTemplateToResource(json, true);
    }
	
	@PUT
    @Path("/applyTemplate")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject applyTemplateToResource(String input) throws Exception {
	    JSONObject json = new JSONObject(input);
	    return applyTemplateToResource(json, false);
    }
	
	/**
	 * Both template endpoints build a property context from the template's property definitions
	 * and then create or sync. They return the target resource's JSON in both cases, not a newly
	 * created resource.
	 */
	private JSONObject applyTemplateToResource(JSONObject json, 
	        boolean createTopResource) throws Exception {
	    String resourceTemplateId = JSONUtilities.getStringFromJsonObject(json, "resourceTemplateId");
        ResourceTemplate resourceTemplate = new ResourceTemplateParam(resourceTemplateId).getValue();
        
        String targetResourceId = JSONUtilities.getStringFromJsonObject(json, "targetResourceId");
        Resource resource = new ResourceParam(targetResourceId).getValue();
        
        PropertyContext propertyContext = PropertyContext.create();
        PropSheet propSheet = propertyContext.getPropSheet();
        propSheet.setPropSheetDef(resourceTemplate.getPropSheetDef());
        // Each template property is read from the body key "p_" plus its name, e.g. "p_port", and
        // falls back to the definition's default value when absent.
        for (PropDef propDef : resourceTemplate.getPropSheetDef().getPropDefList()) {
            String submittedValue = JSONUtilities.getStringFromJsonObject(json, "p_" + propDef.getName());
            if (submittedValue == null) {
                submittedValue = propDef.getDefaultValue();
            }
            
            propSheet.setPropValue(propDef.getName(), submittedValue);
        }
        
        if (createTopResource) {
            // getString throws when "name" is missing, so adding from a template requires a name
            // for the new resource.
            String nameOverride = json.getString("name");
            ResourceSyncService.getInstance().createResourceFromTemplate(
                    nameOverride, resource, resourceTemplate, propertyContext);
        }
        else {
            ResourceSyncService.getInstance().syncResourceWithTemplate(
                    resource, resourceTemplate, propertyContext);
        }
        
	    return toJSON(resource);
	}
	
	@GET
    @Path("/{resourceId}/prototypeCheck")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getResourcePrototypeCheck(@PathParam("resourceId") ResourceParam resourceParam) 
    		throws Exception {
		Resource resource = resourceParam.getValue();
		
		// Lists the resources that conflict with making this resource a prototype;
		// convertToPrototype deletes exactly these.
		List<Resource> conflictingResources = ResourceFactory.getInstance().getConflictingResourcesForPrototypeCheck(resource);

		return toJSON(conflictingResources);
	}
	
	@PUT
	@Path("/{resourceId}/convertToPrototype")
	public void convertToPrototype(@PathParam("resourceId") ResourceParam resourceParam) {
		Resource resource = resourceParam.getValue();
		
		// Every conflicting resource is deleted before the prototype flag is set.
		List<Resource> conflictingResources = ResourceFactory.getInstance().getConflictingResourcesForPrototypeCheck(resource);
		for (Resource conflictingResource : conflictingResources) {
			ResourceFactory.getInstance().deleteResource(conflictingResource);
		}
		resource.setPrototype(true);
	}
	
	@PUT
	@Path("/{resourceId}/inactivate")
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject inactivateResource(@PathParam("resourceId") ResourceParam resourceParam) 
					throws Exception {
		Resource resource = resourceParam.getValue();
		// Only the active flag changes; getFilteredResources then leaves the resource out of
		// filtered trees.
		resource.setActive(false);
		return new JSONObject();
	}
	
	@PUT
	@Path("/{resourceId}/activate")
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject activateResource(@PathParam("resourceId") ResourceParam resourceParam)
					throws Exception {
		Resource resource = resourceParam.getValue();
		resource.setActive(true);
		return new JSONObject();
	}
	
	@GET
    @Path("/{resourceId}/tag")
    public JSONArray getTags(@PathParam("resourceId") ResourceParam resourceParam) throws Exception {
        Resource resource = resourceParam.getValue();

        return new TagResource().toJSON(resource.getTags(), JSONOutputType.BASIC);
    }
	
	@PUT
    @Path("/{resourceId}/tag")
    @Consumes(MediaType.APPLICATION_JSON)
    public void addTag(@PathParam("resourceId") ResourceParam resourceParam, String input)
    		throws JSONException {
        Resource resource = resourceParam.getValue();        
        JSONObject submittedJson = new JSONObject(input);
        String tagName = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        
        // Tags are looked up by name within the Resource class. An unknown name creates the tag
        // from the body's color and description.
        Tag tag = TagFactory.getInstance().getTagForName(Resource.class, tagName);
        if (tag == null) {
            String tagColor = JSONUtilities.getStringFromJsonObject(submittedJson, "color");
            String tagDescription = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
            tag = TagFactory.getInstance().createTag(Resource.class, tagName, tagColor, tagDescription);
        }
        
        // Adding a tag the resource already has is reported as an error instead of being ignored.
        if (!resource.getTags().contains(tag)) {
        	resource.addTag(tag);
        }
        else {
        	throw new TranslatableException("The Resource already contains the Tag: %s", tagName);
        }
    }
	
	@DELETE
    @Path("/{resourceId}/tag/{tagId}")
    public void removeTag(@PathParam("resourceId") ResourceParam resourceParam, @PathParam("tagId") TagParam tagParam) {
        Resource resource = resourceParam.getValue();
        Tag tag = tagParam.getValue();
        resource.removeTag(tag);
    }
	
	/**
	 * Moves the listed resources under the destination, renaming any listed in "renames". Every
	 * check runs before the first move, so a failing check leaves all resources where they were.
	 */
	@PUT
	@Path("/moveTo/{destinationId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response moveResources(@PathParam("destinationId") ResourceParam destinationParam,
						String input) throws JSONException, UIException, IOException {
		Resource destination = destinationParam.getValue();
		// The destination must grant Manage Children; the sources are checked separately in
		// checkResourceCreationAllowed.
		if (!destination.hasAction("Manage Children")) {
            throw new TranslatableException("Insufficient permissions to add to "
                    + "resource \"%s\".", destination.getPath());
		}
		JSONObject submittedJson = new JSONObject(input);
		JSONArray sourcesJsonArray = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "sources");
		if (sourcesJsonArray == null) {
            throw new TranslatableException("Expected to receive an object containing a "
                    + "member \"sources\", but no such member was found.");
		}
		
		// "renames" maps resource id strings to new names. A key that is not a UUID makes
		// UUID.fromString throw.
		Map<UUID, String> renames = new HashMap<UUID, String>();
		if (submittedJson.has("renames")) {
			JSONObject renameObj = submittedJson.getJSONObject("renames");
			Iterator<String> keys = renameObj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				renames.put(UUID.fromString(key), renameObj.getString(key));
			}
		}
		
		// Sources nested inside other selected sources are dropped, so they move along with their
		// selected ancestor.
		List<Resource> sources = resolveResources(sourcesJsonArray);
		
		checkResourceCreationAllowed(sources, destination, renames);
		
		// A renamed source is renamed and moved in one call; the others are only moved.
		for (Resource source : sources) {
			if (renames.containsKey(source.getId())) {
				source.updateNameAndParent(renames.get(source.getId()), destination);
			}
			else {
				source.setParent(destination);
			}
		}
		
		return Response.ok().build();
	}
	
	/**
	 * Moves one resource under a new parent, with the checks of moveResources.
	 */
	public Response moveResource(ResourceParam resourceParam, ResourceParam destinationParam) {
		Resource destination = destinationParam.getValue();
		if (!destination.hasAction("Manage Children")) {
            throw new TranslatableException("Insufficient permissions to add to "
                    + "resource \"%s\".", destination.getPath());
		}
		Resource source = resourceParam.getValue();
		checkResourceCreationAllowed(Collections.singletonList(source), destination, new HashMap<UUID, String>());
		source.setParent(destination);
		return Response.ok().build();
	}
	
	@PUT
	@Path("/copyTo/{destinationId}")
	@Produces(MediaType.APPLICATION_JSON)
	public JSONArray copyResources(@PathParam("destinationId") ResourceParam destinationParam,
						String input) throws Exception {
		Resource destination = destinationParam.getValue();
		// Same permission, sources and rename handling as moveResources, but the sources are
		// copied into the destination's template, and the created resources are returned.
		if (!destination.hasAction("Manage Children")) {
            throw new TranslatableException("Insufficient permissions to add to "
                    + "resource \"%s\".", destination.getPath());
		}
		JSONObject submittedJson = new JSONObject(input);
		JSONArray sourcesJsonArray = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "sources");
		Map<UUID, String> renames = new HashMap<UUID, String>();
		if (submittedJson.has("renames")) {
			JSONObject renameObj = submittedJson.getJSONObject("renames");
			Iterator<String> keys = renameObj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				renames.put(UUID.fromString(key), renameObj.getString(key));
			}
		}
		
		if (sourcesJsonArray == null) {
            throw new TranslatableException("Expected to receive an object containing a "
                    + "member \"sources\", but no such member was found.");
		}
		
		List<Resource> sources = resolveResources(sourcesJsonArray);
		checkResourceCreationAllowed(sources, destination, renames);
		
		Set<Resource> created = ResourceFactory.getInstance().copyResources(
		        sources, destination, destination.getResourceTemplate(), renames);
		
		return toJSON(created);
	}
	
	/**
	 * Validates a move or copy of each source under the destination and throws at the first
	 * failure. A source's name is its rename when one is given. The checks are, in order: edit
	 * permission, name clash with an existing child, name clash among the sources, a cycle, and
	 * the agent and component placement rules.
	 */
	private void checkResourceCreationAllowed(List<Resource> sources, Resource destination,
			Map<UUID, String> nameOverrides) {
		Set<String> highLevelNames = new HashSet<String>();
		for (Resource source : sources) {
			String resName = source.getName();
			if (nameOverrides.containsKey(source.getId())) {
				resName = nameOverrides.get(source.getId());
			}
			
			if (!source.hasAction("Edit Basic Settings")) {
                throw new TranslatableException(
                        "Insufficient permissions to move resource \"%s\".",
                        source.getPath());
            } 
			if (destination.getChildByName(resName) != null) {
                throw new TranslatableException(
                        "The destination resource group already contains a resource group with the "
                                + "name %s.", resName);
            } 
			// Example: two sources both named "web" with no rename; the first passes, and the
			// second throws because the name was already seen.
			if (highLevelNames.contains(resName)) {
                throw new TranslatableException(
                        "At least two of the resources of the selected resources share the conflicting "
                                + "name %s", resName);
            }
			highLevelNames.add(resName);
			// A source that is an ancestor of the destination would become its own descendant.
			if (source.isAncestorOf(destination)) {
                throw new TranslatableException(
                        "Illegal action: Moving %s into %s would cause infinite recursion.", resName,
                        destination.getName());
            }
			
			// Fail if lower level resources contain agents, and we're moving them under an agent
			List<Resource> resourcesWithAgents = ResourceFactory.getInstance().getAllLowerLevelResourcesWithAgents(source);
			// A source subtree holding agent resources may not be placed anywhere under a resource
			// that already resolves an agent.
			if (resourcesWithAgents.size() > 0 && destination.resolveAgent() != null) {
				throw new TranslatableException("Illegal action: Agent resources cannot be added as children of an existing agent resource.");
			}
			
			// Fail if moving a resource with component roles out of an agent tree.
			List<Resource> childrenWithComponentRole = ResourceFactory.getInstance().getChildrenWithComponentRoles(source);
			// Leaving an agent tree, i.e. the source's parent resolves an agent but the
			// destination does not, is refused when the source has children with component roles.
			if (destination.resolveAgent() == null && source.getParent() != null && source.getParent().resolveAgent() != null) {
				if (childrenWithComponentRole.size() > 0) {
					throw new TranslatableException("Illegal action: Component resources must have an agent resource in their ancestors.");
				}
			}
		}
	}
	
	/**
	 * Resolves resources from the source list and removes any resources who are recursive children.
	 */
	private List<Resource> resolveResources(JSONArray jsonArray) throws JSONException {
		// Each array element must be an object with an "id"; the resources are loaded in the
		// array's order.
		List<Resource> result = new ArrayList<Resource>();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject sourceJsonObject = jsonArray.getJSONObject(i);
			UUID sourceId = JSONUtilities.getUUIDFromJsonObject(sourceJsonObject, "id");
			result.add(ResourceFactory.getInstance().
					getResourceForId(sourceId));
		}
		List<Resource> children = new ArrayList<Resource>();
		for (Resource resource : result) {
			children.addAll(resource.getRecursiveChildList());
		}
		// Example: selecting folder A and its child A/B leaves only A, because B is among A's
		// recursive children.
		result.removeAll(children);
		return result;
	}
	
	@DELETE
	@Path("/{resourceId}")
	public void deleteResource(@PathParam("resourceId") ResourceParam resourceParam) 
					throws Exception {
		Resource resource = resourceParam.getValue();
		ResourceFactory.getInstance().deleteResource(resource);
	}
	
	@DELETE
    @Path("/bulk")
    public void deleteBulkResources(String input) throws Exception {

        // The body is an array of resource id strings, and each is deleted in turn through
        // deleteResource.
        JSONArray resourceIds = new JSONArray(input);
        for (int i = 0; i < resourceIds.length(); i++) {
        	deleteResource(new ResourceParam(resourceIds.getString(i)));
        }
    }
	
	@PUT
	@Path("/{resourceId}/autoConfigure/{commandId}")
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject autoConfigureResource(@PathParam("resourceId") ResourceParam resourceParam, 
					@PathParam("commandId") CommandParam commandParam) throws Exception {
		
		// Runs the auto-configure command on the resource and returns the discovery execution
		// record; compareConfig below runs the compare-config command the same way.
		DiscoveryExecutionRecord record = 
				DiscoveryExecutionService.getInstance().runAutoConfigureCommand(resourceParam.getValue(), 
										commandParam.getValue());
		
		return new ResourceDiscoveryExecutionResource().toJSON(record);
	}
	
	@PUT
	@Path("/{resourceId}/compareConfig/{commandId}")
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject compareResourceConfig(@PathParam("resourceId") ResourceParam resourceParam, 
					@PathParam("commandId") CommandParam commandParam) throws Exception {
		
		DiscoveryExecutionRecord record = 
			DiscoveryExecutionService.getInstance().runCompareConfigCommand(resourceParam.getValue(), 
											commandParam.getValue());
		
		return new ResourceDiscoveryExecutionResource().toJSON(record);
	}
	
	@PUT
	@Path("/{resourceId}/savePropertiesForRole/{roleId}")
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject savePropertiesForRole(@PathParam("resourceId") ResourceParam resourceParam,
										@PathParam("roleId") ResourceRoleParam resourceRoleParam,
										String input) throws Exception {
		
		Resource resource = resourceParam.getValue();
		ResourceRole resourceRole = resourceRoleParam.getValue();
		
		// The role's property sheet is found on the resource by the role's definition. A resource
		// without that role gets a translated error.
		PropSheetDef propSheetDef = resourceRole.getPropSheetDef();
		PropSheet propSheet = resource.getPropSheetGroup().getPropSheet(propSheetDef);
		
		if (propSheet == null) {
			throw new TranslatableException("Could not find the specified role on"
					+ " the resource. Please verify your resource path and role name.");
		}
		
		Map<String, String> properties = new HashMap<String, String>();
		JSONObject submittedProperties = new JSONObject(input);
		
		//Set the property values in propSheet.
		Iterator<?> propNames = submittedProperties.keys();
		// Each submitted key must name a definition of the role, or the request fails. Secure
		// definitions go through setSecurePropValue and the rest through setPropValue.
		while (propNames.hasNext()) {
			String propName = (String) propNames.next();
			String propValue = JSONUtilities.getStringFromJsonObject(
					submittedProperties, propName);
			PropDef propDef = propSheetDef.getPropDef(propName);
			if (propDef == null) {
				throw new TranslatableException("Could not find a property with name "
						+ propName + ". Please verify that you are using the correct property name." 
						+ " The property name may be different from the label.");
			}
			
			if (propDef.isSecure()) {
				propSheet.setSecurePropValue(propName, propValue);
			}
			else {
				propSheet.setPropValue(propName, propValue);
			}
			
			properties.put(propName, propValue);
		}
		
		// After the per-key sets, the whole submitted map is also applied to the sheet in one
		// setPropValues call.
		propSheet.setPropValues(properties);
		
		return new JSONObject();
	}	
	
	@GET
	@Path("/{resourceParam}/variance")
	@Produces(MediaType.APPLICATION_JSON)
	public JSONArray getVarianceForResource(@PathParam("resourceParam") ResourceParam resParam)
			throws ClientProtocolException, IOException, JSONException {
		// The variance endpoints pass the resource parameters, and any versions, to the
		// configuration manager returned by ConfigurationManagerLookup, which supplies the JSON
		// array.
		return ConfigurationManagerLookup.get().getVarianceStringFromConfigManagementServer(resParam);
	}
	
	@GET
	@Path("/{resourceParam}/variance/{resourceParamTwo}")
    @Produces(MediaType.APPLICATION_JSON)
	public JSONArray getVarianceDiffForResources(
			@PathParam("resourceParam") ResourceParam res1Param,
			@PathParam("resourceParamTwo") ResourceParam res2Param)
					throws ClientProtocolException, IOException, JSONException {
		return ConfigurationManagerLookup.get().getFingerprintDiffFromConfigManagementServer(res1Param, res2Param);
	}
	
	@GET
	@Path("/{resourceParam}/{resourceVersion}/variance/{resourceParamTwo}/{resourceVersionTwo}")
	@Produces(MediaType.APPLICATION_JSON)
	public JSONArray getVarianceDiffForResourcesBothVersioned(
			@PathParam("resourceParam") ResourceParam res1Param,
			@PathParam("resourceVersion") String resourceVersion,
			@PathParam("resourceParamTwo") ResourceParam res2Param,
			@PathParam("resourceVersionTwo") String resourceVersionTwo)
					throws ClientProtocolException, IOException, JSONException {
		// The four diff variants differ only in which sides carry a version in the path: both, the
		// first only, the second only, or neither.
		return ConfigurationManagerLookup.get().
				getFingerprintDiffFromConfigManagementServer(res1Param, resourceVersion, 
						res2Param, resourceVersionTwo);
	}

	@GET
	@Path("/{resourceParam}/{resourceVersion}/variance/{resourceParamTwo}")
	@Produces(MediaType.APPLICATION_JSON)
	public JSONArray getVarianceDiffForResourcesFirstVersioned(
			@PathParam("resourceParam") ResourceParam res1Param,
			@PathParam("resourceVersion") String resourceVersion,
			@PathParam("resourceParamTwo") ResourceParam res2Param)
					throws ClientProtocolException, IOException, JSONException {
		return ConfigurationManagerLookup.get().
				getFingerprintDiffFromConfigManagementServer(res1Param, resourceVersion, res2Param);
	}

	@GET
	@Path("/{resourceParam}/variance/{resourceParamTwo}/{resourceVersionTwo}")
	@Produces(MediaType.APPLICATION_JSON)
	public JSONArray getVarianceDiffForResourcesSecondVersioned(
			@PathParam("resourceParam") ResourceParam res1Param,
			@PathParam("resourceParamTwo") ResourceParam res2Param,
			@PathParam("resourceVersionTwo") String resourceVersionTwo)
					throws ClientProtocolException, IOException, JSONException {
		return ConfigurationManagerLookup.get().getFingerprintDiffFromConfigManagementServer(
				res1Param, res2Param, resourceVersionTwo);
	}
	
	@GET
	@Path("/{resourceParam}/configuration/versions")
	@Produces(MediaType.APPLICATION_JSON)
	public JSONArray getConfigurationVersions(@PathParam("resourceParam") ResourceParam resParam)
			throws JSONException, IOException {
		return ConfigurationManagerLookup.get().
				getVersionListFromConfigManagementServer(resParam);
	}
	
	   @GET
	    @Path("/sync")
	    public Response doResourceSync() {
	        // Syncs the top-level resources, unlike PUT /sync, which runs the full sync.
	        List<Resource> topLevelResources = ResourceFactory.getInstance().getTopLevelResources();
	        
	        ResourceSyncService.getInstance().syncResources(topLevelResources);
	        
	        return Response.ok().build();
	    }
	    
	    @GET
	    @Path("/updatePaths")
	    public String updateResourcePaths() {
	        // Recomputes every stored resource path and reports the elapsed wall time in
	        // milliseconds as plain text.
	        long start = System.currentTimeMillis();
	        
	        ResourceFactory.getInstance().updateAllResourcePaths();
	        
	        long end = System.currentTimeMillis();
	        return "Completed in " + (end - start) + "ms";
	    }
	    
	    @GET
	    @Path("/compare/{leftResourceId}/{rightResourceId}")
	    public JSONArray getResourceComparison(@PathParam("leftResourceId") ResourceParam leftResourceParam, 
	                                            @PathParam("rightResourceId") ResourceParam rightResourceParam)
	    throws Exception {
	        Resource leftResource = leftResourceParam.getValue();
	        Resource rightResource = rightResourceParam.getValue();
	        // Both subtrees are turned into maps keyed by path, each relative to its own root.
	        // compareResources pairs entries whose keys are equal, and the root sits under the
	        // empty key.
	        Map<String, ? extends ResourceBase> leftResources = leftResource.
	                getChildPathToResourceTreeMap(true, true, leftResource.getPath());
	        Map<String, ? extends ResourceBase> rightResources = rightResource.
	                getChildPathToResourceTreeMap(true, true, rightResource.getPath());
	        return compareResources(leftResources, rightResources);
	    }
	    
	    @GET
	    @Path("transientCompare/{leftResourceId}/{dialogueId}")
	    public JSONArray getTransientResourceComparison(@PathParam("leftResourceId") ResourceParam leftResourceParam, 
	                                                    @PathParam("dialogueId") String dialogueIdString) throws Exception {
            Resource leftResource = leftResourceParam.getValue();
            Map<String, ? extends ResourceBase> leftResources = leftResource.
                    getChildPathToResourceTreeMap(true, true, leftResource.getPath());
            
            // The dialogue id is used as a file name by the log service, so it must be a single
            // path element before any file is resolved.
            if (!isSinglePathElement(dialogueIdString)) {
                throw new TranslatableException("Invalid dialogue ID: %s", dialogueIdString);
            }
            
            AgentLogFileService agentLogFileService = ServiceRegistry.getInstance().getInstance(AgentLogFileService.class);
            File file = agentLogFileService.getLogFile(dialogueIdString, "compare.json");
            
            // compare.json in the dialogue's log folder holds a JSON array of transient resources
            // that describes the right-hand side.
            String compareJsonString = IO.readText(new FileReader(file));
            JSONArray compareJson = new JSONArray(compareJsonString);
            
            Map<String, ResourceBase<?>> rightResources = extractResourceMapFromJson(compareJson);
            return compareResources(leftResources, rightResources);
	    }

        /**
         * Accepts only a non-empty name that is not "." or "..", contains no slash, backslash or
         * NUL, and that File.getName returns unchanged.
         */
        private static boolean isSinglePathElement(String name) {
            return !StringUtils.isEmpty(name)
                    && !name.equals(".")
                    && !name.equals("..")
                    && name.indexOf('/') < 0
                    && name.indexOf('\\') < 0
                    && name.indexOf('\0') < 0
                    && new File(name).getName().equals(name);
        }

        /**
         * Flattens the transient resources into a map from relative path to resource. Each
         * top-level entry is appended to its own child list, so it is mapped together with its
         * children. A later entry with the same path replaces an earlier one.
         */
        public Map<String, ResourceBase<?>> extractResourceMapFromJson(JSONArray compareJson)
                throws JSONException {
            
            Map<String, ResourceBase<?>> rightResources = new HashMap<String, ResourceBase<?>>();
            List<TransientResource> transientResources = new TransientResourceFactory().createResourcesFromJson(compareJson);
            for (TransientResource transientResource : transientResources) {
                List<TransientResource> childrenResources = transientResource.getChildren();
                childrenResources.add(transientResource);
                
                for (TransientResource resource : childrenResources) {
                    String relativePath = resource.getRelativePath();
                    rightResources.put(relativePath, resource);
                }
            }
            return rightResources;
        }
	    
	    @POST
        @Path("/applyCompareChanges")
	    public Response applyResourceComparison(String input) throws Exception {
	        // The body is an array of changes applied in order; each has an "action" of copy,
	        // delete or applyProperties, and other actions are ignored.
	        JSONArray compareChanges = new JSONArray(input);
	        Set<Resource> createdResources = new HashSet<Resource>();
	        Set<String> deletedPaths = new HashSet<String>();
	        for (int i = 0; i < compareChanges.length(); i++) {
	            JSONObject compareChange = compareChanges.getJSONObject(i);
	            String action = compareChange.getString("action");
	            // copy makes a new resource with the source's name under the resource at
	            // parentPath, using the parent's template.
	            if (StringUtils.equals(action, "copy")) {
	                UUID sourceId = JSONUtilities.getUUIDFromJsonObject(compareChange, "sourceId");
	                Resource sourceResource = ResourceFactory.getInstance().getResourceForId(sourceId);
	                String parentPath = compareChange.getString("parentPath");
	                Resource parentResource = ResourceFactory.getInstance().getResourceForPath(parentPath);
	                Resource newResource = ResourceFactory.getInstance().createResourceFromCopy(
                            sourceResource.getName(), sourceResource, parentResource, 
                            parentResource.getResourceTemplate());
	                createdResources.add(newResource);
	            }
	            else if (StringUtils.equals(action, "delete")) {
	                String path = compareChange.getString("path");
	                boolean alreadyDeletedParent = false;
	                // A delete is skipped when its path equals or lies under a path already
	                // deleted in this request. The "/" suffix keeps "/ab" from matching a deleted
	                // "/a". The check only sees earlier entries, so a parent listed after its
	                // child is still deleted.
	                for (String deletedPath : deletedPaths) {
	                    if (path.equals(deletedPath) || path.startsWith(deletedPath + "/")) {
	                        alreadyDeletedParent = true;
	                    }
	                }
	                
	                if (!alreadyDeletedParent) {
	                    UUID id = JSONUtilities.getUUIDFromJsonObject(compareChange, "id");
	                    Resource resource = ResourceFactory.getInstance().getResourceForId(id);
	                    ResourceFactory.getInstance().deleteResource(resource);
	                    deletedPaths.add(resource.getPath());
	                }
	            }
                else if (StringUtils.equals(action, "applyProperties")) {
                    // applyProperties copies the source's custom properties and role properties
                    // onto the target, each only when both sheets exist.
                    UUID sourceId = JSONUtilities.getUUIDFromJsonObject(compareChange, "sourceId");
                    Resource sourceResource = ResourceFactory.getInstance().getResourceForId(sourceId);
                    UUID targetId = JSONUtilities.getUUIDFromJsonObject(compareChange, "targetId");
                    Resource targetResource = ResourceFactory.getInstance().getResourceForId(targetId);
                    PropSheet sourcePropSheet = sourceResource.getPropSheet();
                    PropSheet targetPropSheet = targetResource.getPropSheet();
                    if (sourcePropSheet != null && targetPropSheet != null) {
                        targetPropSheet.setPropValues(sourcePropSheet);
                    }
                    PropSheet sourceRolePropSheet = sourceResource.getPropertiesForRole();
                    PropSheet targetRolePropSheet = targetResource.getPropertiesForRole();
                    if (sourceRolePropSheet != null && targetRolePropSheet != null) {
                        targetRolePropSheet.setPropValues(sourceRolePropSheet);
                    }
                }
	        }
	        
	        // Default children are created once per copied resource, after all changes have been
	        // applied.
	        for (Resource res : createdResources) {
	            res.createDefaultChildren();
	        }
	        
	        return Response.ok().build();
	    }
	    
	@Override
	protected UDSecured getSecuredById(UUID id) {
		return ResourceFactory.getInstance().getResourceForId(id);
	}
	
    /**
     * Resolves a resource, possibly inside a template. An explicit template wins. Otherwise a
     * blueprint is used, and its application must be set before the blueprint's getValue is
     * called. Without either, the plain resource parameter is resolved.
     */
    public Resource getResourceForParams(ResourceParam resourceParam,
            ResourceTemplateParam templateParam,
            ResourceTemplateParam blueprintParam,
            ApplicationParam appParam) {
        if (templateParam != null) {
            ResourceTemplate template = templateParam.getValue();
            resourceParam.setTemplate(template);
        }
        else if (blueprintParam != null) {
            if (appParam != null) {
                blueprintParam.setApplication(appParam.getValue());
            }
            ResourceTemplate template = blueprintParam.getValue();
            resourceParam.setTemplate(template);
        }
        return resourceParam.getValue();
    }
	
	/**
	 * Merges two path-keyed resource maps into one tree of comparison nodes. Each node carries its
	 * path, a change type, the property diff report, both sides' JSON and its children. The array
	 * returned holds only the node for the empty root path.
	 */
	public JSONArray compareResources(Map<String, ? extends ResourceBase> leftResources,
                                        Map<String, ? extends ResourceBase> rightResources) 
    throws Exception {
            // Sort the paths.
            Set<String> allPathSet = new HashSet<String>(leftResources.keySet());
            allPathSet.addAll(rightResources.keySet());
            List<String> allPaths = new ArrayList<String>(allPathSet);
            // The case-insensitive sort puts each path before all paths that extend it, e.g.
            // "/web" before "/web/app", so a parent's node exists before its children are
            // attached.
            Collections.sort(allPaths, new Comparator<String>() {
                public int compare(String o1, String o2) {
                    int result = 0;
                    if (o1 != null && o2 != null) {
                        result = o1.toLowerCase().compareTo(o2.toLowerCase());
                    }
                    return result;
                }
            });
            
            // Build the JSON objects for each resource path, placing them in the
            // proper parent.
            JSONArray result = new JSONArray();
            Map<String, JSONObject> pathToJSONObject = new HashMap<String, JSONObject>();
            for (String path : allPaths) {
                // The type starts as EQUIVALENT and becomes PROPERTY_DIFFERENCE when the two sheet
                // lists differ. Presence then overrides it: a path only on the right is
                // RIGHT_ONLY, a path only on the left is LEFT_ONLY, and mismatched definition
                // types give PROP_DEF_MISMATCH.
                String pathChangeType = "EQUIVALENT";
                
                ResourceBase<?> left = leftResources.get(path);
                ResourceBase<?> right = rightResources.get(path);
                
                // Construct the list of propSheets for each resource
                List<PropSheet> leftPropSheets = new ArrayList<PropSheet>();
                List<PropSheet> rightPropSheets = new ArrayList<PropSheet>();
                
                if (left != null) {
                    leftPropSheets.add(left.getPropertiesForRole());
                    leftPropSheets.add(left.getPropSheet());
                }
                if (right != null) {
                    rightPropSheets.add(right.getPropertiesForRole());
                    rightPropSheets.add(right.getPropSheet());
                }
                
                // Do the actual property comparison.
                PropSheetDiffReport propSheetDiffReport = new PropSheetDiffReport(leftPropSheets, rightPropSheets);
                
                if (!propSheetDiffReport.arePropSheetsEquivalent()) {
                    pathChangeType = "PROPERTY_DIFFERENCE";
                }
                
                if (left == null) {
                    pathChangeType = "RIGHT_ONLY";
                } 
                else if (right == null) {
                    pathChangeType = "LEFT_ONLY";
                }
                else if (!propSheetDiffReport.doPropDefTypesMatch()) {
                    pathChangeType = "PROP_DEF_MISMATCH";
                }
                
                JSONObject pathJson = new JSONObject();
                JSONArray childrenJson = new JSONArray();
                pathJson.put("path", path);
                pathJson.put("pathChangeType", pathChangeType);
                pathJson.put("propertyComparison", propSheetDiffReport.toJSON());
                pathJson.put("children", childrenJson);
                
                // Transient resources from a compare file are rendered by
                // TransientResourceFactory; persisted resources, and a side that is null, go
                // through toJSON at BASIC and LINKED.
                if (!(left instanceof Resource) && left != null) {
                    pathJson.put("leftResource", 
                        new TransientResourceFactory().getJson((TransientResource)left));
                }
                else {
                    pathJson.put("leftResource", getInstance().toJSON((Resource)left, 
                        new JSONOutputType[] {JSONOutputType.BASIC, JSONOutputType.LINKED}));
                }
                if (!(right instanceof Resource) && right != null) {
                    pathJson.put("rightResource",
                        new TransientResourceFactory().getJson((TransientResource)right));
                }
                else {
                    pathJson.put("rightResource", getInstance().toJSON((Resource)right, 
                        new JSONOutputType[] {JSONOutputType.BASIC, JSONOutputType.LINKED}));
                }
                
                if (!path.isEmpty()) {
                    // The parent path is everything before the last slash, e.g. "/web/app" gives
                    // "/web" and "/web" gives "", the root.
                    int lastSlashStart = path.lastIndexOf("/");
                    String parentPath = path.substring(0, lastSlashStart);
                    
                    JSONObject parentObject = pathToJSONObject.get(parentPath);
                    JSONArray parentChildren = parentObject.getJSONArray("children");
                    parentChildren.put(pathJson);
                    
                    // Now propogate status up the tree.
                    if (!pathChangeType.equals("EQUIVALENT")) {
                        // A change anywhere below marks each ancestor that is still EQUIVALENT as
                        // CHILDREN_CHANGED, up to and including the root. An ancestor with its own
                        // change type keeps it.
                        String curPath = parentPath;
                        boolean done = false;
                        while (!done) {
                            JSONObject curObj = pathToJSONObject.get(curPath);
                            
                            String curChangeType = curObj.getString("pathChangeType");
                            if (curChangeType.equals("EQUIVALENT")) {
                                curObj.put("pathChangeType", "CHILDREN_CHANGED");
                            }
                            
                            if (curPath.isEmpty()) {
                                done = true;
                            }
                            else {
                                curPath = curPath.substring(0, curPath.lastIndexOf("/"));
                            }
                        }
                    }
                    pathToJSONObject.put(path, pathJson);
                }
                else {
                    // The empty path is the root of both trees and the only node returned at the
                    // top level.
                    pathToJSONObject.put("", pathJson);
                    result.put(pathJson);
                }
            }
            return result;
    }
}
