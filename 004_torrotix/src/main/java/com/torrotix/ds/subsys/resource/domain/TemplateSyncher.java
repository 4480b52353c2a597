/*
 * Copies the structure of a template's resource tree onto a destination resource tree, creating
 * missing resources and adding missing tags. It works either on the destination itself (sync) or
 * on a new copy of the template root placed under it (create). Both entry points go through
 * execute. It snapshots the template tree and the destination tree into sorted maps keyed by path,
 * then alternates between syncResourceWithTemplateList and syncChildrenWithTemplate to walk the
 * template one level at a time. Each template child is matched to destination children by name, by
 * role for prototypes, or by role properties for agent placeholders. New resources are added to
 * the destination map and their team mappings are cached by path, so deeper levels can find them.
 * The destination and template must be set before the single allowed call to sync or create.
 */
package com.torrotix.ds.subsys.resource.domain;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.log4j.Logger;

/**
 * Allows the ability to sync the properties of a resource template and its child templates with a resource tree.
 */
public class TemplateSyncher {
    
    private static final Logger log = Logger.getLogger(TemplateSyncher.class);

    private Resource destination;
    private ResourceTemplate resourceTemplate;
    /**
     * Used unless replaced. During creation its extra properties are overwritten with the current
     * iteration properties before each name and value is resolved.
     */
    private PropertyContext propertyContext = PropertyContext.create();
    /**
     * Base extra properties for resolving names. It is a private map, so later changes to the
     * caller's map have no effect. Prototype iterations add a "#" entry to a copy of it.
     */
    private Map<String, String> iterationProperties = new HashMap<String, String>();
    private String resName;
    /**
     * Set once execute finishes, so a second sync or create on the same instance throws.
     */
    private boolean beenRun;
    
    /**
     * Holds the configured template together with its ancestors. A template child takes part in
     * syncing only if its own template is in this set.
     */
    private Set<ResourceTemplate> fullTemplateList;
    /**
     * Maps each path in the template root's subtree to its resource. It is only read after it is
     * built.
     */
    private TreeMap<String, Resource> templatePathToResourceMap;
    /**
     * Maps each path under the destination to its resource. Every resource created during the run
     * is put here, so later lookups by path or by children see it.
     */
    private TreeMap<String, Resource> destinationPathToResourceMap;
    
    /**
     * Caches team-to-role mappings by resource path, so each walk up the destination tree reaches
     * the factory at most once per stopping point.
     */
    private Map<String, Map<TeamSpace, List<SecurityResourceRole>>> resourcePathToSecurityMappings 
        = new HashMap<String, Map<TeamSpace, List<SecurityResourceRole>>>();
    
    /**
     * Resources that have already passed the add-children permission check, so each one is checked
     * only once per syncher.
     */
    private Set<Resource> canAddTo = new HashSet<Resource>();

    private final ResourceFactory resourceFactory;

    /**
     * Creates a new {@link TemplateSyncher}.
     */
    public TemplateSyncher() {
        // Creations go through this factory. Team mapping lookups instead use a fresh lookup in
        // getResourceFactory.
        this.resourceFactory = FactoryLookup.getResourceFactory();
    }

    /**
     * Sets the resource to sync or create templates on.
     * @param destination Root resource.
     * @return This syncher.
     */
    public synchronized TemplateSyncher withDestinationResource(Resource destination) {
        this.destination = destination;
        return this;
    }

    /**
     * Sets the resource template to find resources to sync.
     * @param resourceTemplate Resource template.
     * @return This syncher.
     */
    public synchronized TemplateSyncher withResourceTemplate(ResourceTemplate resourceTemplate) {
        this.resourceTemplate = resourceTemplate;
        return this;
    }

    /**
     * Sets the property context (unresolved) of the resource.
     * @param propertyContext Property context.
     * @return This syncher.
     */
    public synchronized TemplateSyncher withPropertyContext(PropertyContext propertyContext) {
        this.propertyContext = propertyContext;
        return this;
    }

