/*
 * Hibernate-backed store and lookup service for resources, resource roles and resource templates,
 * reached through a single shared instance. It creates and copies resource trees, queries them by
 * name, path, role, tag, agent and template, ghosts and purges them, and rewrites stored paths. A
 * ghostedDate of 0 marks a live row, and ghosting writes the current time in milliseconds instead.
 * Paths are '/'-separated, so most subtree queries match either the exact path or the path plus
 * "/" as a prefix. Long id, role, tag and template lists are queried in chunks of 500. Several
 * methods switch the current user to the admin user through UserLookup and restore the previous
 * user in a finally block.
 */
package com.torrotix.ds.subsys.resource.domain;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.inventory.InventoryService;
import com.torrotix.air.inventory.ResourceInventoryUpdater;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentPool;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessFactory;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.transform.DistinctRootEntityResultTransformer;
import org.hibernate.type.StandardBasicTypes;

public class ResourceFactory extends DatabaseFactory {
    private static Logger log = Logger.getLogger(ResourceFactory.class);

    /**
     * Built eagerly when the class loads; the constructor is private, so getInstance is the only
     * way to reach it.
     */
    private static ResourceFactory instance = new ResourceFactory();

    private final ApplicationProcessFactory applicationProcessFactory = FactoryLookup.getApplicationProcessFactory();

    public static ResourceFactory getInstance() {
        return instance;
    }
    
    /**
     * Sorts the caller's list in place by path, ignoring case. Collections.sort is stable, so
     * paths that differ only in case, such as "/Env" and "/env", keep the order they arrived in.
     */
    public static void sortResourcesByPath(List<Resource> result) {
        Collections.sort(result, new Comparator<Resource>() {
            public int compare(Resource o1, Resource o2) {
                return o1.getPath().compareToIgnoreCase(o2.getPath());
            }
        });
    }

    private ResourceFactory() {
    }

    public Resource createResource(String name, Resource parent, SecurityResource secResource) {
        // Delegates with no template and with the duplicate-name check on.
        return createResource(name, parent, null, secResource, false);
    }
    public Resource createResource(String name, Resource parent, SecurityResource secResource, boolean skipNameCheck) {
        // Delegates with no template; the caller chooses whether to skip the duplicate-name check.
        return createResource(name, parent, null, secResource, skipNameCheck);
    }
    
    public Resource createResource(String name, Resource parent, ResourceTemplate template, SecurityResource secResource) {
        // Delegates with the duplicate-name check on.
        return createResource(name, parent, template, secResource, false);
    }

	/**
	 * Checks the name, creates the resource, attaches it to the template and parent, and saves it
	 * in the current session. The name check runs with the template exactly as passed, before any
	 * template is taken over from the parent.
	 */
	public Resource createResource(String name, Resource parent, ResourceTemplate template,
            SecurityResource secResource, boolean skipNameCheck) {
	    // getResourceForName matches names without regard to case, so "Web" clashes with an
	    // existing "web". The error text depends on which of parent and template were given.
	    if (!skipNameCheck) {
    	    Resource duplicateNameCheck = this.getResourceForName(name, parent, template);
    		if (duplicateNameCheck != null) {
    		    if (template != null && parent != null){
    		        throw new TranslatableException("Resource with name %s already exists for parent %s on Resource Template %s",
    	                    new Object[] { name, parent.getPath(), template.getName() });
    		    } else if (parent != null) {
    				throw new TranslatableException("Resource with name %s already exists for parent %s",
    				        new Object[] { name, parent.getPath() });
    	        } else {
    	            throw new TranslatableException("Resource with name %s already exists",
    	                    new Object[] { name});
    	        }
    		}
	    }
		
		Resource result = new Resource(name, secResource);
		// A child created without an explicit template takes its parent's template, so it stays in
		// the same template tree as its parent.
		if (template == null && parent != null) {
			template = parent.getResourceTemplate();
		}
		result.setResourceTemplate(template);
		if (parent != null) {
			// Without a parent the resource is saved as a top-level resource.
			result.setParentAndPath(parent);
		}
		getSession().save(result);
		return result;
	}

    /**
     * Finds the one live resource with this name, compared without regard to case. At top level
     * the template must match exactly, and a null template means only resources outside any
     * template. Under a parent, a null template places no limit on the template. A given template
     * matches either that template or the parent's. uniqueResult throws when more than one row
     * matches.
     */
    public Resource getResourceForName(String name, Resource parent, ResourceTemplate template) {
        Criteria criteria = getSession().createCriteria(Resource.class);

        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("name", name).ignoreCase());

        if (parent == null) {
            criteria.add(Restrictions.isNull("parent"));
            if (template == null) {
                criteria.add(Restrictions.isNull("resourceTemplate"));
            } else {
                criteria.add(Restrictions.eq("resourceTemplate", template));
            }
        } else {
            criteria.add(Restrictions.eq("parent", parent));
            if (template != null) {
                ResourceTemplate templateFromParent = parent.getResourceTemplate();
                // match either the parent's template or the requested one
                criteria.add(Restrictions.or(
                    Restrictions.eq("resourceTemplate", templateFromParent),
                    Restrictions.eq("resourceTemplate", template)
                ));
            }
        }

