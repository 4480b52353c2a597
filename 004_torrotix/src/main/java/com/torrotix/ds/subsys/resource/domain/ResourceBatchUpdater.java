package com.torrotix.ds.subsys.resource.domain;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.web.rest.resource.ResourceResource;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.FlushMode;

/**
 * Applies a JSON array of resources, each keyed by its path, as one tree under an existing top
 * resource. The array is sorted by path, and each entry is then created or updated in the existing
 * tree. Team inheritance is then fixed from parents down, and default children are created for new
 * nodes. Everything runs with Hibernate auto-flush off; the explicit flushes inside update0 are
 * what make created rows visible to later steps.
 */
public class ResourceBatchUpdater {
    /**
     * The existing top resource; its id is reused for the root entry, and its parent becomes the
     * root's parent.
     */
    Resource resource;
    /**
     * Each element needs "path" and "name", and the path must end in "/" plus the name.
     */
    JSONArray toUpdate; 
    private final ResourceFactory resourceFactory;
    private ResourceTemplate resourceTemplate;
    
    /**
     * A template is required when the top resource belongs to one, so that updates and creations
     * are attached to the right template.
     */
    public ResourceBatchUpdater(Resource topResource, JSONArray toUpdate,  final ResourceTemplate resTemplate) {
        this.resource = topResource;
        this.toUpdate = toUpdate;
        this.resourceTemplate = resTemplate;
        this.resourceFactory = FactoryLookup.getResourceFactory();
        
        if (resTemplate == null && resource.getResourceTemplate() != null) {
            throw new TranslatableException("Can't update a resource on a template without specifying which template to update on.");
        }
    } 
    
    public ResourceBatchUpdater(Resource topResource, JSONArray toUpdate) {
        this(topResource, toUpdate, null);
    } 
    
    /**
     * Flushes pending changes first, then switches to MANUAL so queries during the import do not
     * trigger flushes. The previous mode is restored even if update0 throws.
     */
    public List<Resource> update() throws Exception {
        TxManager man = UDTxManagerLookup.get();
        // hibernate flushes by default before querying.. we don't want to flush at all during the import
        man.getSession().flush();
        FlushMode curMode = man.getSession().getFlushMode();
        try {
            man.getSession().setFlushMode(FlushMode.MANUAL);
            return update0();
        }
        finally {
            man.getSession().setFlushMode(curMode);
        }
    }
    
