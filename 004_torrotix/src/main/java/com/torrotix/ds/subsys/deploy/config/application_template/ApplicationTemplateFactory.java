/*
 * Declares how application templates are looked up by id, version, commit or name, and how they
 * are created, deleted, saved and restored. It also checks their tag requirements against an
 * application or a set of components. getInstance returns the implementation held by
 * FactoryLookup, the same route ApplicationTemplate uses for its name checks and saves.
 */
package com.torrotix.ds.subsys.deploy.config.application_template;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.versioned.VCFactoryInterface;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.security.SecurityResource;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Create and expose {@link ApplicationTemplate}s.
 */
public interface ApplicationTemplateFactory extends VCFactoryInterface {

    /**
     * A static shortcut that returns whatever implementation FactoryLookup currently provides.
     */
    public static ApplicationTemplateFactory getInstance() {
        return FactoryLookup.getApplicationTemplateFactory();
    }

    ApplicationTemplate getApplicationTemplateById(UUID applicationTemplateId);

    ApplicationTemplate getApplicationTemplateByIdAndVersion(UUID id, int version);

    ApplicationTemplate getApplicationTemplateByIdAndCommit(UUID id, Long commit);

    List<ApplicationTemplate> getLatestApplicationTemplates();

    ApplicationTemplate getLatestApplicationTemplateForName(String name);

    ApplicationTemplate getApplicationTemplateByNameAndVersion(String name, int version);

    ApplicationTemplate create(String name, SecurityResource resource);

    void delete(ApplicationTemplate template);

    boolean isInUseByApplication(ApplicationTemplate template);

    List<ApplicationTemplate> getAllTemplateVersionsForId(UUID templateId);

    void validateTagRequirements(ApplicationTemplate appTemplate, Application app);

    void validateTagRequirements(ApplicationTemplate template, Collection<Component> components);

    boolean templateHasProcesses(ApplicationTemplate appTemplate);

    void updateAllApplicationsUsingLatestTemplate(ApplicationTemplate appTemplate);

    /**
     * ApplicationTemplate.setName calls this before a rename and rejects the new name when it
     * returns true.
     */
    boolean doesApplicationTemplateWithNameExist(String name);

    /**
     * ApplicationTemplate.persist calls this after marking the template dirty.
     */
    void saveOrUpdate(ApplicationTemplate template);

    ApplicationTemplate restoreApplicationTemplateForName(String name);

}
