package com.torrotix.ds.subsys.deploy.config.environment_template;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.metadata.RecordMetadataCondition;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.versioned.VCFactory;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.persistence.versioned.metadata.EnvironmentTemplateMetadataGenerator;
import com.torrotix.ds.persistence.versioned.metadata.TemplateMetadataGenerator;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.template.TemplateRetriever;
import com.torrotix.ds.subsys.deploy.config.template.VCTemplateRetriever;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.ds.web.rest.security.SecurableFactory;
import com.torrotix.ds.web.rest.security.VCMappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.VCUnmappedSecurityResourceRetriever;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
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

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

/**
 * Factory for environment templates. They are stored as versioned records under
 * "applicationTemplates/<app template id>/environmentTemplates/...", and path arguments below are
 * SQL LIKE patterns over that layout.
 */
public class EnvironmentTemplateFactory extends VCFactory implements SecurableFactory {

    private static final Logger log = 
            Logger.getLogger(EnvironmentTemplateFactory.class);

    /**
     * Appended to the application template path to locate its environment templates.
     */
    private static final String ENVIRONMENT_TEMPLATE_DIR = "/environmentTemplates";
    
    /**
     * Root path of the application templates.
     */
    private static final String APPLICATION_TEMPLATE_DIR = "applicationTemplates";
    
    /**
     * In a SQL LIKE pattern each "_" matches exactly one character and each "-" matches itself, so
     * this matches any 36-character UUID in 8-4-4-4-12 form. Unlike "%", it cannot cross a "/".
     */
    private static final String UUID_SQL_WILDCARD_STRING = "________-____-____-____-____________";

    @Deprecated
    public static EnvironmentTemplateFactory getInstance() {
        return FactoryLookup.getEnvironmentTemplateFactory();
    }

    /**
     * The environment template retriever.
     */
    private final TemplateRetriever<EnvironmentTemplate> templateRetriever = new VCTemplateRetriever<EnvironmentTemplate>(VCUtil.getInstance());
    
    public EnvironmentTemplate getEnvironmentTemplateById(UUID id) {
        return templateRetriever.getTemplateById(id);
    }
    
    /**
     * @param ignoreDeleted Passed through to the lookup of the latest persistents.
     * @return The environment template with this id, or null if not found exactly once.
     */
    public EnvironmentTemplate getEnvironmentTemplateById(UUID id, boolean ignoreDeleted) {
        // id must not be null, because id.toString() would throw. Unlike the retriever lookup
        // above, this queries the version-control session directly, so ignoreDeleted can be
        // chosen.
        List<Persistent> latestPersistents = VCUtil.getInstance().getSession().getLatestPersistentsWithAllMetadata(ignoreDeleted, 
                new RecordMetadataCondition(TemplateMetadataGenerator.class, "id", id.toString(), RecordMetadataCondition.MetadataComparison.EQ));
        EnvironmentTemplate result = null;
        
        // Zero matches and more than one match both give null, so a duplicated id never returns an
        // arbitrary one of them.
        if (latestPersistents.size() == 1) {
            result = (EnvironmentTemplate) latestPersistents.get(0);
        }
        
        return result;
    }
    
    /**
     * @param id The UUID of the environment template to retrieve.
     * @param version The version of the environment template.
     * @return The EnvironmentTemplate at a given version. If version is null or -1, return the latest version.
     */
    public EnvironmentTemplate getEnvironmentTemplateByIdAndVersion(UUID id, Integer version) {
        EnvironmentTemplate result = null;
        
        // Short-circuit order matters: the null test must come first, or unboxing version for the
        // -1 comparison would throw. Any other negative value goes to the versioned lookup.
        if (version == null || version == -1) {
            result = getEnvironmentTemplateById(id);
        }
        else {
            Persistent envTempPersistent = VCUtil.getInstance().getSession().getPersistentWithMetadataAndVersion(
                            version, new RecordMetadataCondition(TemplateMetadataGenerator.class, "id", id.toString(), RecordMetadataCondition.MetadataComparison.EQ));
            if (envTempPersistent != null)
                result = (EnvironmentTemplate) envTempPersistent;
        }
        
        return result;
    }

    /**
     * @param path The path of the Environment Template.
     * @param version The version at which to restore the Environment Template
     * @return The EnvironmentTemplate at a given path and version.
     */
    public EnvironmentTemplate getEnvironmentTemplateByPathAndVersion(String path, int version) {
        return restore(EnvironmentTemplate.class, path, version);
    }

