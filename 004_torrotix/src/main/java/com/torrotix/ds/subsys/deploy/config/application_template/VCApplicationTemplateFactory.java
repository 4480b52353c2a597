/*
 * Stores and looks up application templates in a versioned configuration repository, where each
 * template lives at "applicationTemplates/<id>". Lookups by ID, version or commit go straight to
 * the inherited restore methods or to a VCTemplateRetriever, while name lookups go through a
 * wildcard path that spans the template entries. Deletion first checks the caller's "Delete"
 * permission and that no live Application refers to the template. It then deletes the template's
 * environment templates as the system user, restores the caller, and only then marks the template
 * itself deleted. Other methods query or bulk-update the relational Application table through
 * Hibernate to test usage or push template settings onto applications.
 */
package com.torrotix.ds.subsys.deploy.config.application_template;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.vc.metadata.RecordMetadataCondition;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.versioned.VCFactory;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.persistence.versioned.metadata.TemplateMetadataGenerator;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.template.TemplateRetriever;
import com.torrotix.ds.subsys.deploy.config.template.VCTemplateRetriever;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.web.rest.security.VCMappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.VCUnmappedSecurityResourceRetriever;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.rest.resourcerole.ResourceRoleParam;
import com.torrotix.security.rest.team.TeamParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

