/*
 * Persists one node of a tree of deployment resources and keeps the tree's rules as it changes.
 * Each resource has a slash-separated path built from its ancestors' names, plus an optional role,
 * agent or agent pool, tags, impersonation settings and versioned property sheets kept under
 * "resources/<id>/propSheetGroup". Setters check permissions through the inherited security entity
 * and check role placement, then rebuild paths. Several lookups walk the parent chain: agents,
 * impersonation, tags and roles. Team mappings are copied down the tree by applyInheritance and
 * fixInheritance, and getFullResourceConfiguration flattens ancestors, the resource and its
 * descendants into nested JSON with resolved properties.
 */
package com.torrotix.ds.subsys.resource.domain;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactory;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroupFactory;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroupFactoryRegistry;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.vc.Handle;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.SecuredExecutableAbstractEntity;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentPool;
import com.torrotix.ds.subsys.deploy.agent.discovery.DiscoveryExecutionService;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.Taggable;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.resource.domain.ResourceRole.ResourceRoleSpecialType;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.util.Validate;
import com.torrotix.ds.web.rest.resource.ResourceResource;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.security.Action;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.FlushMode;
import org.hibernate.Session;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * Hibernate entity cached read-write. Because ghosted_date is part of the unique key and stays 0
 * until the resource is deleted, two live siblings cannot share a name, while deleted ones with
 * different ghosted dates can.
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "deployServerCache")
@Entity
@Table(
    name="ds_resource",
    uniqueConstraints={
        @UniqueConstraint(columnNames={"name", "ghosted_date", "parent_id"})
    }
)
public class Resource extends SecuredExecutableAbstractEntity<UUID> 
        implements Comparable<Resource>, Taggable, ResourceBase<Resource> {
    private static final Logger log = Logger.getLogger(Resource.class);
    
    private static final long serialVersionUID = -7513683712122639256L;
    
    // Public key names for properties and values used with resources elsewhere; only the prototype
    // iteration key below is read in this class.
    public static final String RESOURCE_ENDPOINT_ID_PROPERTY = "agent.endpoint.id";
    public static final String RESOURCE_WORKING_DIR_PROPERTY = "work.dir";
    public static final String RESOURCE_AGENT_ID = "subresource_agentid";
    public static final String RESOURCE_VERSION = "version";
    public static final String RESOURCE_ID_POOL = "resource_pool_ids";
    // Key under which the prototype property sheet stores the iteration count.
    private static final String PROTOTYPE_ITERATION_COUNT = "prototype_iteration_count";
    
    // The field initializer assigns a fresh UUID to every instance, so equals, hashCode and the
    // property-sheet-group path work before the entity is saved.
    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    private UUID id = IDGenerator.createID();
    
    @NotNull
    @Column(name="name")
    @Length(max=255)
    private String name;
    
    @NotNull
    @Column(name="path")
    private String path;

    // New resources start active.
    @NotNull
    @Column(name="active")
    @Type(type="yes_no")
    private Boolean active = true;
    
    // When true, the resource takes its team mappings from its parent. setInheritTeam refuses true
    // on a resource without a parent.
    @NotNull
    @Column(name="inherit_team")
    @Type(type="yes_no")
    private Boolean inheritTeam = false;
    
    // Zero means not deleted. isDeleted tests for non-zero, and setGhostedDate allows only a
    // single change away from zero.
    @NotNull
    @Column(name="ghosted_date")
    private long ghostedDate = 0L;
    
    @Column(name="description")
    @Length(max=256)
    private String description;
    
    // Direct tags only. hasTag also searches ancestors' tags.
    @ManyToMany
    @JoinTable(
            name="ds_resource_to_tag",
            joinColumns={@JoinColumn(name="resource_id")},
            inverseJoinColumns={@JoinColumn(name="tag_id")}
        )
    private List<Tag> tags = new ArrayList<Tag>();

    // The role decides which property sheet holds role properties and where the resource may sit
    // in the tree (see assertNameAndParentHasAllowedParentRole).
    @OneToOne
    @JoinColumn(name="role_id")
    private ResourceRole role;
    
    // agent and agentPool are kept mutually exclusive by setAgent and setAgentPool, each of which
    // clears the other.
    @OneToOne
    @JoinColumn(name="agent_id")
    private Agent agent;
    
    @OneToOne
    @JoinColumn(name="agent_pool_id")
    private AgentPool agentPool;

    @OneToOne
    @JoinColumn(name="parent_id")
    private Resource parent;

    // Resources in a template take their permissions from the template (see hasAction and
    // hasRead). The template also scopes duplicate-name checks and child lookups.
    @OneToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="resource_template_id")
    private ResourceTemplate resourceTemplate;
    
    @Column(name="impersonation_user")
    @Length(max = 256)
    private String impersonationUser;
    
    // Held encrypted. setImpersonationPassword encrypts and getImpersonationPassword decrypts.
    @Column(name="impersonation_password")
    @Length(max = 256)
    private String impersonationPassword;
    
    @Column(name="impersonation_group")
    @Length(max = 256)
    private String impersonationGroup;
    
    @Column(name="impersonation_sudo")
    @Type(type="yes_no")
    private Boolean impersonationSudo;
    
    // When set on a resource, getImpersonationToken lets the highest forced ancestor override the
    // default lookup.
    @Column(name="impersonation_force")
    @Type(type="yes_no")
    private Boolean impersonationForce = false;
    
    @OneToOne
    @JoinColumn(name="component_tag_id")
    private Tag componentTag;
    
    @Column(name="discovery_failed")
    @Type(type = "yes_no")
    private boolean discoveryFailed = false;
    
    @Column(name="prototype")
    @Type(type = "yes_no")
    private boolean prototype = false;
    
    // Transient cache of the property sheet group. It is filled lazily by getPropSheetGroup, in
    // bulk by getChildPathToResourceTreeMap, or by the constructor.
    private transient PropSheetGroup propSheetGroup = null;
    // True only for instances built by the protected constructor in this session. While true,
    // permission checks in assertRead, assertAction and several setters are skipped, because the
    // resource has no parent to grant rights yet. Loaded entities use the no-arg constructor and
    // so have false.
    private transient boolean isNew = false;
    
    /*
     * Constructors
     */
    
    public Resource() {
    }
    
    // Creates a new, unsaved resource. The id already exists here, so the property sheet group
    // path can use it. The path starts as "/name" until setParentAndPath places the resource under
    // a parent.
    protected Resource(String name, SecurityResource resource) 
                throws TranslatableException {
        super(resource);
        isNew = true;
        // Trims and validates the name. Blank input throws before any property sheet is created.
        this.name = validateNameAfterTrim(name);
        
        propSheetGroup = this.getPropSheetGroupFactory()
            .createVersionedPropSheetGroup("resources/" + id + "/propSheetGroup");
        
        // Every resource gets a "custom" sheet, which getPropSheet, getPropSheetDef and
        // extractPropsJsonObject later read by that name.
        this.getPropSheetFactory().createVersionedPropSheet(null, propSheetGroup, "custom");
        path = "/" + this.name;
    }
    
    
    /*
     * Property getters
     */

    public UUID getId() {
        return this.id;
    }
    
    /**
     * @see com.torrotix.ds.subsys.resource.domain.ResourceBase#getName()
     */
    public String getName() {
        return this.name;
    }
    
    @Override
    public String getPath() {
        return path;
    }
    
    // Cuts the path at its last slash. For example "/a/b" gives "/a", and a top-level "/a" gives
    // the empty string.
    public String getParentPath() {
        if (path != null) {
            return path.substring(0, path.lastIndexOf("/"));
        } else {
            return null;
        }
    }
    
    // Trims the name to null and then checks a length of 1 to 255 and path safety. For example, "
    // web  " becomes "web" and "   " throws.
    private String validateNameAfterTrim(String name) throws TranslatableException {
        name = StringUtil.trimToNull(name);
        if (name == null) {
            throw new TranslatableException("Invalid name provided");
        } else {
            Validate.checkStringLength(name, 1, 255, "name");
            Validate.validateSafePathName(name);
            
            return name;
        }
    }
    
    // The early equality test compares the untrimmed input with the current name, so passing the
    // same name changes nothing. The order is: validate, check the permission, check the role
    // placement under the current parent, then reject a name a different resource already holds at
    // the same level and template.
    public void setName(String name) throws TranslatableException {
        if (!ObjectUtil.isEqual(name, this.name)) {
            name = validateNameAfterTrim(name);
            assertFieldChange(this.name, name, "Edit Basic Settings");
            
            assertNameAndParentHasAllowedParentRole(name, parent, role);
            
            Resource duplicateCheck = 
                    getResourceFactory().getResourceForName(name, parent, resourceTemplate);
            // A match on this resource itself is allowed, so the rename can still go ahead, for
            // example when only the letter case differs and the factory returns this resource.
            if ((duplicateCheck == null) || duplicateCheck.equals(this)) {
                getSecurityResource().setName(name);
                this.name = name;
                // The path changes only after the name is assigned, because setPaths reads the
                // field.
                setPaths();
            }
            else {
                throw new TranslatableException(
                        "The name %s is already in use by another resource.", name);
            }
        }
    }
    
    // Rebuilds the path from the parent's current path and the name. For example, parent "/env"
    // and name "web" give "/env/web". When the path actually changed on a resource that is already
    // stored, the old and new paths go to the factory's updateResourcePaths. New resources skip
    // that call.
    private void setPaths() {
        String oldPath = this.path;
        if (parent != null) {
            this.path = parent.getPath() + "/" + name;
        } else {
            this.path =  "/" + name;
        }
        if (!StringUtils.equals(this.path, oldPath)) {
            if (!isNew) {
                getResourceFactory().updateResourcePaths(oldPath, this.path, this.resourceTemplate);
            }
        }
    }
    
    // Renames and re-parents the resource in one step. It runs the same permission, role-placement
    // and duplicate checks as setName against the new parent, but the name is not trimmed or
    // length-checked. The parent is assigned directly without the loop, deleted-parent, Manage
    // Children or inheritance steps that setParent performs.
    public void updateNameAndParent(String name, Resource parent) {
        assertFieldChange(this.name, name, "Edit Basic Settings");
        
        assertNameAndParentHasAllowedParentRole(name, parent, role);
        
        Validate.validateSafePathName(name);
        Resource duplicateCheck = 
            getResourceFactory().getResourceForName(name, parent, resourceTemplate);
        if ((duplicateCheck == null) 
            || duplicateCheck.equals(this)) {
            getSecurityResource().setName(name);
            this.name = name;
            this.parent = parent;
            setPaths();
        }
        else {
            throw new TranslatableException(
                    "The name %s is already in use by another resource.", name);
        }
    }
    
    public boolean isActive() {
        return active;
    }
    
    public void setActive(Boolean active) {
        this.active = active;
    }
    
    public boolean isDeleted() {
        return ghostedDate != 0;
    }
    
    public boolean isInheritTeam() {
        return this.inheritTeam;
    }
    
    // Inheritance needs a parent, so turning it on for a top-level resource throws. Turning it off
    // is always allowed.
    public void setInheritTeam(boolean inherit) {
        if (this.parent == null && inherit) {
            throw new UnsupportedOperationException("Cannot inherit the team on top level resource.");
        }

        this.inheritTeam = inherit;
    }
    
    // One-shot: once non-zero, further calls throw, so a deleted resource keeps its original
    // ghosted date.
    public void setGhostedDate(long ghostedDate) {
        if (this.ghostedDate != 0)
            throw new UnsupportedOperationException("Cannot change the ghosted date once set.");
        
        this.ghostedDate = ghostedDate;
    }
    
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        // New resources skip the Edit Basic Settings check because they have no parent granting
        // rights yet.
        if (!isNew) {
            assertFieldChange(this.description, description, "Edit Basic Settings");
        }
        this.description = description;
    }
    
    public PropSheetGroup getPropSheetGroup() {
        // Loads the group by its path once and caches it in the transient field. Later calls reuse
        // the cached instance.
        if (propSheetGroup == null) {
            Handle handle = new Handle(getPropSheetGroupPath(), -1);
            propSheetGroup = getPropSheetGroupFactory().getPropSheetGroupForHandle(handle);
        }
        return propSheetGroup;
    }
    
    public String getPropSheetGroupPath() {
        return "resources/" + id + "/propSheetGroup";
    }

    public PropSheet getPropSheet() {
        // Reads the "custom" sheet as the system user so that sheet-level security does not hide
        // it. The caller's user is restored in finally, even when the lookup throws.
        SecurityUser currentUser = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            return getPropSheetGroup().getPropSheet("custom");
        } finally {
            UserLookup.setUser(currentUser);
        }
    }
    
    public PropSheetDef getPropSheetDef() {
        return getPropSheetGroup().getPropSheetDef("custom");
    }

    public ResourceRole getRole() {
        return role;
    }
    
    // Uses the children from the database and looks the team mappings up on demand.
    public Collection<Resource> createDefaultChildren() {
        return createDefaultChildren(null, null);
    }
    
    // Creates as the system user any of the role's default child folders that are missing. Missing
    // names are judged against alreadyExists when given, otherwise by exact name match against
    // getChildren(). Returns an empty set when there is no role or system configuration turns the
    // feature off. For example, defaults {logs, conf} with alreadyExists {conf} create only
    // "logs".
    public Collection<Resource> createDefaultChildren(
            Set<String> alreadyExists, List<ResourceForTeam> teamMappings) {
        Set<Resource> created = new HashSet<Resource>();
        if (role == null){
            return created;
        }
        
        if (!SystemConfiguration.getInstance().isCreateDefaultChildren()) {
            return created;
        }
        
        Set<String> defaultChildren = role.getDefaultChildFolders();
        Set<String> childrenToCreate = new HashSet<String>();
        
        SecurityUser curUser = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            
            if (alreadyExists != null) {
                for (String childName : defaultChildren) {
                    if (!alreadyExists.contains(childName)) {
                        childrenToCreate.add(childName);
                    }
                }
            }
            else {
                List<Resource> children = getChildren();
                for (String childName : defaultChildren) {
                    boolean found = false;
                    for (Resource child : children) {
                        if (child.getName().equals(childName)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        childrenToCreate.add(childName);
                    }
                }
            }
            
            // Team mappings are fetched once, only when something is to be created, and then
            // shared by all new children.
            if (!childrenToCreate.isEmpty()) {
                if (teamMappings == null) {
                    teamMappings = SecurityConfiguration.getResourceFactory()
                            .getResourceTeamMappings(this.getSecurityResource());
                }
                
                for (String childName : childrenToCreate) {
                    SecurityResource secResource = getResourceFactory()
                        .createResourceWithTeams(
                                Resource.class, childName, teamMappings);
                    Resource childResource = getResourceFactory().createResource(childName, this, secResource, true);
                    // Written to the field directly. New children always have this resource as
                    // parent and must follow its teams.
                    childResource.inheritTeam = true;
                    created.add(childResource);
                }
            }
        }
        finally {
            UserLookup.setUser(curUser);
        }
        
        return created;
    }
    
    // The placement check uses the new role before it is assigned, so a rejected role leaves the
    // resource unchanged. A sheet that already exists for the role's definition is reused and gets
    // the given values (none when properties is null); otherwise a versioned sheet is created with
    // them.
    public void setResourceRole(ResourceRole role, Map<String, String> properties) {
        ResourceRole oldRole = this.role;

        assertNameAndParentHasAllowedParentRole(name, parent, role);
        
        this.role = role;
        if (role != null) {
            PropSheet ps = getPropSheetGroup()
                    .getPropSheet(role.getPropSheetDef());
            if (ps != null) {
                if (properties != null) {
                    ps.setPropValues(properties);
                }
            } else {
                this.getPropSheetFactory().createVersionedPropSheet(null,
                        this.getPropSheetGroup(),
                        role.getPropSheetDef(),
                        properties);
            }
        }
        
        // When the role really changes, including to null, the old role's sheet is marked deleted
        // in its persistence data rather than removed.
        if (oldRole != null && !oldRole.equals(role)) {
            PropSheet ps = getPropSheetGroup().getPropSheet(oldRole.getPropSheetDef());
            if (ps != null && ps.getPersistenceData() != null) {
                ps.getPersistenceData().setDeleted(true);
            }
        }
    }       
        
    public List<Resource> getRecursiveChildList() {
        return getRecursiveChildList(false);
    }
    
    public List<Resource> getRecursiveChildList(ResourceTemplate resTemp) {
        return getRecursiveChildList(false, resTemp);
    }
    
    // Delegates to the factory with this resource as the only root. includeRoot decides whether
    // this resource is in the list.
    public List<Resource> getRecursiveChildList(boolean includeRoot) {
        return getResourceFactory().getRecursiveChildList(
                Collections.singletonList(this), includeRoot);
    }
                                                        
    public List<Resource> getRecursiveChildList(boolean includeRoot,
            ResourceTemplate resTemp) {
        return getResourceFactory().getRecursiveChildList(Collections.singletonList(this),
                                                          includeRoot,
                                                          resTemp);
    }
    
    public LinkedHashMap<SecurityResource, Resource> getRecursiveChildSecurityList() {
        return getResourceFactory().getRecursiveChildSecurityList(this);
    }
    
    public List<Resource> getResourcesWithRole(ResourceRole role) {
        return getResourcesWithRoles(Collections.singletonList(role));
    }
    
    // Asks the factory for lower-level resources under this one whose role is in the list.
    public List<Resource> getResourcesWithRoles(List<ResourceRole> roles) {
        return getResourceFactory().getAllLowerLevelResourcesWithRoles(this, roles);
    }
    
    public List<Resource> getResourcesWithComponentTag(Tag tag) {
        return getResourcesWithComponentTags(Collections.singletonList(tag));
    }
    
    public List<Resource> getResourcesWithComponentTags(List<Tag> tags) {
        return getResourceFactory().getAllLowerLevelResourcesWithComponentTags(this, tags);
    }

    // Returns null when there is no role or the group has no sheet for the role's definition.
    public PropSheet getPropertiesForRole() {
        PropSheet propSheet = null;
        
        if (this.role != null) {
            propSheet = getPropSheetGroup().getPropSheet(
                this.role.getPropSheetDef());
        }
        
        return propSheet;
    }
    
    public Agent resolveAgent() {
        return resolveAgent(null);
    }
    
    // Precedence is own agent, then own pool (which picks an agent, using agentId when given),
    // then the parent's answer. Returns null when no ancestor has either. For example, a resource
    // under a pool-bound parent gets an agent from that pool.
    public Agent resolveAgent(String agentId) {
        Agent result = null;
        
        if (agent != null) {
            result = agent;
        }
        else if (this.agentPool != null) {
            result = agentPool.resolveAgent(agentId);
        }
        else if (parent != null) {
            result = parent.resolveAgent(agentId);
        }
        
        return result;
    }

    // Also true when this resource or an ancestor has the agent-placeholder role, so placeholders
    // count as agents for the checks in setAgent and assertNameAndParentHasAllowedParentRole.
    public boolean hasAgent() {
        boolean result = false;
        
        if (agent != null || agentPool != null) {
            result = true;
        }
        else if (role != null && role.getSpecialType() == ResourceRoleSpecialType.AGENT_PLACEHOLDER) {
            result = true;
        }
        else if (parent != null) {
            result = parent.hasAgent();
        }

        return result;
    }
    
    public Agent getAgent() {
        return agent;
    }
    
    // Walks up to the nearest directly bound agent, but stops at the first pool. For example, with
    // pool P on "/a" and agent X on "/a/b", "/a/b/c" gets X, while "/a/c" gets null rather than
    // looking above "/a".
    public Agent getRootAgent() {
        Agent result = null;
        
        if (agentPool == null) {
            if (agent != null) {
                result = agent;
            }
            else if (parent != null) {
                result = parent.getRootAgent();
            }
        }
        
        return result;
    }
    
    // The mirror of getRootAgent: returns the nearest pool, and stops with null at the first
    // resource bound to a single agent.
    public AgentPool getRootAgentPool() {
        AgentPool result = null;
        
        if (agentPool != null) {
            result = agentPool;
        }
        else if (agent == null && parent != null) {
            result = parent.getRootAgentPool();
        }
        
        return result;
    }
    
    // Returns the nearest resource, this one included, bound to an agent or a pool, or null when
    // none is.
    public Resource getRootAgentResource() {
        Resource result = null;
        
        if (agentPool == null && agent == null) {
            if (parent != null) {
                result = parent.getRootAgentResource();
            }            
        }
        else {
            result = this;
        }
        
        return result;
    }
    
    // Rejects null and checks the permission through the agent. It fails when any ancestor already
    // counts as having an agent (hasAgent), so agents cannot be nested.
    public void setAgent(Agent agent) {
        Check.nonNull(agent, "agent");
        agent.assertFieldChange(this.agent, agent, "Create Resources");
        
        if (getParent() != null && getParent().hasAgent()) {
            throw new TranslatableException(
                "Cannot add agent to resource at following path because it has " +
                "an ancestor that is an agent. Path: %s", getPath());
        }
        
        this.agent = agent;
        // Binding an agent removes any pool binding, keeping the two exclusive.
        this.agentPool = null;
        
        // Auto-discovery runs at once only when the agent has an endpoint id and is online;
        // otherwise nothing is started here.
        if (agent.getEndpointId() != null && agent.isOnline()) {
            getDiscoveryExecutionService().runAutoDiscoverySteps(this);
        }
    }
    
    // Protected so that tests or subclasses can supply another service.
    protected DiscoveryExecutionService getDiscoveryExecutionService() {
        return DiscoveryExecutionService.getInstance();
    }
    
    public AgentPool getAgentPool() {
        return agentPool;
    }
    
    // Checks the permission through the pool and clears the agent. Unlike setAgent, there is no
    // ancestor check and no discovery.
    public void setAgentPool(AgentPool agentPool) {
        Check.nonNull(agentPool, "agent pool");
        agentPool.assertFieldChange(this.agentPool, agentPool, "Create Resources");
        
        this.agent = null;
        this.agentPool = agentPool;
    }
    
    public Resource getParent() {
        return this.parent;
    }
    
    // Recurses to the root before extracting its own properties, so the root writes into
    // propertyResolutionMap first. Nearer ancestors overwrite same-named keys and can resolve
    // references to values defined above them. Each level's JSON nests its parent under "parent".
    private JSONObject getAncestorConfiguration(Set<String> secureValues,
            Map<String, String> propertyResolutionMap) throws JSONException, Exception {
        Resource parent = getParent();
        JSONObject parentObj = null;
        if (parent != null) {
            parentObj = parent.getAncestorConfiguration(secureValues, propertyResolutionMap);
        }
        
        JSONObject result = extractPropsJsonObject(secureValues, propertyResolutionMap);
        if (parentObj != null) {
            result.put("parent", parentObj);
        }
        
        return result;
    }
    
    // Builds this resource's JSON, with the ancestor chain under "parent" and descendants nested
    // in "children" arrays. Values resolved so far go into one shared map, so each later resource
    // can refer to them. Secure role values found along the way are added to secureValues.
    public JSONObject getFullResourceConfiguration(Set<String> secureValues) throws Exception {
        Resource parent = getParent();
        Map<String, String> propertyResolutionMap = new HashMap<String, String>();
        JSONObject parentObj = null;
        if (parent != null) {
            parentObj = parent.getAncestorConfiguration(secureValues, propertyResolutionMap);
        }
        JSONObject result = extractPropsJsonObject(secureValues, propertyResolutionMap);
        if (parentObj != null) {
            result.put("parent", parentObj);
        }
        
        // objMap links each path to its JSON node so every descendant can find its parent's node.
        result.put("children", new JSONArray());
        Map<String, JSONObject> objMap = new HashMap<String, JSONObject>();
        objMap.put(getPath(), result);
        
        // The root is left out of the map, since it is already in objMap. A TreeMap sorts a
        // parent's path before its children's, because a prefix sorts first ("/a" < "/a/b"), so a
        // node's parent is always in objMap before the node is reached.
        TreeMap<String, Resource> map = getChildPathToResourceTreeMap(false, true, null);
        Iterator<String> pathIterator = map.navigableKeySet().iterator();
        while (pathIterator.hasNext()) {
            String curPath = pathIterator.next();
            Resource curRes = map.get(curPath);
            
            JSONObject curResult = curRes.extractPropsJsonObject(secureValues, propertyResolutionMap);
            curResult.put("children", new JSONArray());
            
            JSONObject parentResult = objMap.get(curRes.getParentPath());
            JSONArray childArray = parentResult.getJSONArray("children");
            childArray.put(curResult);
            
            objMap.put(curPath, curResult);
        }
        
        return result;
    }
    
    public TreeMap<String, Resource> getChildPathToResourceTreeMap(boolean includeRoot, 
            boolean cachePropertySheetGroups, String basePathToStrip,
            ResourceTemplate resTemp) {
        // First grab all the children.
        List<Resource> childList = getRecursiveChildList(includeRoot, resTemp);
        // Maps each property sheet group path back to its resource so the batch load below can
        // return each group to its owner.
        Map<String, Resource> psgPathToResource = new HashMap<String, Resource>();
        List<String> pathList = new ArrayList<String>();
        
        // Store the children and their relevant data.
        TreeMap<String, Resource> map = new TreeMap<String, Resource>();
        for (Resource cur : childList) {
            String cleanPath = cur.getPath();
            // Strips the leading base path from the key. For example, base "/root" turns
            // "/root/a/b" into "/a/b". A path without that prefix is kept whole and a warning is
            // logged.
            if (!StringUtils.isEmpty(basePathToStrip)) {
                if (cleanPath.startsWith(basePathToStrip)) {
                    cleanPath = cleanPath.substring(basePathToStrip.length());
                } else {
                    log.warn("Resource path \"" + cleanPath + "\" does not start with" +
                            " expected base path \"" + basePathToStrip + "\".");
                }
            }
            String psgPath = cur.getPropSheetGroupPath();
            psgPathToResource.put(psgPath, cur);
            pathList.add(psgPath);
            map.put(cleanPath, cur);
        }
        
        // One batch query loads all the groups and stores each in its resource's transient cache,
        // so later getPropSheetGroup calls on these resources need no further lookups.
        if (cachePropertySheetGroups) {
            // Now grab all their property sheets.
            List<PropSheetGroup> psgs = getPropSheetGroupFactory()
                    .getPropSheetGroupsForPaths(pathList, true);
            
            // Associate the property sheets with their path.
            for (PropSheetGroup psg : psgs) {
                String psgPath = psg.getPersistenceData().getPath();
                psgPathToResource.get(psgPath).propSheetGroup = psg;
            }
        }
        
        return map;
    }
    
    public TreeMap<String, Resource> getChildPathToResourceTreeMap(boolean includeRoot, 
            boolean cachePropertySheetGroups, String basePathToStrip) {
        return getChildPathToResourceTreeMap(
                includeRoot, cachePropertySheetGroups, basePathToStrip, null);
    }
    
    // Turns this resource into BASIC JSON plus a "properties" object and, when a role exists,
    // "roleName" and "roleProperties". Each value is resolved against the shared map and then
    // written back to it under both "name" and "resource/name", so later resources can refer to
    // it.
    private JSONObject extractPropsJsonObject(
            Set<String> secureValues, Map<String, String> propertyResolutionMap) 
            throws Exception, JSONException {
        PropertyContext curContext = PropertyContext
                .createPropertyContextFromExistingValues(propertyResolutionMap, secureValues);
        
        JSONObject result = ResourceResource.getInstance().toJSON(this, JSONOutputType.BASIC);
        JSONObject propertiesJSON = new JSONObject();
        result.put("properties", propertiesJSON);
        
        PropSheetGroup propSheetGroup = getPropSheetGroup();
        // Custom definition defaults are written first, and actual custom values then overwrite
        // them. For example, a definition "port" defaulting to 80 with a stored value of 8080 ends
        // up as 8080.
        PropSheetDef customPropDefs = propSheetGroup.getPropSheetDef("custom");
        PropSheet customProps = propSheetGroup.getPropSheet("custom");
        
        // First get the custom properties
        if (customPropDefs != null) {
            for (PropDef pd : customPropDefs.getPropDefList()) {
                String resDefValue = curContext.getResolvedProperty(pd.getDefaultValue());
                propertyResolutionMap.put("resource/" + pd.getName(), resDefValue);
                propertyResolutionMap.put(pd.getName(), resDefValue);
                propertiesJSON.put(pd.getName(), resDefValue);
            }
        }
        
        if (customProps != null) {
            for (PropValue pv : customProps.getPropValueList()) {
                String resPropValue = curContext.getResolvedProperty(pv.getValue());
                propertyResolutionMap.put("resource/" + pv.getName(), resPropValue);
                propertyResolutionMap.put(pv.getName(), resPropValue);
                propertiesJSON.put(pv.getName(), resPropValue);
            }
        }
        
        // Now see if we have a role and if so add relevant info
        ResourceRole role = getRole();
        if (role != null) {
            result.put("roleName", role.getName());
            JSONObject roleProperties = new JSONObject();
            
            List<PropDef> propDefList = role.getPropSheetDef().getPropDefList();
            PropSheet propSheet = propSheetGroup.getPropSheet(role.getPropSheetDef());
            
            // The role sheet's raw, dereferenced values are offered to the resolver under three
            // keys: "key", "resource/key" and "resource/<role>/key". This lets role values refer
            // to one another.
            Map<String, String> extraProperties = new HashMap<String, String>();
            if (propSheet != null) {
                for (Map.Entry<String, String> ent : propSheet.getFlatDereferencedPropMap().entrySet()) {
                    extraProperties.put(ent.getKey(), ent.getValue());
                    extraProperties.put("resource/" + ent.getKey(), ent.getValue());
                    extraProperties.put("resource/" + role.getName() + "/" + ent.getKey(), ent.getValue());
                }
            }
            curContext.setExtraProperties(extraProperties);
            
            if (propSheet != null) {
                // Every property the role defines is output even if unset, and resolved values are
                // stored under the same three key forms.
                for (PropDef propDef : propDefList) {
                    String origPropValue = propSheet.getPropValue(propDef.getName());
                    String propValue = curContext.getResolvedProperty(origPropValue);
                    propertyResolutionMap.put(propDef.getName(), propValue);
                    propertyResolutionMap.put("resource/" + propDef.getName(), propValue);
                    propertyResolutionMap.put("resource/" + role.getName() + "/" + propDef.getName(), propValue);
                    
                    roleProperties.put(propDef.getName(), propValue);
                    
                    // Secure role values, once resolved, are collected so callers can mask them;
                    // secureValues may be null to skip this.
                    if (secureValues != null 
                            && propDef.isSecure() 
                            && propValue != null) {
                        secureValues.add(propValue);
                    }
                }
            }
            
            result.put("roleProperties", roleProperties);
        }
        
        return result;
    }
    
    // Ordered nearest first: the parent first, the root last. A top-level resource returns an
    // empty list.
    public List<Resource> getAllAncestors() {
        List<Resource> result = new ArrayList<Resource>();
        Resource cur = this;
        while (cur.getParent() != null) {
            result.add(cur.getParent());
            cur = cur.getParent();
        }
        
        return result;
    }
    
    // Only for resources that have no parent yet. The path is set first, so when setParent calls
    // setPaths the path is unchanged and the factory's path update is skipped. A null parent
    // leaves the resource at the top level.
    protected void setParentAndPath(Resource parent) {
        if (this.parent != null) {
            throw new UnsupportedOperationException("Cannot set a parent using this method if a parent is already set.");
        }
        if (parent != null) {
            this.path = parent.getPath() + "/" + name;
            setParent(parent);
        }
    }
    
    // Checks Manage Children on the old and the new parent, skipping either one that is still new.
    // Then it refuses deleted parents and parent loops, checks role placement, assigns the parent,
    // re-applies team inheritance if enabled, and recomputes the path.
    public void setParent(Resource parent) {
        Check.nonNull(parent, "parent resource");
         
        if (this.parent != null && !this.parent.isNew) {
            this.parent.assertAction("Manage Children");
        }
        if (!parent.isNew) {
            parent.assertAction("Manage Children");
        }
        
        if (parent.isDeleted()) {
            throw new TranslatableException("Cannot set a parent resource which has been deleted");
        }
        
        // Walks up from the new parent. Finding this resource means a loop. For example, moving
        // "/a" under "/a/b" reaches "/a" on the second step and throws.
        Resource recursiveParentCheck = parent;
        while (recursiveParentCheck != null) {
            if (recursiveParentCheck.equals(this)) {
                throw new TranslatableException("Setting the parent of resource %s to %s would create an infinite parent loop.",
                        this.name, parent.getName());
            }
            
            recursiveParentCheck = recursiveParentCheck.getParent();
        }
        
        assertNameAndParentHasAllowedParentRole(name, parent, role);
        
        this.parent = parent;
        
        if (inheritTeam) {
            applyInheritance();
        }
        setPaths();
    }
    
    public void setComponentTag(Tag tag) {
        this.componentTag = tag;
    }
    
    // Children come from the factory and are sorted by name through compareTo.
    public List<Resource> getChildren(ResourceTemplate template) {
        List<Resource> result = getResourceFactory().getChildren(this, template); 
        Collections.sort(result);
        return result;
    }
    
    public List<Resource> getChildren() {
        return getChildren(resourceTemplate);
    }
    
    public boolean hasChildren() {
        return !getChildren().isEmpty();
    }
    
    public Resource getChildByName(String name) {
        return getChildByName(name, null);
    }

    // Matches names ignoring case; the last match wins. Children are always taken from
    // getChildren(), which is scoped by this resource's template. The template argument only skips
    // matches whose own template is set and differs, so children without a template still match.
    public Resource getChildByName(String name, ResourceTemplate template) {
        Resource result = null;
        
        for (Resource child : getChildren()) {
            if (child.getName().equalsIgnoreCase(name)) {
                if (template != null 
                        && child.getResourceTemplate() != null 
                        && !child.getResourceTemplate().equals(template)) {
                    continue;
                }
                result = child;
            }
        }
        
        return result;
    }

    // Compares only the child's own agent binding, not resolved or pooled agents. A null agent
    // returns the children that have no direct agent.
    public List<Resource> getChildrenByAgent(Agent agent) {
        List<Resource> result = new ArrayList<Resource>();

        for (Resource child : getChildren()) {
            if (ObjectUtils.equals(agent, child.getAgent())) {
                result.add(child);
            }
        }
        
        return result;
    }
    
    public Tag getComponentTag() {
        return componentTag;
    }
    
    public ResourceTemplate getResourceTemplate() {
        return resourceTemplate;
    }
    
    // The template has to be fixed while the resource is still parentless.
    public void setResourceTemplate(ResourceTemplate resourceTemplate) {
        if (this.parent != null) {
            throw new RuntimeException("Cannot set a resourceTemplate after setting a parent.");
        }
        this.resourceTemplate = resourceTemplate;
    }
    
    public String getImpersonationUser() {
        return impersonationUser;
    }
    
    public void setImpersonationUser(String impersonationUser) {
        if (!isNew) {
            assertFieldChange(this.impersonationUser, impersonationUser, "Manage Impersonation");
        }
        this.impersonationUser = impersonationUser;
    }
    
    // Decrypts the stored value on each read. A null or empty value is returned unchanged, and a
    // decryption failure surfaces as a RuntimeException.
    public String getImpersonationPassword() {
        String result = this.impersonationPassword;
        if (!StringUtils.isEmpty(result)) {
            try {
                result = CryptStringUtil.decrypt(result);
            } catch (GeneralSecurityException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
        
        return result;
    }
    
    // The literal "****" is ignored and the stored password is kept. Non-empty values are
    // encrypted before storing; null or empty are stored as given.
    public void setImpersonationPassword(String impersonationPassword) {
        if (!isNew) {
            assertFieldChange(this.impersonationPassword, impersonationPassword, "Manage Impersonation");
        }
        
        if (!StringUtils.equals(impersonationPassword, "****")) {
            if (!StringUtils.isEmpty(impersonationPassword)) {
                try {
                    impersonationPassword = CryptStringUtil.encrypt(impersonationPassword);
                } catch (Exception e) {
                    throw new RuntimeException(e.getMessage(), e);
                }
            }
            this.impersonationPassword = impersonationPassword;
        }
    }
    
    public String getImpersonationGroup() {
        return impersonationGroup;
    }
    
    public void setImpersonationGroup(String impersonationGroup) {
        if (!isNew) {
            assertFieldChange(this.impersonationGroup, impersonationGroup, "Manage Impersonation");
        }
        this.impersonationGroup = impersonationGroup;
    }

    public Boolean isImpersonationSudo() {
        return impersonationSudo;
    }
    
    public void setImpersonationSudo(Boolean impersonationSudo) {
        if (!isNew) {
            assertFieldChange(this.impersonationSudo, impersonationSudo, "Manage Impersonation");
        }
        this.impersonationSudo = impersonationSudo;
    }
    
    public Boolean isImpersonationForce() {
        return impersonationForce;
    }
    
    public void setImpersonationForce(Boolean impersonationForce) {
        if (!isNew) {
            assertFieldChange(this.impersonationForce, impersonationForce, "Manage Impersonation");
        }
        this.impersonationForce = impersonationForce;
    }
    
    // Picks the impersonation credentials for work on this resource. Precedence: an agent that
    // forces impersonation, then the highest ancestor that forces it, then (only when getDefault
    // is true) the nearest resource with a user, then the agent's user. Returns null otherwise.
    public ImpersonationToken getImpersonationToken(Agent agent, boolean getDefault) {
        ImpersonationToken result = null;
        Resource resourceToCheck = this;
        Resource highestResource = resourceToCheck;
        Resource lowestResource = resourceToCheck;

        // lowestResource climbs only while it has no user and no forced resource has been met. For
        // example, with root (forced, user u1), mid (user u2) and this resource (no user), lowest
        // becomes mid and highest becomes root, so root's token wins unless the agent forces.
        while (resourceToCheck.getParent() != null) {
            Resource parentResource = resourceToCheck.getParent();
            if (!highestResource.isImpersonationForce() 
                    && StringUtils.isEmpty(lowestResource.getImpersonationUser())) {
                lowestResource = parentResource;
            }
            if (parentResource.isImpersonationForce()) {
                highestResource = parentResource;
            }
            resourceToCheck = parentResource;
        }
        
        // A forced but userless agent or resource only logs a warning and still yields a token.
        if (agent.isImpersonationForce()) {
            if (StringUtils.isEmpty(agent.getImpersonationUser())) {
                log.warn("Agent level impersonation was forced on " 
                        + agent.getName() + ", but no user was set!");
            }
            result = agent.createImpersonationToken();
        }
        else if (highestResource.isImpersonationForce()) {
            if (StringUtils.isEmpty(highestResource.getImpersonationUser())) {
                log.warn("Resource level impersonation was forced on " 
                        + highestResource.getName() + ", but no user was set!");
            }
            result = highestResource.createImpersonationToken();
        }
        else if (getDefault) {
            if (!StringUtils.isEmpty(lowestResource.getImpersonationUser())) {
                result = lowestResource.createImpersonationToken();
            }
            else if (!StringUtils.isEmpty(agent.getImpersonationUser())) {
                result = agent.createImpersonationToken();
            }
        }

        return result;
    }
    
    // Wraps any construction failure and adds this resource's id to the message.
    private ImpersonationToken createImpersonationToken() {
        try {
            return new ImpersonationToken(
                    getImpersonationUser(), getImpersonationGroup(),
                    getImpersonationPassword(), isImpersonationSudo());
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage() + 
                " on resource " + getId(), e);
        }
    }
    
    public boolean isDiscoveryFailed() {
        return discoveryFailed;
    }
    
    public void setDiscoveryFailed(boolean discoveryFailed) {
        this.discoveryFailed = discoveryFailed;
    }
    
    public boolean isPrototype() {
        return prototype;
    }
    
    // Turning prototype mode on makes sure the "prototype" property sheet exists right away.
    public void setPrototype(boolean prototype) {
        this.prototype = prototype;
        
        if (prototype) {
            this.getPropertiesForPrototypeData();
        }
    }
    
    // Returns null when this is not a prototype. Otherwise it returns the "prototype" sheet and
    // creates it as the system user the first time, restoring the caller's user afterwards.
    protected PropSheet getPropertiesForPrototypeData() {
        PropSheet result = null;
        
        if (this.prototype) {
            result = getPropSheetGroup().getPropSheet("prototype");
            if (result == null) {
                SecurityUser user = UserLookup.getUser();
                try {
                    UserLookup.setUser(UserLookup.getSystemUser());
                    result = getPropSheetFactory().createVersionedPropSheet(null, 
                            getPropSheetGroup(), "prototype");
                }
                finally {
                    UserLookup.setUser(user);
                }
            }
        }
        
        return result;
    }
    
    // Throws for non-prototypes. An unset count reads as "1".
    public String getPrototypeIterations() {
        if (!prototype) {
            throw new UnsupportedOperationException(this + " is not a prototype.");
        }
        PropSheet prototypePropSheet = getPropertiesForPrototypeData();
        String result = prototypePropSheet.getPropValue(PROTOTYPE_ITERATION_COUNT);
        if (result == null) {
            result = "1";
        }
        return result;
    }
    
    public void setPrototypeIterations(String iterationCount) {
        if (!prototype) {
            throw new UnsupportedOperationException(this + " is not a prototype.");
        }
        PropSheet prototypePropSheet = getPropertiesForPrototypeData();
        prototypePropSheet.setPropValue(PROTOTYPE_ITERATION_COUNT, iterationCount);
    }
    
    // The permission is checked at most once per call and only if at least one tag is new, so
    // adding tags that are already present needs no rights.
    @Override
    public void addTag(Tag... tag) {
        boolean checkedPermission = false;
        for (Tag t : tag) {
            if (!tags.contains(t)) {
                if (!checkedPermission) {
                    assertAction("Edit Basic Settings");
                    checkedPermission = true;
                }
                tags.add(t);
            }
        }
    }
    
    // Unlike addTag, the permission is asserted even if none of the tags is present.
    @Override
    public void removeTag(Tag... tag) {
        assertAction("Edit Basic Settings");
        for (Tag t : tag) {
            tags.remove(t);
        }
    }
    
    @Override
    public boolean hasTag(Tag tag) {
        // Ancestor tags count, so a tag on "/a" makes hasTag true for "/a/b/c".
        return tags.contains(tag) || (parent != null && parent.hasTag(tag));
    }
    
    @Override
    public List<Tag> getTags() {
        // Read-only view of the direct tags. Changes must go through addTag, removeTag or setTags.
        return Collections.unmodifiableList(tags);
    }
    
    // Turns the tags into exactly the given collection: it removes what is absent, iterating over
    // a copy so removal is safe mid-loop, then adds through addTag, which skips duplicates.
    @Override
    public void setTags(Collection<Tag> tags) {
        if (!isNew) {
            assertAction("Edit Basic Settings");
        }
        for (Tag existingTag : new ArrayList<Tag>(this.tags)) {
            if (!tags.contains(existingTag)) {
                this.tags.remove(existingTag);
            }
        }
        for (Tag newTag : tags) {
            this.addTag(newTag);
        }
    }
    
    public List<ResourceForTeam> fixInheritance() {
        return fixInheritance(null, null, true);
    }
    
    // Makes team mappings match inheritance. An inheriting child gets copies of its parent's
    // mappings; stored mappings outside that set are removed and missing ones added, never
    // touching the system team. The list returned is what children should inherit. When recursive,
    // each child is handled with it.
    public List<ResourceForTeam> fixInheritance(
            List<ResourceForTeam> parentRftList, List<ResourceForTeam> existingMappings,
            boolean recursive) {
        List<ResourceForTeam> rftList = new ArrayList<ResourceForTeam>();
        
        if (parent != null && inheritTeam) {
            SecurityUser currentUser = UserLookup.getUser();
            try {
                UserLookup.setUser(UserLookup.getSystemUser());
                
                if (parentRftList == null) {
                    parentRftList = SecurityConfiguration.getResourceFactory()
                            .getResourceTeamMappings(parent.getSecurityResource());
                }
                for (ResourceForTeam parentMapping : parentRftList) {
                    rftList.add(new ResourceForTeam(
                            parentMapping.getResourceRole(), 
                            this.getSecurityResource(), 
                            parentMapping.getTeamSpace()));
                }
                
                if (existingMappings == null) {
                    existingMappings = SecurityConfiguration.getResourceFactory()
                            .getResourceTeamMappings(this.getSecurityResource());
                }
                for (ResourceForTeam existingMapping : existingMappings) {
                    if (!existingMapping.getTeamSpace().getId()
                            .equals(SecurityConfiguration.getInstance().getSystemTeamId())) {
                        if (!rftList.contains(existingMapping)) {
                            SecurityConfiguration.getTeamFactory().removeResourceFromTeam(
                                    existingMapping.getTeamSpace(), 
                                    existingMapping.getResourceRole(),
                                    existingMapping.getResource());
                        }
                    }
                }
                
                for (ResourceForTeam rft : rftList) {
                    if (!rft.getTeamSpace().getId()
                            .equals(SecurityConfiguration.getInstance().getSystemTeamId())) {
                        if (!existingMappings.contains(rft)) {
                            SecurityConfiguration.getTeamFactory()
                                .addResourceRoleForResourceToTeam(
                                    rft.getResourceRole(), this.getSecurityResource(), 
                                    rft.getTeamSpace());
                        }
                    }
                }
            }
            finally {
                UserLookup.setUser(currentUser);
            }
        }
        else {
            // Non-inheriting resources are left as they are, and their stored mappings become what
            // their children inherit.
            if (existingMappings == null) {
                SecurityUser currentUser = UserLookup.getUser();
                try {
                    UserLookup.setUser(UserLookup.getSystemUser());
                    rftList = SecurityConfiguration.getResourceFactory()
                            .getResourceTeamMappings(this.getSecurityResource());
                }
                finally {
                    UserLookup.setUser(currentUser);
                }
            }
            else {
                rftList = existingMappings;
            }
        }
        
        if (recursive){
            for (Resource child : getChildren()) {
                child.fixInheritance(rftList, null, true);
            }
        }
        
        return rftList;
    }
    
    /**
     * @deprecated Parameters are ignored.  Use applyInheritance() instead.
     * @parameter parentRftList Ignored
     * @parameter existingMappings Ignored
     * @parameter recursive Ignored
     */
    @Deprecated
    public void applyInheritance(List<ResourceForTeam> parentRftList, List<ResourceForTeam> existingMappings,
            boolean recursive) {
        applyInheritance();
    }
    
    /**
     * Pushes this Resource's team mappings down to itself and its children.
     */
    public void applyInheritance() {
        SecurityUser currentUser = UserLookup.getUser();
        try {
            if (log.isDebugEnabled()) {
                log.debug("Applying inheritance for: " + this);
            }
            
            Session session = UDTxManagerLookup.get().getSession();
            // Pending changes are flushed first. COMMIT mode then keeps Hibernate from
            // auto-flushing half-updated mappings during the queries in the loop. The old mode is
            // restored in finally.
            session.flush();
            FlushMode oldFlushMode = session.getFlushMode();
            try {
                session.setFlushMode(FlushMode.COMMIT);
                
                List<ResourceForTeam> teamMappings;
                // Mappings are read before the switch to the system user, so they are fetched as
                // the calling user.
                if (this.inheritTeam) {
                    teamMappings = getParentTeamMappings(null);
                }
                else {
                    teamMappings = getTeamMappings(null);
                }
                
                UserLookup.setUser(UserLookup.getSystemUser());
                LinkedHashMap<SecurityResource, Resource> descendantSecResToRes 
                    = getRecursiveChildSecurityList();
                Set<SecurityResource> secResources 
                    = getDescendantsToUpdate(descendantSecResToRes);
                // Existing mappings for all targets come back in a single query, keyed by security
                // resource.
                Map<SecurityResource, List<ResourceForTeam>> secResourceMappings =
                        SecurityConfiguration.getResourceFactory().getResourceTeamMappings(secResources);
                for (Map.Entry<SecurityResource, List<ResourceForTeam>> e : secResourceMappings
                        .entrySet()) {
                    SecurityResource secResource = e.getKey();
                    Set<ResourceForTeam> existingMappings = new HashSet<ResourceForTeam>(e.getValue());
                    Set<ResourceForTeam> newMappings = new HashSet<ResourceForTeam>();
                    for (ResourceForTeam m : teamMappings) {
                        // Each source mapping is retargeted to the descendant's security resource,
                        // keeping role and team.
                        newMappings.add(new ResourceForTeam(
                                m.getResourceRole(), secResource, m.getTeamSpace()));
                    }
                    
                    reloadTeamMappings(existingMappings, newMappings, secResource);
                }
            }
            finally {
                session.setFlushMode(oldFlushMode);
            }
        }
        finally {
            UserLookup.setUser(currentUser);
        }
    }
    
    // Computes the smallest change between the two sets after dropping system-team entries from
    // both (CollectionUtils.filter edits the sets in place). For example, with existing {A, B, S},
    // new {B, C, S} and S the system team: B is kept, A removed and C added.
    private void reloadTeamMappings(
            Set<ResourceForTeam> existingMappings, Set<ResourceForTeam> newMappings,
            SecurityResource secResource) {
        // Don't touch the system team!
        SecurityConfiguration secConfig = SecurityConfiguration.getInstance();
        Predicate systemTeamFilter = new Predicate() {
            public boolean evaluate(Object input) {
                return !StringUtils.equals(
                    ((ResourceForTeam) input).getTeamSpace().getId(), 
                    secConfig.getSystemTeamId());
            }
        };
        CollectionUtils.filter(existingMappings, systemTeamFilter);
        CollectionUtils.filter(newMappings, systemTeamFilter);
        
        // Figure out which mappings can be reused
        Set<ResourceForTeam> intersection = new HashSet<ResourceForTeam>(existingMappings);
        intersection.retainAll(newMappings);
        newMappings.removeAll(intersection);
        existingMappings.removeAll(intersection);
        
        // Delete the mappings that can't be reused
        for (ResourceForTeam rft : existingMappings) {
            SecurityConfiguration.getTeamFactory().removeResourceFromTeam(
                    rft.getTeamSpace(), rft.getResourceRole(), rft.getResource());
        }
        // Create those that didn't exist yet
        for (ResourceForTeam rft : newMappings) {
            SecurityConfiguration.getTeamFactory().addResourceRoleForResourceToTeam(
                    rft.getResourceRole(), secResource, rft.getTeamSpace());
        }
    }
    
    // Chooses the security resources that should receive inherited mappings. The first map entry
    // is taken as this resource and is included only when it inherits. After it, a non-inheriting
    // resource excludes its own subtree, detected by path prefix. This relies on each such
    // resource coming before its descendants, with no other non-inheriting resource in between.
    private Set<SecurityResource> getDescendantsToUpdate(
            LinkedHashMap<SecurityResource, Resource> descendantSecResToRes) {
        Set<SecurityResource> result = new LinkedHashSet<SecurityResource>();
        
        String currentBadPath = null;
        Iterator<Map.Entry<SecurityResource, Resource>> iterator 
            = descendantSecResToRes.entrySet().iterator();
        SecurityResource thisSecResource = null;
        // check this resource before looping
        if (iterator.hasNext()) {
            thisSecResource = iterator.next().getKey();
        }
        if (thisSecResource != null && inheritTeam) {
            result.add(thisSecResource);
        }
        
        while (iterator.hasNext()) {
            Map.Entry<SecurityResource, Resource> entry = iterator.next();
            SecurityResource secResource = entry.getKey();
            Resource resource = entry.getValue();
            
            String path = resource.getPath();
            // The trailing slash keeps "/a/bc" from being treated as inside "/a/b". For example,
            // with "/r/a" not inheriting, "/r/a/x" is skipped and "/r/b" is accepted.
            boolean acceptablePath = (currentBadPath == null 
                    || !path.startsWith(currentBadPath + "/"));
            
            if (acceptablePath) {
                if (resource.inheritTeam) {
                    result.add(secResource);
                }
                else {
                    currentBadPath = path;
                }
            }
        }
        
        return result;
    }
    
    /**
     * Gets a list of ResourceForTeam mappings with the provided security resource
     * @param secResource - the security resource
     * @return a List of ResourceForTeam objects assigned to the security resource
     */
    public List<ResourceForTeam> getTeamMappings(SecurityResource secResource) {
        // Returns copies of the stored mappings, retargeted to secResource, which defaults to this
        // resource's own.
        List<ResourceForTeam> result = new ArrayList<ResourceForTeam>();
        if (secResource == null) {
            secResource = getSecurityResource();
        }   
        
        List<ResourceForTeam> rftList = SecurityConfiguration.getResourceFactory().
                getResourceTeamMappings(secResource);
        for (ResourceForTeam mapping : rftList) {
            result.add(new ResourceForTeam(mapping.getResourceRole(), secResource, 
                    mapping.getTeamSpace()));
        }
        return result;
    }
    
    public List<ResourceForTeam> getParentTeamMappings(SecurityResource secResource) {
        // Copies the parent's mappings onto secResource (default: this resource). Without a parent
        // the result is empty.
        List<ResourceForTeam> result = new ArrayList<ResourceForTeam>();
        if (parent != null) {
            if (secResource == null) {
                secResource = getSecurityResource();
            }   
            List<ResourceForTeam> parentRftList = SecurityConfiguration.getResourceFactory().
                    getResourceTeamMappings(parent.getSecurityResource());
            for (ResourceForTeam parentMapping : parentRftList) {
                result.add(new ResourceForTeam(parentMapping.getResourceRole(), secResource, 
                        parentMapping.getTeamSpace()));
            }
        }
        return result;
    }
    
    /**
     * Starting from this Resource the method looks up the hierarchy starting with
     * the parent. The method returns the first found role.
     * 
     * @return null if no parent is found. Otherwise the role of the closest parent 
     *         (starting from this instance)
     */
    public ResourceRole getLowestParentRole() {
        ResourceRole result = null;
        
        if (parent != null) {
            // start at the parent
            Resource curAncestor = parent;
            SecurityUser currentUser = UserLookup.getUser();
            try {
                // the parent resource should be visible regardless of the security configuration
                UserLookup.setUser(UserLookup.getSystemUser());
                
                // Stops at the first ancestor with a role or at the root, so it may return a
                // rootless null role.
                while (curAncestor.getParent() != null && curAncestor.getRole() == null) {
                    curAncestor = curAncestor.getParent();
                }
                
                result = curAncestor.getRole();
            }
            finally {
                UserLookup.setUser(currentUser);
            }
        }
        
        return result;
    }
    
    // Returns the role of start or of its closest ancestor with a role, read as the system user.
    private ResourceRole getClosestRoleFrom(Resource start) {
        SecurityUser currentUser = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            Resource curAncestor = start;
            while (curAncestor.getParent() != null && curAncestor.getRole() == null) {
                curAncestor = curAncestor.getParent();
            }
            return curAncestor.getRole();
        }
        finally {
            UserLookup.setUser(currentUser);
        }
    }
    
    // Enforces placement rules for a resource with the given role under the given parent.
    // Top-level resources of a template are exempt from the allowed-parent check. A mapping
    // matches when its parent role name equals the nearest ancestor role, its optional allowed
    // name equals name, and its optional folder name equals the parent's name. For example,
    // mapping (JBoss, folder "apps") accepts a child of "apps" under a JBoss-role ancestor.
    private void assertNameAndParentHasAllowedParentRole(String name, Resource parent, ResourceRole role) {
        // Do not do this if we're a top level element in a resource tree
        boolean isTopLevelTemplateResource = false;
        if (resourceTemplate != null && parent == null) {
            isTopLevelTemplateResource = true;
        }
        
        if (role != null && !isTopLevelTemplateResource) {
            List<AllowedParentRoleMapping> allowedParentResourceRoles = 
                role.getAllowedParentResourceRoles();
            
            if (!allowedParentResourceRoles.isEmpty()) {
                if (parent == null) {
                    throw generateWrongRoleException(name, 
                            allowedParentResourceRoles, parent, role, true);
                }
                
                // Get the role of the closest parent with a role
                ResourceRole parentRole = getClosestRoleFrom(parent);
                
                if (parentRole  == null) {
                    throw generateWrongRoleException(name, 
                        allowedParentResourceRoles, parent, role, false);
                }
                
                boolean found=false;
                // lets check if there is a mapping which allows the given resource role and name 
                for (AllowedParentRoleMapping mapping : allowedParentResourceRoles) {
                    // Same resource role?
                    if (mapping.getAllowedParent().getName().equals(parentRole.getName())) {
                        // if there is a name restriction it should be identical to the resource name
                        if (mapping.getAllowedName() == null || mapping.getAllowedName().equals(name)) {
                            // if there is a name restriction it should also be identical with the parent name
                            if (mapping.getFoldername() == null || mapping.getFoldername().equals(parent.getName())) {
                                found=true;
                                break;
                            }
                            
                        }
                    }
                }
                
                // found a match
                if (!found) {
                    throw generateWrongRoleException(name, 
                        allowedParentResourceRoles, parent, role, false);
                }
            }
            
            // Special roles cannot be top-level, except dynamic groups. Components need an
            // ancestor agent unless the parent belongs to a template.
            if (role.getSpecialType() != null) {
                if (parent == null && !role.getSpecialType().equals(ResourceRoleSpecialType.DYNAMIC_GROUP)) {
                    throw new TranslatableException("Top-level resources can only be basic resource groups. (i.e. Not a component or process resource)");
                }
                else if (role.getSpecialType().equals(ResourceRoleSpecialType.COMPONENT)
                        && !parent.hasAgent() && parent.getResourceTemplate() == null) {
                    throw new TranslatableException("Cannot add a component at %s because it does not have an ancestor agent.", parent.getPath() + "/" + name);
                }
            }
        }
        
        // Placeholders stand for an agent, so they are refused where an ancestor already counts as
        // having one.
        if (role != null && role.getSpecialType() != null 
                && role.getSpecialType().equals(ResourceRoleSpecialType.AGENT_PLACEHOLDER)) {
            if (parent != null && (parent.hasAgent())) {
                throw new TranslatableException("Cannot add an agent placeholder at %s because " +
                        "it already has an ancestor agent.", parent.getPath() + "/" + name);
            }
        }
    }
    
    // Builds a format string whose placeholders match the args array. There are 4 for a top-level
    // failure (role, name, role, mappings) and 5 otherwise, where the parent name is added.
    // Mappings appear as "ROLE -> folder" lines, and an unnamed folder shows as "ANY NAME" when
    // there are several mappings.
    private TranslatableException generateWrongRoleException(String name,
            List<AllowedParentRoleMapping> mappings, Resource parent, ResourceRole role,
            boolean topLevel) {
        Object args[];
        
        // Format the parent roles nicely
        String rolesToName = "";
        StringBuilder message = new StringBuilder();
        
        message.append("The resource with \"%s\" role and \"%s\" name cannot be added ");
        
        // get the arguments for the final message
        if (topLevel) {
            args = new Object[4];
            message.append("to a top-level resource. ");
        }
        else {
            args = new Object[5];
            message.append("under %s.");
        }
        args[0] = role.getName();
        
        message.append(" %s requires a parent resource with one of the following roles and name: %s");
        
        // Build up a nice string to include all mappings in the error message
        if (mappings.size() == 1) {
            String requiredRole = mappings.get(0).getAllowedParent().getName();
            String folderName = mappings.get(0).getFoldername();
            rolesToName = requiredRole + " -> " + folderName;
        } else {
            StringBuilder rolesToNameBuilder = new StringBuilder();
            boolean first = true;
            for (AllowedParentRoleMapping mapping : mappings) {
                if (first) {
                    first = false;
                } else {
                    rolesToNameBuilder.append("\n");
                }
                rolesToNameBuilder.append(mapping.getAllowedParent().getName())
                    .append(" -> ");
                if (mapping.getFoldername() == null) {
                    rolesToNameBuilder.append("ANY NAME");
                } else {
                    rolesToNameBuilder.append(mapping.getFoldername());
                }
                rolesToName = rolesToNameBuilder.toString();
            }
        }
        
        // get args for message
        if (topLevel) {
            args[1] = name;
            args[2] = role.getName();
            args[3] = rolesToName;
        }
        else {
            args[1] = name;
            
            args[2] = parent.getName();
            args[3] = role.getName();
            args[4] = rolesToName;
        }
        
        // create exception
        return new TranslatableException(message.toString(), args);
    }
    
    /*
     * Object override methods
     */

    @Override
    public boolean equals(Object obj) {
        // Identity is the id alone, matching hashCode, which also mixes in the runtime class.
        boolean result = false;
        if (obj instanceof Resource) {
            Resource other = (Resource) obj;
            result = other.getId().equals(getId());
        }
        return result;
    }
    
    @Override
    public int hashCode() {
        int result = 1;
        result = 31 * result + getClass().hashCode();
        result = 31 * result + getId().hashCode();
        return result;
    }
    
    @Override
    public String toString() {
        return getClass().getSimpleName() + 
            "#" + getId() + 
            " (" + getPath() + ")";
    }

    /*
     * Comparable methods
     */
    
    public int compareTo(Resource other) {
        // Orders by name only, which is how getChildren sorts. A null argument compares as equal.
        int result = 0;
        
        if (other != null) {
            result = this.name.compareTo(other.getName());
        }
        
        return result;
    }
    
    /**
     * Resources in a template take their permissions from the template: from the
     * application's "Manage Blueprints" permission if the template belongs to an
     * application, otherwise from the template's "Manage Resources" permission.
     * Resources outside a template use the normal check.
     */
    @Override
    public boolean hasAction(Action action) {
        // In the template branch the passed action is ignored; the answer is the application's
        // Manage Blueprints or the template's Manage Resources permission.
        boolean result = false;
        
        if (resourceTemplate != null) {
            if (resourceTemplate.getApplication() != null) {
                result = resourceTemplate.getApplication().hasAction("Manage Blueprints");
            }
            else {
                result = resourceTemplate.hasAction("Manage Resources");
            }
        }
        else {
            result = super.hasAction(action);
        }
          
        return result;
    }
    
    // Resolves the named action for this resource type and applies the normal security check,
    // bypassing the template rules in hasAction.
    public boolean hasActionIgnoringTemplate(String actionName) {
        Action action = SecurityConfiguration.getActionFactory()
                .getActionByNameAndResourceType(actionName, getResourceType());
        return super.hasAction(action);
    }
    
    /**
     * Resources in a template take read permission from the template's application
     * if there is one, otherwise from the template. Resources outside a template use
     * the normal check.
     */
    @Override
    public boolean hasRead() {
        boolean result = false;
        
        if (resourceTemplate != null) {
            if (resourceTemplate.getApplication() != null) {
                result = resourceTemplate.getApplication().hasRead();
            }
            else {
                result = resourceTemplate.hasRead();
            }
        }
        else {
            result = super.hasRead();
        }
          
        return result;
    }

    /**
     * @param other - other resource
     * @return true if this resource's path is a prefix of the other.
     */
    public boolean isAncestorOf(Resource other) {
        boolean result = false;

        if (other != null) {
            result = isAncestorOf(other.getPath());
        }

        return result;
    }

    /**
     * @param otherPath - other resource's path
     * @return true if this resource's path is a prefix of the other.
     */
    public boolean isAncestorOf(String otherPath) {
        boolean result = false;

        if (otherPath != null) {
            // The added slash makes ancestry mean whole path segments. For example, "/a" is an
            // ancestor of "/a/b" but not of "/ab", and a resource is not its own ancestor.
            result = otherPath.startsWith(getPath() + "/");
        }

        return result;
    }

    /**
     * @param other - other resource
     * @return true if this resource's path is immediately precedes the other.
     */
    public boolean isParentOf(Resource other) {
        if (other != null) {
            return isParentOf(other.getPath());
        }
        return false;
    }

    /**
     * @param otherpath - other resource's path
     * @return true if this resource's path is immediately precedes the other.
     */
    public boolean isParentOf(String otherpath) {
        if (otherpath != null) {
            // Drops the last segment and compares exactly. For example, "/a/b/c" becomes "/a/b",
            // which matches only the resource at "/a/b".
            return otherpath.substring(0, otherpath.lastIndexOf('/')).equals(this.getPath());
        }
        return false;
    }

    /**
     * @param childName - child's name
     * @return a path for a potential child named childName
     */
    public String getChildPath(String childName) {
        // Builds a path without checking that such a child exists, for example "/env" and "web"
        // give "/env/web".
        return getPath() + "/" + childName;
    }
    
    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }
    
    protected PropSheetFactory getPropSheetFactory() {
        return PropSheetFactoryRegistry.getFactory();
    }
    
    protected PropSheetGroupFactory getPropSheetGroupFactory() {
        return PropSheetGroupFactoryRegistry.getFactory();
    }

    public String getParentName() {
        if (this.parent != null) {
            return this.parent.getName();
        } else {
            return null;
        }
    }
    
    public void persist() {
        // Delegates saving to the resource factory.
        this.getResourceFactory().save(this);
    }
    
    @Override
    public void assertRead() throws SecurityException {
        // not required when creating a new resource before adding it to a parent
        if (!isNew) {
            // Skipped for new resources, which have no parent to grant read rights yet.
            super.assertRead();
        }
    }
    
    @Override
    public void assertAction(String actionName) throws SecurityException {
        // not required when creating a new resource before adding it to a parent
        if (!isNew) {
            // Same exemption for actions. Every setter that calls assertAction or
            // assertFieldChange on a new resource therefore passes without a check.
            super.assertAction(actionName);
        }
    }
}