    /**
     * @param id The UUID of the environment template.
     * @param commit The commit at which to restore the environment template.
     * @return The enviroment template of the given id at the specified commit.
     */
    public EnvironmentTemplate getEnvironmentTemplateByIdAndCommit(UUID id, Long commit) {
        Persistent envTempPersistent = VCUtil.getInstance().getSession().getPersistentWithMetadataAtCommit(
                        commit, new RecordMetadataCondition(TemplateMetadataGenerator.class, "id", id.toString(), RecordMetadataCondition.MetadataComparison.EQ));
        EnvironmentTemplate result = null;
        if (envTempPersistent != null) {
            result = (EnvironmentTemplate) envTempPersistent;
        }
        return result;
    }
    
    /**
     * @param appTemp The Application Template in which the environment template lives.
     * @param name The name of the environment template.
     * @return the latest version of an environment template with the specified name
     */
    public EnvironmentTemplate getLatestEnvironmentTemplateForName(ApplicationTemplate appTemp, String name) {
        // The trailing "%" matches any characters, slashes included, so every template under this
        // app template's environmentTemplates directory is a candidate. The retriever then picks
        // by name.
        String path = appTemp.getPath() + ENVIRONMENT_TEMPLATE_DIR + "/" + "%";
        return templateRetriever.getLatestTemplateForName(path, name);
    }
    
    /**
     * @param appTemplate The Application Template in which the environment template lives.
     * @param name The name of the environment template.
     * @param version The version at which to restore the environment template.
     * @return The environment template of a given name and version.
     */
    public EnvironmentTemplate getEnvironmentTemplateByNameAndVersion(
            ApplicationTemplate appTemplate, String name, int version) {
        String path =   
                appTemplate.getPath() + ENVIRONMENT_TEMPLATE_DIR + "/" + "%";
        return templateRetriever.getTemplateByNameAndVersion(path, name, version);
    }
    
    /**
     * @param appTemplate The Application Template this environment template lives in.
     * @param name The name of the environment template.
     * @param commit The commit at which to restore the environment template.
     * @return The environment template of the given name at the specified commit.
     */
    public EnvironmentTemplate getEnvironmentTemplateByNameAndCommit(
            ApplicationTemplate appTemplate, String name, long commit) {
        String path =
                appTemplate.getPath() + ENVIRONMENT_TEMPLATE_DIR + "/" + "%";
        return templateRetriever.getTemplateByNameAndCommit(path, name, commit);
    }
    
    /**
     * @return Sorted list of environment templates for an application template.
     */
    public List<EnvironmentTemplate> getEnvironmentTemplates(ApplicationTemplate appTemplate) {
        List<EnvironmentTemplate> result = new ArrayList<EnvironmentTemplate>();
        // Restores at the application template's own commit, not the latest. An older app template
        // therefore yields its environment templates as they were at that commit. Only this
        // variant is sorted.
        result.addAll(restoreAllInPathForCommit(EnvironmentTemplate.class, 
                appTemplate.getPath() + ENVIRONMENT_TEMPLATE_DIR,
                appTemplate.getPersistenceData().getCommit()));
        Collections.sort(result);
        return result;
    }
    
    /**
     * @param appTemplate The application template in which the environment template lives.
     * @return All of the latest versions of the environment templates in the given application template.
     */
    public List<EnvironmentTemplate> getLatestEnvironmentTemplates(ApplicationTemplate appTemplate) {
        return restoreAllInPath(EnvironmentTemplate.class, 
                appTemplate.getPath() + ENVIRONMENT_TEMPLATE_DIR);
    }
    
    /**
     * 
     * @param name The name for the environment template
     * @param securityResource The security resource of the environment template.
     * @param applicationTemplate Application template the environment template belongs to.
     * @param resourceTemplate Resource template associated with this environment template. 
     * @return The saved environment template.
     */
    public EnvironmentTemplate create(String name,
            SecurityResource securityResource, 
            ApplicationTemplate applicationTemplate, ResourceTemplate resourceTemplate) {
        EnvironmentTemplate result = new EnvironmentTemplate(name, securityResource, applicationTemplate, resourceTemplate);
        saveAndUpdate(result);
        return result;
    }
    