public class VCApplicationTemplateFactory 
extends VCFactory 
implements ApplicationTemplateFactory {
    /**
     * Root directory for templates; getPath builds "applicationTemplates/<uuid>" from it, and
     * getLatestApplicationTemplates restores everything beneath it.
     */
    private static final String APPLICATION_TEMPLATE_DIR = "applicationTemplates";
    /**
     * Pattern for name lookups and the name-exists check; its 8-4-4-4-12 layout matches the string
     * form of a UUID, the same shape getPath(UUID) appends under the directory.
     */
    private static final String APPLICATION_TEMPLATE_WILDCARD_PATH = APPLICATION_TEMPLATE_DIR + "/________-____-____-____-____________";
    
    /**
     * Returns the shared factory held by FactoryLookup rather than a new instance of this class.
     */
    @Deprecated
    public static ApplicationTemplateFactory getInstance() {
        return FactoryLookup.getApplicationTemplateFactory();
    }
    
    /**
     * Shared retriever for latest-version, name and version-history lookups, built once per
     * factory from the VCUtil singleton.
     */
    private final TemplateRetriever<ApplicationTemplate> templateRetriever
        = new VCTemplateRetriever<ApplicationTemplate>(VCUtil.getInstance());

    /**
     * Retrieves the latest version of an application template from the 
     * configuration repository.
     *
     * @param id  the ID of the application template to retrieve.
     *
     * @return the retrieved application template or <code>null</code> if no 
     *         template was found for the specified ID.
     */
    @Override
    public ApplicationTemplate getApplicationTemplateById(UUID id) {
        return templateRetriever.getTemplateById(id);
    }

    /**
     * Retrieves a specific version of an application template from the 
     * configuration repository.
     *
     * @param id  the ID of the application template to retrieve.
     * @param version the version of the application template to retrieve
     *
     * @return the retrieved application template or <code>null</code> if no 
     *         template was found for the specified ID.
     */
    @Override
    public ApplicationTemplate getApplicationTemplateByIdAndVersion(UUID id, int version) {
        // Unlike getApplicationTemplateById, this reads the template path directly through the
        // inherited restore instead of going through templateRetriever.
        return restore(ApplicationTemplate.class, getPath(id), version);
    }
    
    /**
     * @see com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplateFactory#getApplicationTemplateByIdAndCommit(java.util.UUID, java.lang.Long)
     */
    @Override
    public ApplicationTemplate getApplicationTemplateByIdAndCommit(UUID id, Long commit) {
        // Resolves the template as it stood at the given repository commit rather than by its
        // version number.
        return restoreForCommit(ApplicationTemplate.class, getPath(id), commit);
    }

    /**
     * Retrieves all unique application templates from the configuration 
     * repository.
     *
     * @return a non-<code>null</code> list of application templates.
     */
    @Override
    public List<ApplicationTemplate> getLatestApplicationTemplates() {
        // The restored templates are added to a new ArrayList so the list can be sorted here; the
        // order comes from ApplicationTemplate's natural ordering.
        List<ApplicationTemplate> result = new ArrayList<ApplicationTemplate>();
        result.addAll(restoreAllInPath(ApplicationTemplate.class, APPLICATION_TEMPLATE_DIR));
        Collections.sort(result);
        
        return result;
    }

    @Override
    public ApplicationTemplate getLatestApplicationTemplateForName(String name) {
        return templateRetriever.getLatestTemplateForName(APPLICATION_TEMPLATE_WILDCARD_PATH, name);
    }

    @Override
    public ApplicationTemplate getApplicationTemplateByNameAndVersion(String name, int version) {
        return templateRetriever.getTemplateByNameAndVersion(APPLICATION_TEMPLATE_WILDCARD_PATH, name, version);
    }

    /**
     * Creates a new application template.
     *
     * @return a non-<code>null</code> application template.
     */
    @Override
    public ApplicationTemplate create(String name, SecurityResource parent) {
        // The template is registered with the current session so it is persisted with it; no name
        // or parent checks are made at this point.
        ApplicationTemplate result = new ApplicationTemplate(name, parent);
        getSession().saveOrUpdate(result);
        return result;
    }

    @Override
    public void delete(ApplicationTemplate applicationTemplate) {
        // The permission check runs first, so a caller without "Delete" fails before the usage
        // query or any environment template is touched.
        applicationTemplate.assertAction("Delete");
        // Nothing has been changed yet when this exception is thrown, so a refused deletion leaves
        // the template and its environment templates intact.
        if (isInUseByApplication(applicationTemplate)) {
            throw new TranslatableException(
                "This application template is currently in use by an application and cannot " +
                    "be deleted");
        }
        
        // The caller is saved so the finally block can switch back even if an environment template
        // deletion throws; otherwise the thread would stay on the system user.
        SecurityUser currentUser = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            // Delete the environment templates as the system user, without checking
            // the current user's permissions on each environment template.
            List<EnvironmentTemplate> environmentTemplatesList = applicationTemplate.getEnvironmentTemplateList();
            if (!environmentTemplatesList.isEmpty()) {
                EnvironmentTemplateFactory envTemplateFactory = FactoryLookup.getEnvironmentTemplateFactory();
                for (EnvironmentTemplate envTemplate : environmentTemplatesList) {
                    envTemplateFactory.delete(envTemplate);
                }
            }
        }
        finally {
            UserLookup.setUser(currentUser);
        }

        // Soft delete: only the persistence flag is set. It is reached only when every environment
        // template deletion returned normally, because any exception leaves the method after the
        // finally block.
        applicationTemplate.getPersistenceData().setDeleted(true);
    }
    
    @Override
    public boolean isInUseByApplication(ApplicationTemplate appTemplate) {
        // Starts as true and is cleared only when the query finds no matching row.
        boolean result = true;
        
        Criteria criteria = 
            UDTxManagerLookup.get().getSession().createCriteria(Application.class);
        
        // Only rows whose ghostedDate is 0 count, so applications with any other ghostedDate never
        // keep a template in use.
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("templateId", appTemplate.getId()));
        // One row is enough for a yes/no answer; the limit also keeps uniqueResult from failing
        // when several applications share the same template.
        criteria.setMaxResults(1);
        
        if (criteria.uniqueResult() == null) {
            result = false;
        }
        
        return result;
    }

    @Override
    public List<ApplicationTemplate> getAllTemplateVersionsForId(UUID id) {
        // Same "applicationTemplates/<id>" path that getPath gives every other ID-based lookup.
        String path = getPath(id);
        return templateRetriever.getAllTemplateVersionsForPath(path);
    }
    
    /**
     * @see com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplateFactory#validateTagRequirements(com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate, com.torrotix.ds.subsys.deploy.config.Application)
     */
    @Override
    public void validateTagRequirements(ApplicationTemplate appTemplate, Application app) {
        // Checks the application's own component list against the template's tag requirements.
        validateTagRequirements(appTemplate, app.getComponentList());
    }
    
    @Override
    public void validateTagRequirements(ApplicationTemplate appTemplate, Collection<Component> comps) {
        // For each requirement, counts the components carrying its tag and keeps the requirements
        // whose count isValidAmount rejects; for example, three tagged components against a
        // requirement that rejects 3 puts that requirement in the error.
        Set<TagRequirement> requirements = appTemplate.getTagRequirements();
        
        Set<TagRequirement> invalidRequirements = new HashSet<TagRequirement>();
        
        for (TagRequirement requirement : requirements) {
            Tag tag = requirement.getTag();
            
            // A set, so a component that appears more than once in comps (by equals) is counted
            // only once.
            Set<Component> taggedComps = new HashSet<Component>();
            for (Component component : comps) {
                if (component.getTags().contains(tag)) {
                    taggedComps.add(component);
                }
            }
            
            if (!requirement.isValidAmount(taggedComps.size())) {
                invalidRequirements.add(requirement);
            }
        }
        
        // All failing tags are reported in one exception: a translated header, a blank line, then
        // one tag name per line, in HashSet order.
        if (invalidRequirements.size() > 0) {
            StringBuilder sb = new StringBuilder();
            String errorString = TranslateUtil.getInstance().getValue("Incorrect number of components provided for the following tags on application template %s:", appTemplate.getName());
            sb.append(errorString);
            sb.append('\n');
            for (TagRequirement req : invalidRequirements) {
                sb.append('\n');
                sb.append(req.getTag().getName());
            }
            
            // Thrown as IllegalArgumentException even though the header text is translated; an
            // empty requirement set or all-valid counts reach no throw.
            throw new IllegalArgumentException(sb.toString());
        }
    }

    @Override
    public boolean templateHasProcesses(ApplicationTemplate applicationTemplate) {
        // Processes are stored beneath the template's own path, so any persistent entry under
        // "<template path>/processes" makes this true.
        String path = applicationTemplate.getPath() + "/" + "processes";
        return VCUtil.getInstance().getSession().persistentExistsUnderPath(path);
    }

    @Override
    public void updateAllApplicationsUsingLatestTemplate(ApplicationTemplate appTemplate) {
        // The update runs as a bulk HQL statement, so Application objects already loaded in this
        // session are not changed by it.
        Session session = UDTxManagerLookup.get().getSession();
        
        // Only applications whose templateVersion is -1 receive the template's
        // enforceCompleteSnapshots and notificationScheme; those with any other templateVersion
        // keep their values.
        Query query = session.createQuery(
            "UPDATE Application a " +
            "SET enforceCompleteSnapshots = :enforceCompleteSnapshots, " +
            "notificationScheme = :notificationScheme " +
            "WHERE templateId = :templateId " +
            "AND templateVersion = -1");
        
        query.setParameter("enforceCompleteSnapshots", appTemplate.isEnforceCompleteSnapshots());
        query.setParameter("notificationScheme", appTemplate.getNotificationScheme());
        query.setParameter("templateId", appTemplate.getId());
        
        query.executeUpdate();
    }

    @Override
    public boolean doesApplicationTemplateWithNameExist(String name) {
        // True when any entry matching the wildcard path has "name" metadata from
        // TemplateMetadataGenerator equal to the given name.
        return VCUtil.getInstance().getSession().doesPersistentWithMetadataExistInLikePath(APPLICATION_TEMPLATE_WILDCARD_PATH,
                new RecordMetadataCondition[] {
                    new RecordMetadataCondition(TemplateMetadataGenerator.class, "name", name,
                            RecordMetadataCondition.MetadataComparison.EQ)
                });
    }

    @Override
    public void saveOrUpdate(ApplicationTemplate applicationTemplate) {
        getSession().saveOrUpdate(applicationTemplate);
    }

    @Override
    public ApplicationTemplate restoreApplicationTemplateForName(String name) {
        // Scans the sorted list of every latest template and returns the first exact,
        // case-sensitive name match, or null; unlike getLatestApplicationTemplateForName it loads
        // all templates to do so.
        ApplicationTemplate result = null;
        
        for (ApplicationTemplate template : getLatestApplicationTemplates()) {
            if (template.getName().equals(name)) {
                result = template;
                break;
            }
        }

        return result;
    }

    /**
     * Example: ID 123e4567-e89b-12d3-a456-426614174000 gives
     * "applicationTemplates/123e4567-e89b-12d3-a456-426614174000".
     */
    private String getPath(UUID id) {
        return getPath(id.toString());
    }

    private String getPath(String id) {
        return APPLICATION_TEMPLATE_DIR + "/" + id;
    }
    
    @Override
    public Map<SecurityResource, Set<SecurityResourceRole>> getMappedSecurityResources(TeamParam teamParam) {
        // The "Application Template" label selects which kind of security resource the retriever
        // maps for the team.
        return new VCMappedSecurityResourceRetriever("Application Template").retrieveMappedSecurityResources(teamParam);
    }
    
    @Override
    public List<SecurityResource> getUnmappedSecurityResources(TeamParam team, ResourceRoleParam role, String resourceFilterString) {
        return new VCUnmappedSecurityResourceRetriever("Application Template").retrieveUnmappedSecurityResources(team, role, resourceFilterString);
    }
}