    /**
     * The sorted path map makes every parent path come before its children; for example, "/app"
     * sorts before "/app/conf". The one root entry, a path whose only slash is at index 0, must
     * come first, or the loop throws. roleMap is shared across every createResourceFromJSON call
     * in this method.
     */
    private List<Resource> update0() throws Exception { 
        List<Resource> results = new ArrayList<Resource>();
        
        String oldResName = resource.getName();
        String newResName = resource.getName();
        Resource parentResource = resource.getParent();
        List<Resource> resToSync = new ArrayList<Resource>();
        
        
        // first build up the new path map so we have order (and can check for errors like two parents on same level or invalid/too many root resources)
        TreeMap<String, Resource> updatedPath2resMap = new TreeMap<String, Resource>();
        // Shared across all createResourceFromJSON calls, so a role name resolved once can be
        // reused for later entries.
        Map<String, ResourceRole> roleMap = new HashMap<String, ResourceRole>();
        
        // each of the keys is a resource path and then each value is an object representation of the attributes

        TreeMap<String, JSONObject> resourceMap = getUpdatedPath2ResourceMap();
        
        Map<String, Resource> curPath2Resource = null;
        
        String rootName = null;
        for (Iterator<String> iterator = resourceMap.navigableKeySet().iterator(); iterator.hasNext();) {
            String path = iterator.next();
            JSONObject resObject = resourceMap.get(path);
            
            if (resourceTemplate != null) {
                // add the template id in case we are creating a resource 
                resObject.put("resourceTemplateId", resourceTemplate.getId());
            }
            
            // A root path such as "/app" has its last slash at index 0; deeper paths such as
            // "/app/conf" do not.
            if (path.lastIndexOf("/") == 0) {
                // root element
                
                Resource curParentResource = resource.getParent();
                if (curParentResource != null) {
                    resObject.put("parentId", curParentResource.getId().toString());
                }

                String curName = resObject.getString("name");
                if (rootName != null) {
                    throw new TranslatableException("Batch save found two root resources with names %s and %s", curName, rootName);
                }
                rootName = curName;
                
                // The root always updates the existing top resource in place, and may rename it.
                resObject.put("existingId", resource.getId());
                Resource res = ResourceResource.getInstance().createResourceFromJSON(resObject, true, true, roleMap);
                resToSync.add(res);
                newResName = res.getName();
                updatedPath2resMap.put(path, res);
                results.add(res);
                // The current tree map is built only after the root is processed, because the new
                // root name is needed for it; non-root entries depend on it.
                curPath2Resource = mapPaths2Resource(parentResource,
                                                     res,
                                                     resourceTemplate);
                continue;
            }
            
            
            if (rootName == null) {
                throw new TranslatableException("No root resource found in JSON array.");
            }

            // not root element
            
            Resource parentRes = getParentForPath(updatedPath2resMap, path);
            resObject.put("parentId", parentRes.getId().toString());
            
            String lookupInCurPath = path;
            Resource match = curPath2Resource.get(lookupInCurPath);
            
            // If the root was renamed, existing children are still stored under the old name. With
            // old "app" and new "web", "/web/conf" becomes "/app/conf": substring drops the 5
            // characters of "/web/".
            if (match == null && lookupInCurPath.startsWith("/"+newResName+"/")) {
                // try again with the old name, the path may have not been renamed
                lookupInCurPath = "/"+oldResName + "/" + lookupInCurPath.substring(newResName.length()+2);
                match = curPath2Resource.get(lookupInCurPath);
            }
            
            // A match makes this entry an update of that resource; with no match,
            // createResourceFromJSON creates a new resource.
            if (match != null) {
                resObject.put("existingId", match.getId());
            }
            
            Resource res = ResourceResource.getInstance()
                                           .createResourceFromJSON(resObject, 
                                                                   true, 
                                                                   true,
                                                                   roleMap);
            resToSync.add(res);
            
            updatedPath2resMap.put(path, res);
            results.add(res);
        }

        // let new resources get created so roles/properties get resolved
        UDTxManagerLookup.get().getSession().flush();
 
        Set<String> createdPathSet = new HashSet<String>();
        
        Set<SecurityResource> secReses = new HashSet<SecurityResource>(updatedPath2resMap.size());
        for (String key : updatedPath2resMap.keySet()) {
            String curKey = key;
            // The same old-name fallback as above decides whether each path already existed. Paths
            // with no match in either form are treated as newly created.
            if (!curPath2Resource.containsKey(curKey) && curKey.startsWith("/"+newResName+"/")) {
                // the existing child may still be listed under the old root name
                curKey = "/"+oldResName + "/" + curKey.substring(newResName.length()+2);
            }
            if (!curPath2Resource.containsKey(curKey)) {
                createdPathSet.add(key);
            }
            secReses.add(updatedPath2resMap.get(key).getSecurityResource());
        }

        // this is basically a batch retrieve for existing team mappings.. do it all upfront so we don't do a separate query for every single resource. It is a big performance saver for big trees..
        Map<SecurityResource, List<ResourceForTeam>> teamMap = SecurityConfiguration.getResourceFactory().getResourceTeamMappings(secReses);
        Iterator<String> iter = updatedPath2resMap.navigableKeySet().iterator();
        // Sorted order makes each parent's fixed mappings already present in teamMap when its
        // children are handled, so inheritance flows top-down.
        while (iter.hasNext()) {
            String updatedPath = iter.next();
            Resource curRes = updatedPath2resMap.get(updatedPath);
            // we need to fix inherited ResourceForTeam mappings
            if (curRes.isInheritTeam()) {
                
                String parentPath = "";
                int splitIndex = updatedPath.lastIndexOf("/");
                // A root path gives splitIndex 0, which leaves parentPath empty and selects the
                // no-parent branch.
                if (splitIndex > 0) {
                    parentPath = updatedPath.substring(0, splitIndex);
                }
                
                SecurityResource secResource = curRes.getSecurityResource();
                Resource parentRes = updatedPath2resMap.get(parentPath);
                
                if (parentPath.equals("")) {
                    // no parent...
                    teamMap.put(secResource, curRes.fixInheritance(null, null, false));
                }
                else {
                    SecurityResource parentSecRes = parentRes.getSecurityResource();
                    List<ResourceForTeam> parentTeamMappings = teamMap.get(parentSecRes);
                    List<ResourceForTeam> currentTeamMappings = teamMap.get(secResource);

                    teamMap.put(secResource,
                                curRes.fixInheritance(parentTeamMappings, currentTeamMappings, false));
                }
            }
        }
        
        
        // Each path created in this batch receives default children, except for names the batch
        // itself supplies directly beneath it.
        iter = createdPathSet.iterator();
        while (iter.hasNext()) {
            String createdPath = iter.next();
            Resource curres = updatedPath2resMap.get(createdPath);
            // now create the default children
            Set<String> created = new HashSet<String>(updatedPath2resMap.subMap(createdPath+"/", false, createdPath+"0", false).keySet());
            Set<String> childNames = new HashSet<String>();
            Iterator<String> createdIter = created.iterator();
            while (createdIter.hasNext()) {
                String createdChildPath = createdIter.next();
                String trimmed = createdChildPath.substring(createdPath.length()+1);
                // Only direct children count: "b" is kept, while "b/c" is skipped.
                if (!trimmed.contains("/")) {
                    childNames.add(trimmed);
                }
            }
            
            curres.createDefaultChildren(childNames, teamMap.get(curres.getSecurityResource()));
        }
        
        // push out the properties to the agents
        UDTxManagerLookup.get().getSession().flush();
        
        // Syncing runs after the final flush, so the stored state is what gets pushed out.
        ResourceSyncService.getInstance().syncResources(resToSync);
        return results;
    }
    
    
    /**
     * Adds the keys "", "/" and "/" plus the root name, all mapped to the updated root, on top of
     * the existing tree's paths.
     */
    private Map<String, Resource> mapPaths2Resource(Resource parentResource,
                                                           Resource res,
                                                           ResourceTemplate resTemp) {
        Map<String, Resource> tempMap = getCurrentPath2ResourceMap(parentResource, resTemp);
        tempMap.put("", res);
        tempMap.put("/", res);
        tempMap.put("/" +res.getName(), res);
        return tempMap;
    }