    /**
     * Sets the iteration properties used for resolving the name of a resource.
     * @param props Iteration properties.
     * @return This syncher.
     */
    public synchronized TemplateSyncher withIterationProperties(Map<String, String> props) {
        // Replaces any previously set iteration properties instead of merging with them.
        this.iterationProperties.clear();
        this.iterationProperties.putAll(props);
        return this;
    }

    /**
     * Sets the name of the prototyped resource. Only needed when running the {@link #create} method.
     * @param resName Resource name.
     * @return This syncher.
     */
    public synchronized TemplateSyncher withNewResourceName(String resName) {
        this.resName = resName;
        return this;
    }

    /**
     * Syncs children resources with properties from their corresponding templates. 
     * @return True if changes were made.
     */
    public boolean sync() {
        return execute(false);
    }
    
    /**
     * Creates a copy of the given resource in the database, and syncs children from that prototype copy.
     */
    public void create() {
        execute(true);
    }

    /**
     * Does the setup and the top-level sync for both entry points. The method is synchronized,
     * like the setters, so an instance is used by one thread at a time. It returns true if any tag
     * was added or any resource was created under the synced tree.
     */
    private synchronized boolean execute(boolean createBaseResource) {
        boolean modified = false;
        
        if (this.beenRun) {
            throw new IllegalStateException("Template Syncher has already been used");
        }
        
        Resource templateRootResource;
        Map<TeamSpace, List<SecurityResourceRole>> secMappings;
        
        // Remembers the caller so the user can be restored after the snapshot, which is read as
        // the system user.
        SecurityUser user = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());

            // Taken as a snapshot before any change. Later creations update only the destination
            // map, never the template map.
            fullTemplateList = new HashSet<ResourceTemplate>(resourceTemplate.getAllAncestorTemplatesAndSelf());
            templateRootResource = resourceTemplate.getResource();
            
            templatePathToResourceMap = 
                    templateRootResource.getChildPathToResourceTreeMap(true, true, null, resourceTemplate);
            destinationPathToResourceMap = 
                    destination.getChildPathToResourceTreeMap(true, true, null);

