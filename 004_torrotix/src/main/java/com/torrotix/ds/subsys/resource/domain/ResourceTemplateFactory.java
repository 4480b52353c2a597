/*
 * Creates, queries and deletes ResourceTemplate rows through the Hibernate session from
 * DatabaseFactory, and supplies security-resource lookups for the ds_resource_template table.
 * Creation first checks blueprint permission, then relies on the ResourceTemplate constructor for
 * name, duplicate and parent checks before saving and flushing. Most queries filter on ghostedDate
 * 0, so deleted templates are hidden. Deletion runs its permission and usage checks, then
 * force-deletes the template's resources and stamps the ghosted date. The team-mapping helpers
 * briefly switch the current user to the system user and always restore the caller in a finally
 * block.
 */
package com.torrotix.ds.subsys.resource.domain;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.web.rest.resource.ResourceResource;
import com.torrotix.ds.web.rest.security.GhostableDBMappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.GhostableDBUnmappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.SecurableFactory;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.rest.resourcerole.ResourceRoleParam;
import com.torrotix.security.rest.team.TeamParam;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class ResourceTemplateFactory extends DatabaseFactory implements SecurableFactory {


    /**
     * Create a resource template.
     */
    public ResourceTemplate createResourceTemplate(String name, SecurityResource secResource,
                                                   ResourceTemplate parent,
                                                   Application application) {

        // check that the user may manage blueprints of the application
        if (application != null) {
            // Runs before construction, which already creates the base Resource and its children
            // through the resource factory.
            application.assertAction("Manage Blueprints");
        }

        ResourceTemplate template = new ResourceTemplate(name, secResource, parent, application);
        // Flushing writes the row right away, so constraint violations such as the
        // name/ghosted_date unique key surface here rather than at a later flush.
        getSession().save(template);
        getSession().flush();
        return template;
    }

    public ResourceTemplate getResourceTemplateForId(UUID id) {
        return (ResourceTemplate) getEntityForId(ResourceTemplate.class, id, "ResourceTemplate");
    }

    /**
     * Application-less templates match only when application is null; Hibernate's uniqueResult
     * throws if more than one live row matches.
     */
    public ResourceTemplate getResourceTemplateForName(String name, Application application) {
        Criteria criteria = getSession().createCriteria(ResourceTemplate.class);
        criteria.add(Restrictions.eq("name", name));
        criteria.add(Restrictions.eq("ghostedDate", Long.valueOf(0)));
        if (application != null) {
            criteria.add(Restrictions.eq("application", application));
        }
        else {
            criteria.add(Restrictions.isNull("application"));
        }
        ResourceTemplate result = (ResourceTemplate) criteria.uniqueResult();

        if (result != null) {
            // blueprints use application security while resource templates use resource template security
            if (application != null) {
                // The read check runs only on a hit, so an unauthorised caller gets an exception
                // instead of null; no match returns null with no check.
                application.assertRead();
            }
            else {
            result.assertRead();
            }
        }

        return result;
    }

    /**
     * Passes a null application, which also skips the "Manage Blueprints" assertion.
     */
    public ResourceTemplate createResourceTemplate(String name, SecurityResource securityResource, ResourceTemplate parent) {
        return createResourceTemplate(name, securityResource, parent, null);
    }

    /**
     * Includes ghosted templates and does no read check; setMaxResults(1) keeps uniqueResult from
     * failing when several rows share the definition.
     */
    public ResourceTemplate getResourceTemplateFromPropSheetDef(PropSheetDef propSheetDef) {
        Criteria criteria = getSession().createCriteria(ResourceTemplate.class);
        criteria.add(Restrictions.eq("propSheetDef", propSheetDef));
        criteria.setMaxResults(1);
        return (ResourceTemplate) criteria.uniqueResult();
    }

    /**
     * Saves without flushing, unlike createResourceTemplate.
     */
    public void save(ResourceTemplate resourceTemplate) {
        getSession().save(resourceTemplate);
    }

    /**
     * Returns live children of both kinds, in no specified order and with no limit.
     */
    public List<ResourceTemplate> getTemplateChildren(ResourceTemplate resourceTemplate) {
            Criteria criteria = generateCriteria(ResourceTemplate.class);
            criteria.add(Restrictions.eq("parentResourceTemplate", resourceTemplate));
            criteria.add(Restrictions.eq("ghostedDate", Long.valueOf(0)));
            return criteria.list();
        }

    /**
     * Use this method if excluding resource templates is desired
     */
    public List<ResourceTemplate> getTemplateBlueprintChildren(ResourceTemplate resourceTemplate) {
        // The limit of 4 lets the error builder tell "three or fewer" from "more than three"
        // without loading all children; ordering by case-insensitive name fixes which three are
        // named.
        Criteria criteria = generateCriteria(ResourceTemplate.class);
        criteria.add(Restrictions.eq("parentResourceTemplate", resourceTemplate));
        criteria.add(Restrictions.eq("ghostedDate", Long.valueOf(0)));
        criteria.add(Restrictions.isNotNull("application"));
        criteria.addOrder(Order.asc("name").ignoreCase());
        criteria.setMaxResults(4);
        return criteria.list();
    }

    /**
     * Use this method if excluding blueprints is desired
     */
    public List<ResourceTemplate> getTemplateResourceTemplateChildren(ResourceTemplate resourceTemplate) {
        // Same limit and ordering as the blueprint query, restricted to application-less children.
        Criteria criteria = generateCriteria(ResourceTemplate.class);
        criteria.add(Restrictions.eq("parentResourceTemplate", resourceTemplate));
        criteria.add(Restrictions.eq("ghostedDate", Long.valueOf(0)));
        criteria.add(Restrictions.isNull("application"));
        criteria.addOrder(Order.asc("name").ignoreCase());
        criteria.setMaxResults(4);
        return criteria.list();
    }

    /**
     * Returns all Resource Templates that have not been deleted, ordered by name.
     *
     * @return all non-deleted Resource Templates ordered by name.
     */
    public List<ResourceTemplate> getAllResourceTemplates() {
        // Returns a new ArrayList holding the query results.
        List<ResourceTemplate> result = new ArrayList<ResourceTemplate>();
        Criteria criteria = generateCriteria(ResourceTemplate.class);
        criteria.add(Restrictions.eq("ghostedDate", Long.valueOf(0)));
        criteria.addOrder(Order.asc("name").ignoreCase());

        List<ResourceTemplate> templates = criteria.list();
        result.addAll(templates);

        return result;
    }

    /**
     * Every check runs before resources are deleted or the ghosted date is set, so a failed check
     * throws before any change is made by this method.
     */
    public void deleteResourceTemplate(ResourceTemplate resourceTemplate){
        // Validate that the resource template is not in use by an environment template
        resourceTemplate.assertAction("Delete");
        List<EnvironmentTemplate> envTemplateList =
                FactoryLookup.getEnvironmentTemplateFactory().
                    getEnvironmentTemplatesUsingResourceTemplate(resourceTemplate);

        // Builds a quoted, comma-separated list, e.g. templates A and B give "'A', 'B'"; prefix is
        // empty only for the first entry.
        if (envTemplateList.size() > 0) {
            StringBuilder templatesText = new StringBuilder();
            String prefix = "";
            for (EnvironmentTemplate envTemplate : envTemplateList) {
                templatesText.append(prefix);
                prefix = ", ";
                templatesText.append("'").append(envTemplate.getName()).append("'");
            }
            throw new TranslatableException("Cannot delete a resource template that is in use by an environment template. " +
            "Used by: %s", templatesText);
        }

        // No blueprint children
        assertResourceTemplateNoBlueprintChildren(resourceTemplate);

        // No resource template children
        assertResourceTemplateNoResourceTemplateChildren(resourceTemplate);

        // Blueprints require the manage blueprints permission on the application
        if (resourceTemplate.getApplication() != null) {
            resourceTemplate.getApplication().assertAction("Manage Blueprints");
        }

        deleteResourcesOfResourceTemplate(resourceTemplate);
        // A non-zero millisecond timestamp makes isDeleted true; setGhostedDate throws if the
        // template already has a ghosted date.
        resourceTemplate.setGhostedDate(new Date().getTime());
    }

    /**
     * Delete all resources of the resource template being removed.
     */
    public void deleteResourcesOfResourceTemplate(ResourceTemplate resourceTemplate){
        // Each resource returned for the template is force-deleted one at a time through the
        // resource factory.
        List<Resource> resources = getResourceFactory().getResourcesForResourceTemplate(resourceTemplate);
        for(Resource resource : resources){
            getResourceFactory().forceDeleteResource(resource);
        }
    }

    /**
     * If the resource template is a top-level resource template, this method will map
     * the chosen team mappings to the root resource.
     *
     * The mappings are saved as the system user, so a user with permission to save the
     * current resource template can also save the root resource's mappings.
     */
    public void saveTeamMappingsToRootResource(ResourceTemplate resourceTemplate,
                                               boolean templateExists,
                                               JSONArray templateTeamMappings,
                                               JSONArray rootTeamMappings) throws Exception {
        // Only root templates get mappings copied to their base resource; for a child template
        // this method does nothing.
        if (resourceTemplate.getParentResourceTemplate() == null) {
            // Fetched as the system user so the caller does not need read access on the root
            // resource.
            Resource rootResource = getRootResourceAsAdmin(resourceTemplate);

            // Checks that user may manage teams on the root resource if the
            // template previously existed and root team mappings were given.
            if (templateExists && rootTeamMappings != null &&
                    !SecuritySchemaHelper.getInstance().hasAction("Manage Teams", rootResource.getResourceType())) {
                // Thrown only for an existing template with explicit root mappings when the caller
                // lacks "Manage Teams" on the root resource's type; a new template, or one saved
                // without root mappings, skips this check.
                throw new SecurityException("User does not have manage resource teams permissions");
            }

            JSONArray teamMappings = chooseTeamMappings(templateExists, templateTeamMappings, rootTeamMappings);

            // The chosen mappings may be null, e.g. for an existing template saved without root
            // mappings.
            saveRootResourceMappingsAsAdmin(rootResource, teamMappings);
        }

    }

    /**
     * Returns the team mappings to be saved to the root resource.
     *
     * Selects the root team mappings when this is a save rather than a create.
     *
     * If rootTeamMappings were given, these are returned, otherwise
     * teamMappings of the current template are returned with their resource role
     * mappings removed.
     */
    private JSONArray chooseTeamMappings(boolean resourceTemplateExists,
            JSONArray templateTeamMappings, JSONArray rootTeamMappings)
            throws JSONException {

        // Existing template: root mappings, even if null. New template with root mappings: those
        // mappings. New template without them: the template's own mappings minus resourceRoleId.
        if (resourceTemplateExists) {
            return rootTeamMappings;
        }
        if (rootTeamMappings == null) {
            return removeResourceRoleMappingsFromTeamMappings(templateTeamMappings);
        }
        return rootTeamMappings;
    }

    private JSONArray removeResourceRoleMappingsFromTeamMappings(JSONArray teamMappings)
            throws JSONException {

        if (teamMappings == null) {
            return null;
        }

        for (int i = 0; i < teamMappings.length(); i++) {
            // Strips the key in place, so the caller's templateTeamMappings array is changed too
            // and the same array instance is returned.
            teamMappings.getJSONObject(i).remove("resourceRoleId");
        }

        return teamMappings;
    }

    /**
     * Saved as the system user so a caller allowed to save the template can also write the root
     * resource's mappings; finally restores the caller even when the save throws.
     */
    private void saveRootResourceMappingsAsAdmin(Resource rootResource, JSONArray teamMappings) throws Exception {
        SecurityUser user = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            getResourceResource().saveTeamMappings(rootResource, teamMappings);
        }
        finally {
            UserLookup.setUser(user);
        }
    }

    /**
     * The caller is restored before the resource is returned, even when the lookup throws.
     */
    private Resource getRootResourceAsAdmin(ResourceTemplate resourceTemplate) throws Exception {
        SecurityUser user = UserLookup.getUser();
        Resource rootResource = null;

        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            rootResource = getResourceFactory().getBaseResourceForTemplate(resourceTemplate);
        }
        finally {
            UserLookup.setUser(user);
        }

        return rootResource;
    }

    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }

    private ResourceResource getResourceResource() {
        return ResourceResource.getInstance();
    }

    @Override
    public Map<SecurityResource, Set<SecurityResourceRole>> getMappedSecurityResources(
            TeamParam teamParam) {
        // Lookup is delegated to a retriever bound to the ds_resource_template table.
        return new GhostableDBMappedSecurityResourceRetriever("ds_resource_template")
                .retrieveMappedSecurityResources(teamParam);
    }


    @Override
    public List<SecurityResource> getUnmappedSecurityResources(TeamParam team,
                                                               ResourceRoleParam role, String nameFilterString) {

        // Same table binding as getMappedSecurityResources, filtered by team, role and name
        // string.
        return new GhostableDBUnmappedSecurityResourceRetriever("ds_resource_template")
                .retrieveUnmappedSecurityResources(team, role, nameFilterString);
    }


    /**
     * Throws a TranslatableException if there are any blueprint children for the
     * given template.
     */
    private void assertResourceTemplateNoBlueprintChildren(ResourceTemplate template) {
        // At most 4 children come back: 1 to 3 are all named, and 4 means at least four exist, so
        // only the first three by name are listed with a note; getApplication is non-null because
        // the query requires an application.
        List<ResourceTemplate> children = getTemplateBlueprintChildren(template);
        int numChildren = children.size();
        if (numChildren > 0) {
            if (numChildren == 1) {
                ResourceTemplate child1 = children.get(0);
                 throw new TranslatableException("Cannot delete a resource template that is a parent" +
                    " of a blueprint. The resource template is a parent of the following blueprint: %s" +
                    " in application %s", child1.getName(), child1.getApplication().getName());
            }
            else if (numChildren == 2) {
                ResourceTemplate child1 = children.get(0);
                ResourceTemplate child2 = children.get(1);
                 throw new TranslatableException("Cannot delete a resource template that is a parent" +
                    " of blueprints. The resource template is a parent of the following blueprints:" +
                    " %s in application %s, %s in application %s",
                    child1.getName(), child1.getApplication().getName(),
                    child2.getName(), child2.getApplication().getName());
            }
            else if (numChildren == 3) {
                ResourceTemplate child1 = children.get(0);
                ResourceTemplate child2 = children.get(1);
                ResourceTemplate child3 = children.get(2);
                throw new TranslatableException("Cannot delete a resource template that is a parent" +
                    " of blueprints. The resource template is a parent of the following blueprints:" +
                    " %s in application %s, %s in application %s, %s in application %s",
                    child1.getName(), child1.getApplication().getName(),
                    child2.getName(), child2.getApplication().getName(),
                    child3.getName(), child3.getApplication().getName());
            }
            else {
                ResourceTemplate child1 = children.get(0);
                ResourceTemplate child2 = children.get(1);
                ResourceTemplate child3 = children.get(2);
                throw new TranslatableException("Cannot delete a resource template that is a parent" +
                    " of blueprints. The resource template is a parent of the following blueprints:" +
                    " %s in application %s, %s in application %s, %s in application %s. Other blueprints have been excluded.",
                    child1.getName(), child1.getApplication().getName(),
                    child2.getName(), child2.getApplication().getName(),
                    child3.getName(), child3.getApplication().getName());
            }
        }
    }

    /**
     * Throws a TranslatableException if there are any resource-template children
     * for the given template.
     */
    private void assertResourceTemplateNoResourceTemplateChildren(ResourceTemplate template) {
        // Same counting scheme as the blueprint check, e.g. five application-less children return
        // 4 and the message names the first three by name and notes the rest are excluded.
        List<ResourceTemplate> children = getTemplateResourceTemplateChildren(template);
        int numChildren = children.size();
        if (numChildren > 0) {
            if (numChildren == 1) {
                ResourceTemplate child1 = children.get(0);
                 throw new TranslatableException("Cannot delete a resource template that is a parent" +
                    " of another resource template. The resource template is a parent of" +
                    " the following resource template: %s", child1.getName());
            }
            else if (numChildren == 2) {
                ResourceTemplate child1 = children.get(0);
                ResourceTemplate child2 = children.get(1);
                 throw new TranslatableException("Cannot delete a resource template that is a parent" +
                    " of other resource templates. The resource template is a parent of" +
                    " the following resource templates: %s, %s",
                    child1.getName(),
                    child2.getName());
            }
            else if (numChildren == 3) {
                ResourceTemplate child1 = children.get(0);
                ResourceTemplate child2 = children.get(1);
                ResourceTemplate child3 = children.get(2);
                throw new TranslatableException("Cannot delete a resource template that is a parent" +
                    " of other resource templates. The resource template is a parent of" +
                    " the following resource templates: %s, %s, %s",
                    child1.getName(),
                    child2.getName(),
                    child3.getName());
            }
            else {
                ResourceTemplate child1 = children.get(0);
                ResourceTemplate child2 = children.get(1);
                ResourceTemplate child3 = children.get(2);
                throw new TranslatableException("Cannot delete a resource template that is a parent" +
                    " of other resource templates. The resource template is a parent of" +
                    " the following resource templates: %s, %s, %s. Other children have been excluded.",
                    child1.getName(),
                    child2.getName(),
                    child3.getName());
            }
        }
    }
}