    /**
     * The parent is everything before the last slash, and it must already be in the map; for
     * example, "/app/conf/x" needs "/app/conf". Sorted processing guarantees a parent listed in
     * the batch is already present, so a missing parent means the array omitted it.
     */
    private Resource getParentForPath(TreeMap<String, Resource> updatedPath2resMap, String path) {
        String parentPath = null;
        int splitIndex = path.lastIndexOf("/");
        if (splitIndex > 0) {
            parentPath = path.substring(0, splitIndex);
        }
        
        Resource parentRes = updatedPath2resMap.get(parentPath);
        if (parentRes == null) {
            throw new TranslatableException("No parent resource found in JSON array at %s.", parentPath);
        }
        return parentRes;
    }

    /**
     * Rejects any entry whose path does not end in its name, and any path that appears twice. The
     * TreeMap result gives the sorted order that update0 depends on.
     */
    private TreeMap<String, JSONObject> getUpdatedPath2ResourceMap() throws JSONException {
        TreeMap<String, JSONObject> resourceMap = new TreeMap<String, JSONObject>();
        for (int i = 0; i < toUpdate.length(); i++) {
            JSONObject resObject = toUpdate.getJSONObject(i);
            
            String path = resObject.getString("path");
            String name = resObject.getString("name");
            
            if (!path.endsWith("/"+name)) {
                throw new TranslatableException("Resource named \"%s\" does not match the associated path \"%s\" in batch resource upload.",
                                                name,
                                                path);
            }
            
            JSONObject obj = resourceMap.put(path, resObject);
            if (obj != null) {
                throw new TranslatableException("Two resources with same path \"%s\" in batch resource upload.", path);
            }
        }
        return resourceMap;
    }

    /**
     * Paths are made relative to the top resource's parent by cutting off the parent's path. For
     * example, with parent "/env", "/env/app/x" becomes "/app/x", which matches the batch's path
     * form.
     */
    private TreeMap<String, Resource> getCurrentPath2ResourceMap(Resource parentResource,
                                                                        final ResourceTemplate resTemp) {
        
        List<Resource> curReses = resourceFactory
        .getRecursiveChildList(Collections.singletonList(resource), true, resTemp);

        // this map tracks the resource as it currently exists
        TreeMap<String, Resource> curPath2Resource = new TreeMap<String, Resource>();
        for (Resource res : curReses) {
            String cleanedPath = res.getPath();
            if (parentResource != null) {
                cleanedPath = cleanedPath.substring(parentResource.getPath().length());
            }
            curPath2Resource.put(cleanedPath, res);                
        }
        
        return curPath2Resource;
    }  
}