            // Computed before any creation and cached by path as a side effect. The create branch
            // reuses it for the new root.
            secMappings = getSecurityMappingsForResource(destination);
        }
        finally {
            UserLookup.setUser(user);
        }
        
        if (createBaseResource) {
            // Runs after the caller's user has been restored, so the permission is checked for the
            // caller and not the system user.
            assertCanAddTo(destination);
            
            try {
                UserLookup.setUser(UserLookup.getSystemUser());

                // The copy of the template root, and the whole sync beneath it, runs as the system
                // user.
                Resource res = this.resourceFactory.createResourceFromCopy( 
                        this.resName, templateRootResource, destination, null, secMappings);
                res.setPrototype(false);
                res.setInheritTeam(true);
                
                String newPath = res.getPath();
                // Registering the new root's path and mappings lets getChildren and the
                // team-mapping walk find it while its descendants are created.
                destinationPathToResourceMap.put(newPath, res);
                resourcePathToSecurityMappings.put(newPath, secMappings);
    
                syncResourceWithTemplateList(
                        res, templateRootResource, resourceTemplate, propertyContext, iterationProperties);
                
                // Set even if nothing below the new root changed, because the root itself was
                // created.
                modified = true;
            }
            finally {
                UserLookup.setUser(user);
            }
        }
        else {
            // Runs under the caller's restored user, unlike the create branch.
            modified |= syncResourceWithTemplateList(
                    destination, templateRootResource, resourceTemplate, propertyContext, iterationProperties);
        }
        
        this.beenRun = true;
        
        return modified;
    }

    private boolean syncResourceWithTemplateList(
            Resource target, 
            Resource template, 
            ResourceTemplate resourceTemplate, 
            PropertyContext propertyContext, 
            Map<String, String> iterationProperties) {
        boolean modified = false;
        if (log.isDebugEnabled()) {
            log.debug(String.format(
                "Syncing resource %s with templates %s", target.getPath(), fullTemplateList));
        }
        
        // Takes the template tags the target lacks, adds them, and marks the sync as modified when
        // there is at least one.
        Set<Tag> tags = new HashSet<Tag>(template.getTags());
        tags.removeAll(target.getTags());
        modified |= !tags.isEmpty();
        for (Tag tag : tags) {
            target.addTag(tag);
        }
        
        // The descendants view lists the whole subtree in path order. The isParentOf check keeps
        // only direct children, because deeper levels are reached by recursion.
        for (Resource templateChild : this.getDescendantsMap(template, templatePathToResourceMap).values()) {
            if (!template.isParentOf(templateChild)) {
                continue;
            }
            
            if (log.isDebugEnabled()) {
                log.debug("Checking template on " + templateChild.getPath());
            }
            ResourceTemplate childTemplate = templateChild.getResourceTemplate();
            if(!fullTemplateList.contains(childTemplate)) {
                continue;
            }
    
            if (log.isDebugEnabled()) {
                log.debug(String.format("%s has a template which qualifies for sync with %s", 
                    templateChild.getPath(), resourceTemplate.getName()));
            }
    
            modified |= syncChildrenWithTemplate(
                target, 
                templateChild, 
                resourceTemplate, 
                propertyContext, 
                iterationProperties);
        }
        return modified;
    }

    private boolean syncChildrenWithTemplate(
            Resource target, 
            Resource templateChild, 
            ResourceTemplate resourceTemplate, 
            PropertyContext propertyContext, 
            Map<String, String> iterationProperties) {
        
        boolean modified = false;
        
        final String name = templateChild.getName();
        ResourceRole childRole = templateChild.getRole();
        ResourceRole.ResourceRoleSpecialType specialType = null;
        if (childRole != null) {
            specialType = childRole.getSpecialType();
        }
    
        // Agent placeholders create nothing. They only re-sync existing agent or agent-pool
        // children whose role properties match the template's.
        if (specialType == ResourceRole.ResourceRoleSpecialType.AGENT_PLACEHOLDER) {
            List<Resource> matchingChildren = getMatchingAgentChildren(
                getChildren(target, destinationPathToResourceMap), templateChild);
            
            for (Resource child : matchingChildren) {
                modified |= syncResourceWithTemplateList(
                    child, templateChild, resourceTemplate, propertyContext, iterationProperties);
            }
            
        }
        else {
            // Determine whether there are target children. If not then we will be 
            // creating resources.
            List<Resource> existingChildren = new ArrayList<Resource>();
            // A prototype can stand for several resources, so every direct target child with the
            // same role (null roles are equal) counts as existing.
            if (templateChild.isPrototype()) {
                for (Resource targetChild : getChildren(target, destinationPathToResourceMap)) {
                    if (target.isParentOf(targetChild) && ObjectUtils.equals(targetChild.getRole(), childRole)) {
                        existingChildren.add(targetChild);
                    }
                }
            }
            else {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Looking for %s under %s", name, target.getPath()));
                }
                // A non-prototype matches only the target child at the path parent path + name.
                Resource child = this.getChildByName(target, name, destinationPathToResourceMap);
                if (child != null) {
                    existingChildren.add(child);
                }
            }
            
            if (existingChildren.isEmpty()) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format(
                        "Did not find resource(s) matching %s under %s - Creating now.", templateChild, target.getPath()));
                }
                // Non-prototypes give a count of 1. A prototype whose resolved count is 0 creates
                // nothing and leaves modified unchanged.
                int createCount = getCreateCount(templateChild, propertyContext);

                for (int i = 1; i <= createCount; i++) {
                    Map<String, String> currentIterationProperties = iterationProperties;
                    if (templateChild.isPrototype()) {
                        // Each iteration copies the properties and puts its 1-based index under
                        // "#", so nested names and values can be resolved per copy.
                        currentIterationProperties = new HashMap<String, String>(iterationProperties);
                        currentIterationProperties.put("#", String.valueOf(i));
                    }
                    // Mutates the shared context. Recursive calls overwrite these extra
                    // properties, which is why each iteration sets them again before resolving.
                    propertyContext.setExtraProperties(currentIterationProperties);
                    String childName = propertyContext.getResolvedProperty(name);
                    // Keeps sibling names distinct when resolution leaves the name unchanged. For
                    // example, a prototype "web" with count 3 gives "web-1", "web-2" and "web-3".
                    if (createCount > 1 && childName.equals(name)) {
                        childName = childName + "-" + i;
                    }
                    // The team mappings come from the parent target, either cached or found by
                    // walking up inherited teams.
                    Resource child = this.resourceFactory.createResourceFromCopy(
                        childName, 
                        templateChild, 
                        target, 
                        null, 
                        getSecurityMappingsForResource(target));
                    
                    child.setPrototype(false);
                    child.setInheritTeam(templateChild.isInheritTeam());
                    
                    // Registered before recursing, so the child's own descendants can find it as
                    // their parent in the map.
                    destinationPathToResourceMap.put(child.getPath(), child);
                    
                    // resolve the prop values
                    for (PropSheet childPropSheet : child.getPropSheetGroup().getPropSheetSet()) {
                        for (PropValue propValue : childPropSheet.getPropValueList()) {
                            propValue.setValue(propertyContext.getResolvedProperty(propValue.getValue()));
                        }
                    }
                    
                    // Its return value is not needed, because creating this child already sets
                    // modified to true.
                    syncResourceWithTemplateList(child,
                        templateChild, resourceTemplate, propertyContext, currentIterationProperties);
                    modified = true;
                }
            }
            else {
                for (Resource child : existingChildren) {
                    modified |= syncResourceWithTemplateList(
                        child, templateChild, resourceTemplate, propertyContext, iterationProperties);
                }
            }
        }
        return modified;
    }
    
    private Resource getChildByName(Resource parent, String childName, TreeMap<String, Resource> map) {
        // Lookup is by exact path, so only a direct child with that name matches.
        String childPath = parent.getChildPath(childName);
        return map.get(childPath);
    }
    
    /**
     * Gets the children matching a resource.
     * @param resource Parent resource.
     * @param origMap A map matching paths to resources.
     * @return The children under contained in {@code map} under {@code resource}.
     */
    private Collection<Resource> getChildren(
            Resource resource, 
            TreeMap<String, Resource> origMap) {
        // Keeps only the direct children of resource among its descendants. A set is returned, so
        // iteration order is not defined.
        Set<Resource> resources = new HashSet<Resource>();
        
        SortedMap<String, Resource> descendants = getDescendantsMap(resource, origMap);
        for (String path : descendants.keySet()) {
            if (resource.isParentOf(path)) {
                resources.add(descendants.get(path));
            }
        }
        
        return resources;
    }

    /**
     * Gets the subset of the given map which represents all of the resources which are beneath the given parent 
     * resource, anywhere in the tree.
     * @param resource Parent resource.
     * @param origMap A map matching paths to resources.
     * @return The children under contained in {@code map} under {@code resource}.
     */
    private SortedMap<String, Resource> getDescendantsMap(
            Resource resource, 
            TreeMap<String, Resource> origMap) {
        String resPath = resource.getPath();
        // Selects every key that starts with path + "/", because '0' is the character right after
        // '/'. For example, "/a" covers "/a/b" and "/a/b/c" but not "/ab" or "/a-x".
        return origMap.subMap(resPath + "/", resPath + '0');
    }
    
    /**
     * Walks up from resource while resources inherit their team and their parent is in the
     * destination map, stopping at the first cached mapping. On a miss, it loads the mappings of
     * the resource where the walk stopped.
     */
    private Map<TeamSpace, List<SecurityResourceRole>> getSecurityMappingsForResource(Resource resource) {
        Map<TeamSpace, List<SecurityResourceRole>> result = null; 
    
        List<Resource> resourceToSetSecMappingsFor = new ArrayList<Resource>();
        Resource currentResource = resource;
        while (result == null) {
            String path = currentResource.getPath();
            String parentPath = currentResource.getParentPath();
            
            result = resourcePathToSecurityMappings.get(path);
            
            // A resource that does not inherit its team supplies its own mappings, so the walk
            // stops at it.
            if (!currentResource.isInheritTeam()) {
                break;
            }
    
            // The walk cannot go above the destination, because only destination paths are in this
            // map.
            Resource nextResource = destinationPathToResourceMap.get(parentPath);
            if (nextResource == null) {
                break;
            }
            
            currentResource = nextResource;
            resourceToSetSecMappingsFor.add(currentResource);
        }
        
        // Caches the loaded mappings under the stopping resource and under each ancestor stepped
        // through. The starting resource is cached only when the walk stopped on it. For example,
        // for a new child "/root/app" of a non-inheriting "/root", both look up the mappings of
        // "/root".
        if (result == null) {
            result = getResourceFactory().getTeamRoleMappings(currentResource.getSecurityResource());
            resourcePathToSecurityMappings.put(currentResource.getPath(), result);
            for (Resource res : resourceToSetSecMappingsFor) {
                resourcePathToSecurityMappings.put(res.getPath(), result);
            }
        }
        
        return result;
    }

    private void assertCanAddTo(Resource resource) {
        if (!canAddTo.contains(resource)) {
            // Admins skip the action check. Other users go through assertAction with "Manage
            // Children", and the resource is recorded once that call returns.
            if (UserLookup.isAdmin(UserLookup.getUser())) {
                canAddTo.add(resource);
            } else {
                resource.assertAction("Manage Children");
                canAddTo.add(resource);
            }
        }
    }
    
    private int getCreateCount(Resource template, PropertyContext propertyContext) {
        int createCount = 1;
        // Only prototypes read an iteration count. It is resolved through the context first, then
        // parsed: "3" gives 3, while "abc" or "-1" throws.
        if (template.isPrototype()) {
            String name = template.getName();
            String createCountString = template.getPrototypeIterations();
            createCountString = propertyContext.getResolvedProperty(createCountString);
            try {
                createCount = Integer.parseInt(createCountString);
            } catch (NumberFormatException e) {
                throw new RuntimeException("Prototype iteration count on " + name 
                    + " was not a " + "valid integer: " + createCountString);
            }
            // Zero passes this check, which means the prototype produces no copies.
            if (createCount < 0) {
                throw new RuntimeException("Prototype iteration count on " 
                    + name + " was negative: " + createCount);
            }
        }
        return createCount;
    }
    
    private List<Resource> getMatchingAgentChildren(
            Collection<Resource> targetChildren, Resource templateChild) {
        
        List<Resource> agentChildren = new ArrayList<Resource>();
        for (Resource child : targetChildren) {
            // Only children bound to an agent or an agent pool are candidates.
            if (child.getAgent() != null || child.getAgentPool() != null) {
                PropSheet childRoleProperties = child.getPropertiesForRole();
                PropSheet templateRoleProperties = templateChild.getPropertiesForRole(); 
                
                Map<String, String>childProperties = new HashMap<String, String>();
                Map<String, String> templateProperties = new HashMap<String, String>();
                
                // A missing property sheet is treated as an empty map, so two resources without
                // sheets still match.
                if (childRoleProperties != null) {
                    childProperties = childRoleProperties.getPropMap();
                }
                if (templateRoleProperties != null) {
                    templateProperties = templateRoleProperties.getPropMap();
                    // The agentNamePatterns entry is left out of the comparison, so only the other
                    // role properties must match.
                    templateProperties.remove("agentNamePatterns");
                }
                
                if (log.isTraceEnabled()) {
                    log.trace("Target props: " + childProperties);
                    log.trace("Child props: " + templateProperties);
                }
                
                // A match needs exactly the same keys and values on both sides.
                if (childProperties.equals(templateProperties)) {
                    agentChildren.add(child);
                }
            }
        }
        
        return agentChildren;
    }

    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }
    
}