        return (Resource) criteria.uniqueResult();
    }
	
	public Resource createResourceFromCopy(String name, Resource source, Resource newParent, ResourceTemplate targetTemplate) {
	    // Delegates with no team role mappings, so the security resource comes from the template
	    // or default path.
	    return createResourceFromCopy(name, source, newParent, targetTemplate, null);
	}
	
	/**
	 * Creates a copy of source under newParent with the given name and copies its binding, role,
	 * properties, impersonation settings, tags and prototype flag. No duplicate-name check is made
	 * here.
	 */
	public Resource createResourceFromCopy(String name, Resource source, Resource newParent, ResourceTemplate targetTemplate,
	        Map<TeamSpace, List<SecurityResourceRole>> teamRoleMappings) {
	    
        SecurityResource secResource;
        // The security resource depends on the inputs. With a target template it is created
        // without teams. Otherwise the given team role mappings are used when present, or the
        // default teams when the mappings are null.
        if (targetTemplate != null) {
            secResource = this.createResourceForSecuredWithoutTeams(Resource.class, name);
        } else if (teamRoleMappings != null) {
            secResource = this.createResourceWithTeams(Resource.class, name, teamRoleMappings);
        } else {
            secResource = this.createResourceForSecured(Resource.class, name);
        }
	    
	    Resource result = new Resource(name, secResource);
	    // The copy is saved before its template, parent and other fields are set. Those later
	    // setter calls change an entity the session already holds, and Hibernate writes them when
	    // the session flushes.
	    getSession().save(result);
	    result.setResourceTemplate(targetTemplate);
        result.setParentAndPath(newParent);
        {
            Agent agent = source.getAgent();
            AgentPool agentPool = source.getAgentPool();
            Tag componentTag = source.getComponentTag();
            // At most one binding is copied, in the order agent, then agent pool, then component
            // tag. A source with both an agent and a pool yields a copy bound only to the agent.
            if (agent != null) {
                result.setAgent(agent);
            }
            else if (agentPool != null) {
                result.setAgentPool(agentPool);
            }
            else if (componentTag != null) {
                result.setComponentTag(componentTag);
            }
        }


        {
            ResourceRole sourceRole = source.getRole();
            if (sourceRole != null) {
                PropSheet propertiesForRole = source.getPropertiesForRole();
                // The role properties are moved into a new map, so the copy gets its own role
                // property values. A role with no property sheet is set with an empty map.
                Map<String, String> newRoleProperties = new HashMap<String, String>();
                if (propertiesForRole != null) {
                    newRoleProperties.putAll(propertiesForRole.getPropMap());
                }
                result.setResourceRole(sourceRole, newRoleProperties);
            }
        }

		//copy over the props
		PropSheet sourcePropSheet = source.getPropSheet();
		PropSheet destPropSheet = result.getPropSheet();
		// copy the existing name value pairs into the new propSheat
		for (PropValue propValue : sourcePropSheet.getPropValueList()) {
			PropValue newPropValue = new PropValue(propValue);
			destPropSheet.addPropValue(newPropValue);
		}
        result.setInheritTeam(source.isInheritTeam());
        result.setImpersonationForce(source.isImpersonationForce());
		result.setImpersonationSudo(source.isImpersonationSudo());
		result.setImpersonationUser(source.getImpersonationUser());
		result.setImpersonationGroup(source.getImpersonationGroup());
        result.setImpersonationPassword(source.getImpersonationPassword());
		result.setTags(source.getTags());
		result.setPrototype(source.isPrototype());
		return result;
	}

    public Set<Resource> copyResources(List<Resource> resources, Resource destination, ResourceTemplate targetTemplate) {
        // Delegates with an empty rename map, so every copy keeps its source name.
        return copyResources(resources, destination, targetTemplate, new HashMap<UUID, String>());
    }

    /**
     * Copies each listed resource and its whole subtree under destination and returns every new
     * resource. The renames map is keyed by source resource id and gives the copy's name. Ids not
     * in the map keep the source name.
     */
    public Set<Resource> copyResources(List<Resource> resources, Resource destination, ResourceTemplate targetTemplate,
            Map<UUID, String> renames) {
        // Saved so the caller's user can be restored after each resource, even when a copy throws.
        SecurityUser currentUser = UserLookup.getUser();
        Set<Resource> result = new HashSet<Resource>();
        Map<String, Resource> path2NewResource = new HashMap<String, Resource>();

        Map<TeamSpace, List<SecurityResourceRole>> teamRoleMappings;
        
        SecurityResourceType resourceType = SecuritySchemaHelper.getInstance().getResourceTypeForSecuredClass(Resource.class);
        // Default teams are resolved once, while the caller is still the current user. They are
        // then reused for every copy, including the copies made after the switch to admin.
        teamRoleMappings = SecuritySchemaHelper.getInstance().getDefaultTeamsForUserAndType(resourceType);
        
        // path2NewResource maps each source path to its copy. It is shared across the whole list,
        // so a child can find the copy of its parent.
        for (Resource resource : resources) {
            String resName = resource.getName();
            if (renames.containsKey(resource.getId())) {
                resName = renames.get(resource.getId());
            }
            
            // With a target template the top-level copy is also made as admin. Without one, the
            // top-level copy runs as the calling user and only its descendants run as admin.
            if (targetTemplate != null) {
                UserLookup.setUser(UserLookup.getAdminUser());
            }
            try {
                Resource newResource = createResourceFromCopy(resName, resource, destination, targetTemplate,
                        teamRoleMappings);
                
                // the remaining copy actions run as the admin user
                UserLookup.setUser(UserLookup.getAdminUser());
                
                result.add(newResource);
                path2NewResource.put(resource.getPath(), newResource);

                // The TreeMap orders keys as strings, and a parent's path is a prefix of its
                // children's paths. A parent therefore sorts before its descendants, and its copy
                // already exists in path2NewResource when the children are reached.
                TreeMap<String, Resource> childMap = resource.getChildPathToResourceTreeMap(false, true, null);

                Iterator<String> iter = childMap.keySet().iterator();
                while (iter.hasNext()) {
                    String path = iter.next();
                    Resource copyFrom = childMap.get(path);
                    String curNewResName = copyFrom.getName();
                    if (renames.containsKey(copyFrom.getId())) {
                        curNewResName = renames.get(copyFrom.getId());
                    }

                    // find the new parent by the path of the copied parent
                    String parentPath = path.substring(0, path.lastIndexOf("/"));
                    Resource parentResource = path2NewResource.get(parentPath);

                    Resource curNewResource = createResourceFromCopy(curNewResName, copyFrom, parentResource, targetTemplate,
                            teamRoleMappings);

                    result.add(curNewResource);
                    path2NewResource.put(path, curNewResource);
                }
            } finally {
                // Runs once per listed resource, so a failure in one copy still puts the calling
                // user back before the exception leaves.
                UserLookup.setUser(currentUser);
            }
        }

        return result;
    }

    public Resource getResourceForId(UUID id) {
        // Looks the resource up by id through the base factory, with "resource" as the entity
        // label.
        return (Resource) this.getEntityForId(Resource.class, id, "resource");
    }

    public Resource getResourceForPath(String path) {
        // Without a template, only resources that belong to no template are found.
        return getResourceForPath(path, null);
    }
    
	/**
	 * Finds the live, active resource with exactly this path, compared with case. With a template,
	 * a resource on that template or any of its ancestors qualifies. uniqueResult throws when more
	 * than one row matches.
	 */
	public Resource getResourceForPath(String path, ResourceTemplate template) {
        Criteria criteria = getSession().createCriteria(Resource.class);

        criteria.add(Restrictions.eq("path", path));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("active", true));
        if (template == null) {
            criteria.add(Restrictions.isNull("resourceTemplate"));
        }
        else {
            criteria.add(Restrictions.in("resourceTemplate", template.getAllAncestorTemplatesAndSelf()));
        }

		return (Resource) criteria.uniqueResult();
	}

    /**
     * Lists live, active resources outside any template, ordered by path without regard to case.
     */
    public List<Resource> getAllResources() {
        List<Resource> result = new ArrayList<Resource>();

        Criteria criteria = generateCriteria(Resource.class);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("active", true));
        criteria.add(Restrictions.isNull("resourceTemplate"));
        criteria.addOrder(Order.asc("path").ignoreCase());

        List<Resource> resources = criteria.list();
        result.addAll(resources);

        return result;
    }

    /**
     * Lists live, active, non-template resources whose security id the user can both read and act
     * on with "Edit Basic Settings".
     */
    public List<Resource> getAllWritableResources() {
        List<Resource> result = new ArrayList<Resource>();

        Set<String> readIds = SecuritySchemaHelper.getInstance()
            .getResourceIdSetUserHasReadAccessTo(Resource.class);
        
        Set<String> writeIds = SecuritySchemaHelper.getInstance()
            .getResourceIdSetUserHasActionTo(Resource.class, "Edit Basic Settings");
        
        // Only ids present in both sets survive. For example, read {a,b,c} and edit {b,c,d} give
        // {b,c}.
        Collection<String> validIds = CollectionUtils.intersection(readIds, writeIds);

        List<String> idList = new ArrayList<String>(validIds);
        // Queries in chunks of 500 ids to keep the IN list bounded. For example, 1200 ids give
        // chunks of 500, 500 and 200. Each chunk is ordered by name on its own, so the combined
        // list is only sorted within each chunk.
        while (idList.size() > 0) {
            List<String> ids = new ArrayList<String>(idList.subList(0, Math.min(idList.size(), 500)));
            idList.removeAll(ids);
            
            Criteria criteria = this.getSession().createCriteria(Resource.class);
            criteria.add(Restrictions.in("resourceId", ids));
            criteria.add(Restrictions.eq("ghostedDate", 0L));
            criteria.add(Restrictions.eq("active", true));
            criteria.add(Restrictions.isNull("resourceTemplate"));
            criteria.addOrder(Order.asc("name").ignoreCase());

            List<Resource> resources = criteria.list();
            result.addAll(resources);
        }
        return result;
    }

    /**
     * The caller supplies any wildcards, because the path is passed to LIKE as given and matched
     * without regard to case. Template resources are included as well.
     */
    public List<Resource> getResourcesLikePath(String path) {
        Criteria criteria = generateCriteria(Resource.class);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("active", true));
        criteria.add(Restrictions.like("path", path).ignoreCase());
        criteria.addOrder(Order.asc("path").ignoreCase());
        

        List<Resource> result = new ArrayList<Resource>();
        result.addAll(criteria.list());
        return result;
    }

    /**
     * Returns live resources with the role, including inactive ones and those on templates.
     */
    public List<Resource> getResourcesWithRole(ResourceRole role) {
        Criteria criteria = getSession().createCriteria(Resource.class);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("role", role));
        return criteria.list();
    }

    /**
     * Returns the live, active, non-template resources whose id is in the list, together with
     * their direct children. Ids are taken 500 at a time; for example, 1100 ids give the ranges
     * [0,500), [500,1000) and [1000,1100). The set removes resources found in more than one chunk,
     * and the result follows HashSet order.
     */
    public List<Resource> getViewableResourcesForExpandedIds(List<UUID> ids) {
        Set<Resource> resourceSet = new HashSet<Resource>();
        if (ids != null && !ids.isEmpty()) {
            for (int i = 0; i < ids.size(); i += 500) {
                int endpoint = i + 500 > ids.size() ? ids.size() : i + 500;
                List<UUID> subList = ids.subList(i, endpoint);

                Criteria criteria = generateCriteria(Resource.class);
                criteria.add(Restrictions.or(Restrictions.in("id", subList),
                        Restrictions.in("parent.id", subList)));
                criteria.add(Restrictions.isNull("resourceTemplate"));
                criteria.add(Restrictions.eq("active", true));
                criteria.add(Restrictions.eq("ghostedDate", 0L));
                resourceSet.addAll(criteria.list());
            }
        }
        List<Resource> result = new ArrayList<Resource>();
        result.addAll(resourceSet);
        return result;
    }

    /**
     * Asks the inventory for the entries of this version and loads each resource by id, one query
     * per entry. A resource listed in several entries appears once for each entry.
     */
    public List<Resource> getAllResourcesWithComponentVersion(Version version) {
        List<Resource> result = new ArrayList<Resource>();
        List<ResourceInventoryEntry> resourceEntries = InventoryService.getInstance().getResourceEntriesForVersion(
                version.getId().toString());

        for (ResourceInventoryEntry entry : resourceEntries) {
            Resource resource = getResourceForId(entry.getResourceUuid());
            result.add(resource);
        }
        return result;
    }
    
    /**
     * Adds the full subtree of each resource bound directly to the agent. The loop runs over a
     * copy, so growing result does not disturb the iteration. A descendant that is also bound
     * directly appears twice.
     */
    public List<Resource> getResourcesUsingAgent(Agent agent) {
        List<Resource> result = getResourcesUsingAgentDirectly(agent);
        List<Resource> recursiveCheck = new ArrayList<Resource>(result);
        for (Resource resource : recursiveCheck) {
            result.addAll(resource.getRecursiveChildList());
        }
        return result;
    }

    /**
     * Returns live, active resources bound directly to the agent, on any template.
     */
    public List<Resource> getResourcesUsingAgentDirectly(Agent agent) {
    	List<Resource> result = new ArrayList<Resource>();
		Criteria criteria = generateCriteria(Resource.class);
		criteria.add(Restrictions.eq("agent", agent));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("active", true));
		
		for (Object rawResult : criteria.list()) {
			Resource resourceResult = (Resource) rawResult;
			result.add(resourceResult);
		}
		
		return result;
    }

    /**
     * Works like getResourcesUsingAgent, but for resources bound directly to the pool.
     */
    public List<Resource> getResourcesUsingAgentPool(AgentPool agentPool) {
        List<Resource> result = getResourcesUsingAgentPoolDirectly(agentPool);
        List<Resource> recursiveCheck = new ArrayList<Resource>(result);
        for (Resource resource : recursiveCheck) {
            result.addAll(resource.getRecursiveChildList());
        }
        return result;
    }

    /**
     * Returns live, active resources bound directly to the pool, on any template.
     */
    public List<Resource> getResourcesUsingAgentPoolDirectly(AgentPool agentPool) {
   		List<Resource> result = new ArrayList<Resource>();
		Criteria criteria = generateCriteria(Resource.class);
		criteria.add(Restrictions.eq("agentPool", agentPool));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("active", true));
		
		for (Object rawResult : criteria.list()) {
			Resource resourceResult = (Resource) rawResult;
			result.add(resourceResult);
		}
		
		return result;
	}
    
	/**
	 * Returns live, active resources that have no parent and no template. Tags are loaded in the
	 * same query by a join. That join yields one row per tag, and the distinct-root transformer
	 * folds those rows back to one resource each.
	 */
	public List<Resource> getTopLevelResources() {
		List<Resource> result = new ArrayList<Resource>();
		Criteria criteria = generateCriteria(Resource.class);
		criteria.add(Restrictions.isNull("parent"));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("active", true));
        criteria.add(Restrictions.isNull("resourceTemplate"));
        criteria.setFetchMode("tags", FetchMode.JOIN);
        criteria.setResultTransformer(DistinctRootEntityResultTransformer.INSTANCE);
		
		for (Object rawResult : criteria.list()) {
			Resource resourceResult = (Resource) rawResult;
			result.add(resourceResult);
		}
		
		return result;
	}
	
	/**
	 * Matches this template only, not its ancestors, and returns live, active resources.
	 */
	public List<Resource> getResourcesForResourceTemplate(ResourceTemplate resourceTemplate) {
		List<Resource> result = new ArrayList<Resource>();
		Criteria criteria = this.getSession().createCriteria(Resource.class);
		criteria.add(Restrictions.eq("ghostedDate", 0L));
		criteria.add(Restrictions.eq("active", true));
		criteria.add(Restrictions.eq("resourceTemplate", resourceTemplate));
		
		for (Object rawResult : criteria.list()) {
			Resource resourceResult = (Resource) rawResult;
			result.add(resourceResult);
		}
		
		return result;
	}
	
	/**
	 * Climbs to the root template and checks it with assertRead. Then it returns the live
	 * top-level resource of that root. uniqueResult throws when more than one row matches.
	 */
	public Resource getBaseResourceForTemplate(ResourceTemplate template) {
        template = template.getRootResourceTemplate();
        template.assertRead();

        Criteria criteria = this.getSession().createCriteria(Resource.class);
        criteria.add(Restrictions.isNull("parent"));
        criteria.add(Restrictions.eq("resourceTemplate", template));
        criteria.add(Restrictions.eq("ghostedDate", 0L));

        return (Resource) criteria.uniqueResult();
	}
	
	/**
	 * Returns live resources on the template or any of its ancestors, inactive ones included. The
	 * result is ordered by path with case taken into account.
	 */
	public List<Resource> getAllResourcesForResourceTemplate(ResourceTemplate template) {
	    // build the inheritance tree from the highest level
	    List<ResourceTemplate> allResourceTemplates = template.getAllAncestorTemplatesAndSelf();
	    template.assertRead();

	    Criteria criteria = this.getSession().createCriteria(Resource.class);
	    criteria.add(Restrictions.in("resourceTemplate", allResourceTemplates));
	    criteria.add(Restrictions.eq("ghostedDate", 0L));
	    criteria.addOrder(Order.asc("path"));

	    return criteria.list();
	}

	public void save(Resource resource) {
	    // Saves the resource in the current session without flushing.
	    getSession().save(resource);
	}

	/**
	 * Ghosted resources, ghosted before the date and not among the ids to skip, that no resource,
	 * process request or discovery record refers to: leaves first, so parents follow in later
	 * batches. At most batchSize of them.
	 */
	@SuppressWarnings("unchecked")
	public List<Resource> getBatchOfOrphanedResources(int batchSize, Date date, Set<UUID> idsToExclude) {
	    // The exclusion clause and its parameter are added only together, and only for a non-empty
	    // set, since an empty IN list is not valid SQL. The lower bound ghostedDate > 0 keeps live
	    // rows (0) out. No order is set, so which rows fill a batch is left to the database.
	    Query query = getSession().createQuery("select r from Resource r"
	            + " where r.ghostedDate > 0 and r.ghostedDate < :date"
	            + (idsToExclude.isEmpty() ? "" : " and r.id not in (:excluded)")
	            + " and not exists (select c.id from Resource c where c.parent = r)"
	            + " and not exists (select q.id from ComponentProcessRequest q where q.resource = r)"
	            + " and not exists (select d.id from DiscoveryExecutionRecord d where d.resource = r)");
	    // Ghost dates are stored as epoch milliseconds, so the cut-off is bound the same way.
	    query.setLong("date", date.getTime());
	    if (!idsToExclude.isEmpty()) {
	        query.setParameterList("excluded", idsToExclude);
	    }
	    query.setMaxResults(batchSize);
	    return query.list();
	}

	/**
	 * Removes a ghosted resource from the database.
	 */
	public void purgeOrphanedResource(Resource resource) {
	    // isDeleted must be true before the row is deleted; a live resource raises
	    // IllegalStateException. The delete reaches the database when the session flushes.
	    if (!resource.isDeleted()) {
	        throw new IllegalStateException("Cannot purge resource that is not ghosted");
	    }
	    getSession().delete(resource);
	}

	public void deleteResource(Resource resource) {
		// The Delete action is checked on this resource only, before forceDeleteResource ghosts
		// the whole subtree.
		resource.assertAction("Delete");
		forceDeleteResource(resource);
	}
	
	/**
     * Ghosts the resource and its descendants without checking the delete permission.
     */
    public void forceDeleteResource(Resource resource) {
        // Everything up to the flush runs as the admin user, and the caller's user is restored in
        // the finally block. Inventory entries are removed afterwards, as the restored user.
        SecurityUser user = UserLookup.getUser();
	    UserLookup.setUser(UserLookup.getAdminUser());

	    List<UUID> ids = null;
	    try {
	        // Descendant ids must be gathered before the ghost update runs, because
	        // getDescendantIds only sees rows whose ghostedDate is still 0.
	        ids = getDescendantIds(resource);
	        ids.add(resource.getId());
	        // Removes environment mappings for the resource and every live descendant. The path is
	        // escaped with escapeLike, so a literal '%' or '_' in a name is not treated as a
	        // wildcard. For example, "/a_b/%" is bound as "/a!_b/%", which matches "/a_b/c" but
	        // not "/axb/c".
	        SQLQuery deleteMapping = this.getSession().createSQLQuery("delete from ds_environment_to_resource where resource_id in (select id from ds_resource where ghosted_date = 0 and (path like ? escape '!' or path = ?))");
	        deleteMapping.setString(0, escapeLike(resource.getPath()) + "/%");
	        deleteMapping.setString(1, resource.getPath());
	        int changes = deleteMapping.executeUpdate();
	        log.debug("Deleted " + changes + " environment mappings");
	        
	        //ghost all resources under me.
	        SQLQuery ghostResource = this.getSession().createSQLQuery("update ds_resource set ghosted_date = ? where ghosted_date = 0 and (path like ? escape '!' or path = ?)");
	        // All rows ghosted here share one timestamp, so the subtree carries a single ghost
	        // date.
	        ghostResource.setLong(0, System.currentTimeMillis());
	        ghostResource.setString(1, escapeLike(resource.getPath()) + "/%");
	        ghostResource.setString(2, resource.getPath());
	        changes = ghostResource.executeUpdate();
	        log.debug("Ghosted " + changes + " resources ghosted");
	        
	        // Pushes the session's pending changes while the admin user is still set.
	        this.getSession().flush();
	    }
	    finally {
	        UserLookup.setUser(user);
	    }
        
        // Clears the inventory entries of the resource and of each descendant found before the
        // ghost update.
        if (ids != null && !ids.isEmpty()) {
            ResourceInventoryUpdater updater = InventoryService.getInstance().getResourceInventoryUpdater();
            for (UUID id : ids) {
                updater.removeEntriesForResource(id);
            }
        }
    }

    /**
     * '!' must be doubled first. Otherwise the escape characters added for '%' and '_' would be
     * doubled again. For example, "50%_!" becomes "50!%!_!!".
     */
    private static String escapeLike(String value) {
        return value.replace("!", "!!").replace("%", "!%").replace("_", "!_");
    }

    @SuppressWarnings("unchecked")
    private List<UUID> getDescendantIds(Resource resource) {
        Criteria getIdsCrit = this.getSession().createCriteria(Resource.class);
        Criterion main = Restrictions.sqlRestriction("{alias}.path like ? escape '!'",
                escapeLike(resource.getPath()) + "/%", StandardBasicTypes.STRING);
        getIdsCrit.add(main);
        getIdsCrit.add(Restrictions.eq("ghostedDate", 0L));
        getIdsCrit.setProjection(Projections.id());
        return getIdsCrit.list();
    }
    
    /**
     * Rewrites the paths of live rows below oldPath, though not the row at oldPath itself. With a
     * template, it covers rows on that template or any of its descendant templates. Without one,
     * it covers only rows outside any template. Rows are read first and then updated one at a time
     * through native SQL.
     */
    public void updateResourcePaths(String oldPath, String newPath, ResourceTemplate template) {
        String queryText = "select id, path from ds_resource where path like :oldPath and ghosted_date = 0";
        if (template != null) {
            queryText += " and resource_template_id in :templateIds";
        }
        else {
            queryText += " and resource_template_id is null";
        }
        SQLQuery query = this.getSession().createSQLQuery(queryText);

        if (template != null) {
            List<ResourceTemplate> templates = template.getAllDescendantTemplatesAndSelf();
            List<String> templateIds = new ArrayList<String>();
            for (ResourceTemplate t : templates) {
                templateIds.add(t.getId().toString());
            }
            query.setParameterList("templateIds", templateIds);
        }

        // The trailing "/%" limits the match to descendants. For example, "/a/b" matches "/a/b/c"
        // but not "/a/bc".
        query.setString("oldPath", oldPath + "/%");
        
        // Each matched path begins with oldPath, so replaceOnce swaps only that prefix. For
        // example, with oldPath "/a/b" and newPath "/a/x", "/a/b/c" becomes "/a/x/c". One update
        // statement is rebound for each row.
        SQLQuery updateQuery = this.getSession().createSQLQuery("update ds_resource set path = :newPath where id = :id");
        for (Object rawResult : query.list()) {
            Object[] result = (Object[]) rawResult;
            String id = (String) result[0];
            String currentPath = (String) result[1];
            updateQuery.setString("newPath", StringUtils.replaceOnce(currentPath, oldPath, newPath));
            updateQuery.setString("id", id);
            updateQuery.executeUpdate();
        }
    }
    
    /**
     * Rebuilds every stored path from names and parent links, as admin. It loads all resources
     * with no filter, including ghosted and template ones.
     */
    public void updateAllResourcePaths() {
        SecurityUser currentUser = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getAdminUser());
        
        try {
            Criteria resourceCriteria = this.getSession().createCriteria(Resource.class);
            List<Resource> allResources = resourceCriteria.list();
            updateResourcePaths(allResources, "", null);
        }
        finally {
            UserLookup.setUser(currentUser);
        }
    }
    
    /**
     * Walks the tree from the top level; ObjectUtils.equals treats two nulls as equal, so a null
     * parent picks out the top-level resources. Each child's path is prePath + "/" + name, so
     * "env" becomes "/env" and its child "web" becomes "/env/web". Only differing paths are
     * written. Every level rescans the full list.
     */
    private void updateResourcePaths(List<Resource> allResources, String prePath, Resource parent) {
        for (Resource resource : allResources) {
            if (ObjectUtils.equals(resource.getParent(), parent)) {
                String newPath = prePath + "/" + resource.getName();
                if (!StringUtils.equals(resource.getPath(), newPath)) {
                    log.info("update path to " + newPath + " for ID " + resource.getId());
                    SQLQuery updateQuery = 
                        this.getSession().createSQLQuery("update ds_resource set path = :newPath where id = :id");
                    updateQuery.setParameter("newPath", newPath);
                    updateQuery.setParameter("id", resource.getId().toString());
                    updateQuery.executeUpdate();
                }
                updateResourcePaths(allResources, newPath, resource);
            }
        }
    }

	public ResourceRole createResourceRole(String name) {
        // The "Manage Resource Roles" check runs before the duplicate check.
        SecuritySchemaHelper.getInstance().assertAction("Manage Resource Roles");
		
        // Matches the way the one-argument getResourceRoleForName does, the same lookup used below
        // when includeGhosted is true.
        ResourceRole duplicateCheck = getResourceRoleForName(name);
		if (duplicateCheck != null) {
			throw new TranslatableException("Resource role %s already exists.", new Object[] { name });
		}
		ResourceRole result = new ResourceRole(null, name);
		getSession().save(result);
		return result;
	}

	public ResourceRole getResourceRoleForId(UUID id) {
        // Looks the role up by id through the base factory, with "ResourceRole" as the entity
        // label.
        return (ResourceRole) this.getEntityForId(ResourceRole.class, id, "ResourceRole");
	}

	public ResourceRole getResourceRoleForName(String name) {
	    return (ResourceRole) this.getEntityForName(ResourceRole.class, name);
	}

	public ResourceRole getResourceRoleForName(String name, boolean includeGhosted) {
	    // With includeGhosted false, only unghosted roles can match.
	    return (ResourceRole) (includeGhosted ? getEntityForName(ResourceRole.class, name)
	            : getUnghostedEntityForName(ResourceRole.class, name));
	}
	
	public ResourceRole getDynamicGroupResourceRole() {
        // Expects at most one role with the dynamic-group special type; uniqueResult throws when
        // there are more.
        Criteria criteria = this.getSession().createCriteria(ResourceRole.class);
        criteria.add(Restrictions.eq("specialType", ResourceRole.ResourceRoleSpecialType.DYNAMIC_GROUP));
        return (ResourceRole) criteria.uniqueResult();
	}
	
	public ResourceRole getResourceRoleForPropSheetDef(PropSheetDef propSheetDef) {
		// Finds the role that owns this property sheet definition; uniqueResult throws when more
		// than one role matches.
		Criteria criteria = this.getSession().createCriteria(ResourceRole.class);
        criteria.add(Restrictions.eq("propSheetDef", propSheetDef));
        return (ResourceRole) criteria.uniqueResult();
	}

	public List<ResourceRole> getAllResourceRoles() {
        // Returns every role, with no ghost filter, ordered by name without regard to case.
        Criteria criteria = this.getSession().createCriteria(ResourceRole.class);
        criteria.addOrder(Order.asc("name").ignoreCase());
		return criteria.list();
	}
	
	public ResourceTemplate createResourceTemplate(String name, SecurityResource secResource, ResourceTemplate parent, Application application) {
	    // Templates without an application are created without any permission check.
	    if (application != null) {
	        application.assertAction("Manage Blueprints");
	    }
	    ResourceTemplate template = new ResourceTemplate(name, secResource, parent, application);
	    getSession().save(template);
	    
	    return template;
	}
	
	public ResourceTemplate getResourceTemplateForId(UUID id) {
        // Looks the template up by id through the base factory, with "ResourceTemplate" as the
        // entity label.
        return (ResourceTemplate) this.getEntityForId(ResourceTemplate.class, id, "ResourceTemplate");
	}
	
	/**
	 * Compares names with case, unlike resource names. A null application matches only templates
	 * without one. uniqueResult throws when more than one row matches.
	 */
	public ResourceTemplate getResourceTemplateForName(String name, Application application) {
	    Criteria criteria = generateCriteria(ResourceTemplate.class);

	    criteria.add(Restrictions.eq("name", name));
	    criteria.add(Restrictions.eq("ghostedDate", 0L));
	    if (application != null) {
	        criteria.add(Restrictions.eq("application", application));
	    }
	    else {
	        criteria.add(Restrictions.isNull("application"));
	    }

	    return (ResourceTemplate) criteria.uniqueResult();
	}

    /**
     * Maps each given resource id to whether it has at least one live, active child. With a
     * template, only children on it or its ancestors count. For example, for A and B where only B
     * has a child, the result is {A=false, B=true}.
     */
    public Map<UUID, Boolean> getResourcesChildrenData(List<Resource> resources, ResourceTemplate resourceTemplate) {
        Map<UUID, Boolean> result = new HashMap<UUID, Boolean>();
        List<ResourceTemplate> resourceTemplateList = null;
        if (resourceTemplate != null ) {
            resourceTemplateList = resourceTemplate.getAllAncestorTemplatesAndSelf();
        }
        List<Resource> resourcesCopy = new ArrayList<Resource>(resources);
        
        // Processes resources in chunks of 500. Every id is first set to false, and then each
        // child row found flips its parent to true.
        while (resourcesCopy.size() > 0) {
            List<Resource> iterationResources 
                = new ArrayList<Resource>(resourcesCopy.subList(0, Math.min(resourcesCopy.size(), 500)));
            resourcesCopy.removeAll(iterationResources);
            
            List<UUID> ids = new ArrayList<UUID>();
            for (Resource resource : iterationResources) {
                ids.add(resource.getId());
                result.put(resource.getId(), false);
            }
            
            SecurityUser currentUser = UserLookup.getUser();
            // With a template, the query runs as admin. The user is saved and restored for each
            // chunk.
            if (resourceTemplate != null) {
                UserLookup.setUser(UserLookup.getAdminUser());
            }
            try {
                Criteria criteria = generateCriteria(Resource.class);
                criteria.add(Restrictions.in("parent.id", ids));
                criteria.add(Restrictions.eq("ghostedDate", 0L));
                criteria.add(Restrictions.eq("active", true));
                if (resourceTemplateList != null) {
                    criteria.add(Restrictions.in("resourceTemplate", resourceTemplateList));
                }
                // The projection returns one parent id per child row, so a parent with three
                // children is set to true three times, which leaves the same result.
                criteria.setProjection(Projections.property("parent.id"));
                
                for (Object rawResult : criteria.list()) {
                    UUID parentId = (UUID) rawResult;
                    result.put(parentId, true);
                }
            }
            finally {
                UserLookup.setUser(currentUser);
            }
        }
        return result;
    }
    
    public List<ResourceTemplate> getAllResourceTemplates() {
        // Returns live templates ordered by name without regard to case.
        List<ResourceTemplate> result = new ArrayList<ResourceTemplate>();

        Criteria criteria = generateCriteria(ResourceTemplate.class);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.addOrder(Order.asc("name").ignoreCase());

        List<ResourceTemplate> templates = criteria.list();
        result.addAll(templates);

        return result;
    }
	
    /**
     * Ghosts a resource template that has no child templates. Requires the manage blueprints
     * action on the template's application, if it has one.
     */
	public void deleteResourceTemplate(ResourceTemplate resourceTemplate) {
	    // Children are checked before the permission, so a template with children fails with their
	    // names, such as 'a', 'b', whatever the caller's rights.
	    Collection<ResourceTemplate> children = this.getTemplateChildren(resourceTemplate);
	    if (children.size() > 0) {
	        StringBuilder childrenText = new StringBuilder();
	        String prefix = "";
	        for (ResourceTemplate child : children) {
	            childrenText.append(prefix);
	            prefix = ", ";
	            childrenText.append("'").append(child.getName()).append("'");
	        }
	        throw new TranslatableException("Cannot delete a resource template that is a parent of another resource template or blueprint. " +
	        		"Children of this resource template: %s", new Object[] { childrenText });
	    }
	
	    if (resourceTemplate.getApplication() != null) {
	        resourceTemplate.getApplication().assertAction("Manage Blueprints");
	    }
	
	    // Ghosting stamps the current time and disables the template's security resource; no row
	    // is removed.
	    resourceTemplate.setGhostedDate(new Date().getTime());
	
	    resourceTemplate.getSecurityResource().setEnabled(false);
	}
	
	/**
	 * Returns all resources for a list of security resource ids. Useful when you are beginning with the
	 * security resources and want all the resources that use them.
	 */
    @SuppressWarnings("unchecked")
    public List<Resource> getResourcesForSecurityResources(List<String> securityIds) {
        // Removes each chunk from securityIds as it goes. The caller's list is therefore emptied
        // and must be modifiable. Chunks of 500 are each ordered by path, so the result is sorted
        // only within a chunk. Inactive and ghosted rows are left out.
        List<Resource> result = new ArrayList<Resource>();

        if (securityIds != null && !securityIds.isEmpty()) {
            while (securityIds.size() > 0) {
                List<String> ids 
                    = new ArrayList<String>(securityIds.subList(0, Math.min(securityIds.size(), 500)));
                securityIds.removeAll(ids);
                
                Criteria criteria = this.getSession().createCriteria(Resource.class);
                criteria.add(Restrictions.in("resourceId", ids));
                criteria.add(Restrictions.eq("ghostedDate", 0L));
                criteria.add(Restrictions.eq("active", true));
                criteria.addOrder(Order.asc("path").ignoreCase());
                
                List<Resource> resources = criteria.list();
                result.addAll(resources);
            }
        }
        return result;
    }

    public List<Resource> getAllLowerLevelResourcesWithRole(Resource resource, ResourceRole role) {
        // Wraps the single role in a one-element list.
        return getAllLowerLevelResourcesWithRoles(resource, Collections.singletonList(role));
    }

    @SuppressWarnings("unchecked")
    public List<Resource> getAllLowerLevelResourcesWithRoles(Resource resource, List<ResourceRole> roles) {
        List<Resource> result = new ArrayList<Resource>();

        while (!roles.isEmpty()) {
            int split = Math.min(500, roles.size());
            List<ResourceRole> sublist = roles.subList(0, split);
            roles = roles.subList(split, roles.size());
            Criteria criteria = generateCriteria(Resource.class);

            // The trailing slash keeps siblings out. For example, "/env" matches itself and
            // "/env/web" but not "/env2".
            criteria.add(Restrictions.or(Restrictions.like("path", resource.getPath() + "/", MatchMode.START),
                    Restrictions.eq("path", resource.getPath())));

            criteria.add(Restrictions.in("role", sublist));
            criteria.add(Restrictions.eq("ghostedDate", 0L));

            if (resource.getResourceTemplate() != null) {
                criteria.add(Restrictions.eq("resourceTemplate", resource.getResourceTemplate()));
            }
            else {
                criteria.add(Restrictions.isNull("resourceTemplate"));
            }

            result.addAll(criteria.list());
        }
        sortResourcesByPath(result);
        return result;
    }

    @SuppressWarnings("unchecked")
    public List<Resource> getLowerLevelResourcesWithRoleInTemplate(ResourceTemplate template, ResourceRole role) {
        List<Resource> result = new ArrayList<Resource>();

        List<ResourceTemplate> ancestorsAndSelf = template.getAllAncestorTemplatesAndSelf();
        List<ResourceTemplate> subList;
        while (!ancestorsAndSelf.isEmpty()) {
            Criteria criteria = generateCriteria(Resource.class);
            criteria.add(Restrictions.eq("role", role));
            criteria.add(Restrictions.eq("ghostedDate", 0L));

            int split = Math.min(ancestorsAndSelf.size(), 500);
            subList = ancestorsAndSelf.subList(0, split);
            ancestorsAndSelf = ancestorsAndSelf.subList(split, ancestorsAndSelf.size());
            criteria.add(Restrictions.in("resourceTemplate", subList));

            result.addAll(criteria.list());
        }

        return result;
    }

    /**
     * Prototype agent placeholders of the template or of any of its ancestors.
     */
    public List<Resource> getLowerLevelAgentPrototypesInTemplate(ResourceTemplate template) {
        List<Resource> result = new ArrayList<Resource>();
        ResourceRole placeholderRole = ResourceSyncService.getInstance().getAgentPlaceholderRole();
        for (Resource resource : getLowerLevelResourcesWithRoleInTemplate(template, placeholderRole)) {
            if (resource.isPrototype()) {
                result.add(resource);
            }
        }
        return result;
    }

    public List<Resource> getAllLowerLevelResourcesWithComponentTag(Resource resource, Tag tag) {
        // Wraps the single tag in a one-element list.
        return getAllLowerLevelResourcesWithComponentTags(resource, Collections.singletonList(tag));
    }

    @SuppressWarnings("unchecked")
    public List<Resource> getAllLowerLevelResourcesWithComponentTags(Resource resource, List<Tag> tags) {
        List<Resource> result = new ArrayList<Resource>();

        while (!tags.isEmpty()) {
            int split = Math.min(500, tags.size());
            List<Tag> sublist = tags.subList(0, split);
            tags = tags.subList(split, tags.size());
            Criteria criteria = generateCriteria(Resource.class);

            criteria.add(Restrictions.or(Restrictions.like("path", resource.getPath() + "/", MatchMode.START),
                    Restrictions.eq("path", resource.getPath())));

            criteria.add(Restrictions.in("componentTag", sublist));
            criteria.add(Restrictions.eq("ghostedDate", 0L));

            if (resource.getResourceTemplate() != null) {
                criteria.add(Restrictions.eq("resourceTemplate", resource.getResourceTemplate()));
            }
            else {
                criteria.add(Restrictions.isNull("resourceTemplate"));
            }

            result.addAll(criteria.list());
        }
        sortResourcesByPath(result);
        return result;
    }

    @SuppressWarnings("unchecked")
    public List<Resource> getChildren(Resource resource, ResourceTemplate resourceTemplate) {
        SecurityUser currentUser = UserLookup.getUser();
        if (resourceTemplate != null) {
            UserLookup.setUser(UserLookup.getAdminUser());
        }
        try { 
            Criteria criteria = generateCriteria(Resource.class);

            criteria.add(Restrictions.eq("parent", resource));
            criteria.add(Restrictions.eq("ghostedDate", 0L));
            
            if (resourceTemplate != null) {
                List<ResourceTemplate> allTemplates = resourceTemplate.getAllAncestorTemplatesAndSelf();
                criteria.add(Restrictions.in("resourceTemplate", allTemplates));
            }
            criteria.addOrder(Order.asc("path").ignoreCase());
            criteria.setFetchMode("tags", FetchMode.JOIN);
            criteria.setResultTransformer(DistinctRootEntityResultTransformer.INSTANCE);
            return criteria.list();
        }
        finally {
            UserLookup.setUser(currentUser);
        }
    }
    
    public List<Resource> getChildren(Resource resource) {
        // Delegates with no template, so children on any template are returned and the caller's
        // user is kept.
        return getChildren(resource, null);
    }
    
    public List<ResourceTemplate> getTemplateChildren(ResourceTemplate resourceTemplate) {
        // Returns live templates whose direct parent is this template.
        Criteria criteria = generateCriteria(ResourceTemplate.class);

        criteria.add(Restrictions.eq("parentResourceTemplate", resourceTemplate));
        criteria.add(Restrictions.eq("ghostedDate", 0L));

        return criteria.list();
    }

    public List<Resource> getChildrenWithComponentRoles(Resource resource) {
        // Returns the resource and its live descendants whose role has the COMPONENT special type.
        // createAlias makes an inner join, so resources without a role drop out.
        Criteria criteria = generateCriteria(Resource.class);

        criteria.add(Restrictions.or(Restrictions.like("path", resource.getPath() + "/", MatchMode.START),
                Restrictions.eq("path", resource.getPath())));
        criteria.createAlias("role", "role");
        criteria.add(Restrictions.eq("role.specialType", ResourceRole.ResourceRoleSpecialType.COMPONENT));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        return criteria.list();
    }
    
    @SuppressWarnings("unchecked")
    public List<Resource> getAllLowerLevelResourcesWithAgents(Resource resource) {
        // Returns the resource and its live descendants bound to an agent or an agent pool,
        // whatever their active flag or template.
        Criteria criteria = generateCriteria(Resource.class);
        
        criteria.add(Restrictions.or(Restrictions.like("path", resource.getPath() + "/", MatchMode.START),
                Restrictions.eq("path", resource.getPath())));
        
        criteria.add(Restrictions.or(Restrictions.isNotNull("agent"), Restrictions.isNotNull("agentPool")));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        return criteria.list();
    }

    public List<Resource> getRecursiveChildList(Resource resource, boolean includeRoot) {
        // Wraps the single resource in a list for the list form.
        List<Resource> resourceList = new ArrayList<Resource>();
        resourceList.add(resource);
        return getRecursiveChildList(resourceList, includeRoot);
    }

    public List<Resource> getRecursiveChildList(List<Resource> resources, boolean includeRoot) {
        // Delegates with no template filter.
        return getRecursiveChildList(resources, includeRoot, null);
    }

    /**
     * With a template, only descendants on it or one of its ancestor templates are listed; the
     * given resources themselves are added as they are when includeRoot is set.
     */
    @SuppressWarnings("unchecked")
    public List<Resource> getRecursiveChildList(List<Resource> resources, boolean includeRoot,
            ResourceTemplate template) {
        // Builds one OR of prefix matches, one per given resource. For example, "/a" and "/b" give
        // path LIKE "/a/%" OR "/b/%". An empty input returns an empty list without querying. With
        // includeRoot, the given resources come first in the result, followed by the query rows.
        List<Resource> result = new ArrayList<Resource>();

        if (!resources.isEmpty()) {
            if (includeRoot) {
                result.addAll(resources);
            }
            Criteria crit = generateCriteria(Resource.class, "resource");
            Criterion mainCriterion = null;
            for (Resource res : resources) {
                if (mainCriterion == null) {
                    mainCriterion = Restrictions.like("path", res.getPath() + "/", MatchMode.START);
                    
                }
                else {
                    mainCriterion = Restrictions.or(mainCriterion, 
                            Restrictions.like("path", res.getPath() + "/", MatchMode.START));
                }
            }
            crit.add(mainCriterion);
            crit.add(Restrictions.eq("ghostedDate", 0L));
            if (template != null) {
                crit.add(Restrictions.in("resourceTemplate", template.getAllAncestorTemplatesAndSelf()));
            }
            result.addAll(crit.list());
        }
        return result;
    }

    /**
     * Construct a map from security resource to resource for the given resource and all of its
     * descendants, queried in path order.
     */
    @SuppressWarnings("unchecked")
    public LinkedHashMap<SecurityResource, Resource> getRecursiveChildSecurityList(Resource resource) {
        // A null resource gives an empty map. The LinkedHashMap keeps the path order of the query.
        // Inactive and template resources are included.
        LinkedHashMap<SecurityResource, Resource> result = new LinkedHashMap<SecurityResource, Resource>();

        if (resource != null) {
            String path = resource.getPath();
            
            // one native query loads both the security resources and the resources
            Query resourceQuery = this.getSession().createSQLQuery(
                      "SELECT   {secRes.*},  {res.*} "
                    + "FROM   {h-schema}sec_resource secRes  "
                    + "JOIN {h-schema}ds_resource res ON secRes.id = res.sec_resource_id "
                    + "WHERE   res.ghosted_date = 0 AND  ( "
                    + "   res.path = :path OR "
                    + "   res.path LIKE :subpath "
                    + " ) "
                    + "ORDER BY "
                    + "  res.path ASC")
                    .addEntity("secRes", SecurityResource.class)
                    .addEntity("res", Resource.class)
                    .setString("path", path)
                    .setString("subpath", path + "/%");

            // {secRes.*} and {res.*} expand to each entity's columns, and {h-schema} expands to
            // the default schema. Each row is therefore an array of the security resource followed
            // by the resource, in the order the entities were added.
            List<Object[]> resources = resourceQuery.list();

            int size = resources.size();
            for (int i = 0; i < size; i++) {
                Object[] secResourceToResource = resources.get(i);
                result.put((SecurityResource) secResourceToResource[0], (Resource) secResourceToResource[1]);
            }
        }

        return result;
    }

    public int getDirectDescendantsCount(Resource resource) {
        // Counts every live resource whose path starts with this path plus "/", at any depth. For
        // "/a" it counts both "/a/b" and "/a/b/c".
        Criteria crit = generateCriteria(Resource.class, "resource");
        crit.add(Restrictions.like("path", resource.getPath() + "/", MatchMode.START));
        crit.add(Restrictions.eq("ghostedDate", 0L));
        crit.setProjection(Projections.count("id"));
        return ((Number) crit.uniqueResult()).intValue();
    }

    /**
     * Returns the siblings of the resource that have the same role mapped.
     */
    public List<Resource> getConflictingResourcesForPrototypeCheck(Resource resource) {
        // Runs as admin so every child of the parent is visible, and restores the caller's user in
        // the finally block. ObjectUtils.equals counts two null roles as equal. A top-level
        // resource has no parent and yields an empty list.
        Resource parent = resource.getParent();
        List<Resource> conflictingResources = new ArrayList<Resource>();

        SecurityUser user = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getAdminUser());
        try {
            if (parent != null) {
                for (Resource sibling : parent.getChildren()) {
                    if (!sibling.equals(resource) && ObjectUtils.equals(sibling.getRole(), resource.getRole())) {
                        conflictingResources.add(sibling);
                    }
                }
            }
        }
        finally {
            UserLookup.setUser(user);
        }

        return conflictingResources;
    }
}