    /**
     * @param environmentTemplate The environment template to be deleted.
     * @throws TranslatableException If the environment template
     *          is in use by any application environments.
     */
    public void delete(EnvironmentTemplate environmentTemplate) {
        // The permission check runs before the in-use query, so an unauthorized caller fails
        // without touching the database.
        environmentTemplate.assertAction("Delete");
        if (isInUseByEnvironment(environmentTemplate)) {
            throw new TranslatableException("This environment template is currently in use by an environment and cannot be deleted");
        }
        
        // This only sets the deleted flag on the persistence data. Nothing is saved or removed
        // here.
        environmentTemplate.getPersistenceData().setDeleted(true);
    }
    
    /**
     * @param path The path of the Environment Template.
     * @return The entire version history of the Environment Template.
     */
    public List<EnvironmentTemplate> getAllTemplateVersionsForPath(String path) {
        return templateRetriever.getAllTemplateVersionsForPath(path);
    }
    
    /**
     * @return All of the latest versions of all the environment templates.
     */
    public List<EnvironmentTemplate> getAllEnvironmentTemplates() {
        // Builds "applicationTemplates/<36 wildcards>/environmentTemplates/<36 wildcards>". This
        // matches exactly one template id segment per level and nothing deeper.
        String envTemplatePattern = APPLICATION_TEMPLATE_DIR + "/" + UUID_SQL_WILDCARD_STRING +
                ENVIRONMENT_TEMPLATE_DIR + "/" + UUID_SQL_WILDCARD_STRING;
        return templateRetriever.getAllTemplates(EnvironmentTemplate.class, envTemplatePattern, false);
    }
    
    /**
     * @param securityResourceIds IDs of security resources to search for.
     * @return All environment templates under any of the security resources listed.
     */
    public Set<EnvironmentTemplate> getEnvironmentTemplatesBySecurityResources(List<String> securityResourceIds) {
        Set<EnvironmentTemplate> result = new HashSet<EnvironmentTemplate>();
        Collection<EnvironmentTemplate> environmentTemplates = getAllEnvironmentTemplates();
        for (EnvironmentTemplate template : environmentTemplates) {
            // This is a linear scan over every template, with a List.contains per template. An
            // empty id list gives an empty set.
            if (securityResourceIds.contains(template.getSecurityResourceId())) {
                result.add(template);
            }
        }
        return result; 
    }
    
    /**
     * @return the resource template associated with a configured environment template.
     */
    public ResourceTemplate getResourceTemplate(EnvironmentTemplate envTemplate) {
        try {
            // Only SecurityException is turned into null. Callers must handle null for an
            // unreadable resource template. Other failures propagate.
            return FactoryLookup.getResourceTemplateFactory().getResourceTemplateForId(envTemplate.getResourceTemplateId());
        }
        catch (SecurityException e) {
            log.debug("The user does not have read permissions for this resource template.", e);
            return null;
        }
    }

    /**
     * @param template The resource template.
     * @return Is the resource template in use?
     */
    public boolean isResourceTemplateInUse(ResourceTemplate template) {
        // Same layout as APPLICATION_TEMPLATE_DIR, the UUID wildcard and ENVIRONMENT_TEMPLATE_DIR,
        // written out literally. The literal must be kept in step if those constants change.
        String path = "applicationTemplates/________-____-____-____-____________/environmentTemplates/%";
        RecordMetadataCondition condition =
                new RecordMetadataCondition(EnvironmentTemplateMetadataGenerator.class,
                    "resourceTemplateId",
                    template.getId().toString(),
                    RecordMetadataCondition.MetadataComparison.EQ);
        // Only asks whether a match exists, without loading the matching templates.
        return VCUtil.getInstance().getSession().doesPersistentWithMetadataExistInLikePath(path, condition);
    }

    /**
     * @param template The Resource Template.
     * @return The environment templates currently using the given resource template.
     */
    public List<EnvironmentTemplate> getEnvironmentTemplatesUsingResourceTemplate(ResourceTemplate template) {
        List<EnvironmentTemplate> result = new ArrayList<EnvironmentTemplate>();
        String path = "applicationTemplates/________-____-____-____-____________/environmentTemplates/%";
        RecordMetadataCondition condition =
                new RecordMetadataCondition(EnvironmentTemplateMetadataGenerator.class,
                    "resourceTemplateId",
                    template.getId().toString(),
                    RecordMetadataCondition.MetadataComparison.EQ);

        // true is passed through to the session lookup, as in getEnvironmentTemplateById(id,
        // ignoreDeleted).
        for (Persistent p :VCUtil.getInstance().getSession().getLatestPersistentsWithAllMetadataInPath(path, true, condition)) {
            result.add((EnvironmentTemplate) p);
        }
        return result;
    }

    /**
     * @return Is the environment template in use by an application environment?
     */
    public boolean isInUseByEnvironment(EnvironmentTemplate envTemplate) {
        // Starts as in use and becomes false only when no matching row is found.
        boolean result = true;
        Criteria criteria = UDTxManagerLookup.get().getSession().createCriteria(Environment.class);
        // Only environments whose ghostedDate is 0 count as users of the template.
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("templateId", envTemplate.getId()));
        // Limiting the result to one row keeps uniqueResult() from throwing when several
        // environments use the template. It also means only existence is checked.
        criteria.setMaxResults(1);
        if (criteria.uniqueResult() == null) {
            result = false;
        }
        return result;
    }
    
    /** 
     * Update the properties of all environments using the latest version of the
     * given Environment Template.
     * 
     * @param envTemplate The Environment Template that was updated.
     */
    public void updateAllEnvironmentsUsingLatestTemplate(EnvironmentTemplate envTemplate) {
        // Bulk update of all environments that follow the latest version of this template.
        Session session = UDTxManagerLookup.get().getSession();

        // create query manually
        Query query = session.createQuery("UPDATE Environment e "
                + "SET color = :color, "
                + "exemptProcesses = :exemptProcesses, "
                + "lockSnapshots = :lockSnapshots, "
                + "snapshotLockType = :snapshotLockType, "
                + "cleanupDaysToKeep = :cleanupDaysToKeep, "
                + "cleanupCountToKeep = :cleanupCountToKeep, "
                + "enableProcessHistoryCleanup = :enableProcessHistoryCleanup, "
                + "useSystemDefaultDays = :useSystemDefaultDays, "
                + "historyDaysToKeep = :historyDaysToKeep, "
                + "requireApprovals = :requireApprovals, "
                + "noSelfApprovals = :noSelfApprovals, "
                + "snapshotDaysToKeep = :snapshotDaysToKeep "
                + "WHERE templateId = :templateId "
                + "AND templateVersion = -1");
        query.setParameter("color", envTemplate.getColor());
        query.setParameter("exemptProcesses", envTemplate.getExemptProcessesString());
        query.setParameter("lockSnapshots", envTemplate.isLockSnapshots());
        query.setParameter("snapshotLockType", envTemplate.getSnapshotLockType());
        query.setParameter("cleanupDaysToKeep", envTemplate.getCleanupDaysToKeep());
        query.setParameter("cleanupCountToKeep", envTemplate.getCleanupCountToKeep());
        query.setParameter("enableProcessHistoryCleanup", envTemplate.isEnableProcessHistoryCleanup());
        query.setParameter("useSystemDefaultDays", envTemplate.isUseSystemDefaultDays());
        query.setParameter("historyDaysToKeep", envTemplate.getHistoryDaysToKeep());
        query.setParameter("requireApprovals", envTemplate.isRequireApprovals());
        query.setParameter("noSelfApprovals", envTemplate.isNoSelfApprovals());
        query.setParameter("snapshotDaysToKeep", envTemplate.snapshotDaysToKeep);
        query.setParameter("templateId", envTemplate.getId());

        // execute query
        query.executeUpdate();
    }

    public void saveAndUpdate(EnvironmentTemplate envTemplate) {
        // Saves a new template or updates an existing one in the same call. create() relies on
        // this to persist immediately.
        getSession().saveOrUpdate(envTemplate);
    }

    
    @Override
    public Map<SecurityResource, Set<SecurityResourceRole>> getMappedSecurityResources(TeamParam teamParam) {
        // Both security methods pass this same type name to their retrievers, and the two must
        // stay identical.
        String resourceTypeName = "Environment Template";
        return new VCMappedSecurityResourceRetriever(resourceTypeName).retrieveMappedSecurityResources(teamParam);
    }

    @Override
    public List<SecurityResource> getUnmappedSecurityResources(TeamParam team, ResourceRoleParam role,
            String nameFilterString) {
        String resourceTypeName = "Environment Template";
        return new VCUnmappedSecurityResourceRetriever(resourceTypeName).retrieveUnmappedSecurityResources(team, role, nameFilterString);
    }

}
