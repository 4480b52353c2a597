/*
 * Marks the owning component template, application template or environment template dirty when an
 * object nested beneath it changes, judging ownership only from the slash-separated persistence
 * path. Segment 1 of the path holds the owning template's UUID. For application templates,
 * segments 2 and 3 may name an environment template nested inside it. All lookups run as the
 * system user, and the caller's user is restored in a finally block, even when a lookup throws.
 */
package com.torrotix.ds.persistence.versioned;

import com.torrotix.air.vc.PersistenceData;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.interceptors.DirtyInterceptor;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;

import com.torrotix.security.SecurityUser;

import java.util.UUID;

/**
 * A dirty Interceptor which marks the parent ComponentTemplate, ApplicationTemplate
 * and EnvironmentTemplate dirty when an object nested within the parent changes.
 */
public class ParentChildDirtyInterceptor implements DirtyInterceptor {

    @Override
    public void interceptDirty(Persistent dirtyObj) {
        // run as the system user so the parent can be loaded and marked dirty
        SecurityUser startUser = UserLookup.getUser();
        // The previous user was saved first so the finally block can put it back.
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            PersistenceData pdata = dirtyObj.getPersistenceData();
            String pdataPath = pdata.getPath();

            if (pdataPath != null) {
                String[] pathParts = pdataPath.split("/");
                // Requiring more than two parts skips the template itself:
                // "componentTemplates/<id>" splits into 2 parts and is ignored, while
                // "componentTemplates/<id>/props" gives 3 and marks the template dirty.
                if (pdataPath.startsWith("componentTemplates/") && pathParts.length > 2) {
                    UUID componentTemplateId = UUID.fromString(pathParts[1]);
                    ComponentTemplate componentTemplate =
                        getComponentTemplateFactory().getComponentTemplateForId(componentTemplateId);
                    componentTemplate.getPersistenceData().setDirty(true);
                }

                // Runs for every non-null path; the two prefixes cannot both match, so at most one
                // branch marks anything.
                setApplicationTemplateDirty(pdataPath, pathParts);
            }
        }
        finally {
            UserLookup.setUser(startUser);
        }
    }


    private void setApplicationTemplateDirty(String pdataPath, String[] pathParts) {
        if (pdataPath.startsWith("applicationTemplates/") && pathParts.length > 2) {
            UUID applicationTemplateId = UUID.fromString(pathParts[1]);
            ApplicationTemplate applicationTemplate =
                getApplicationTemplateFactory().getApplicationTemplateById(applicationTemplateId);

            // Application Template may not be found
            if (applicationTemplate != null) {
                applicationTemplate.getPersistenceData().setDirty(true);
            }

            // The environment template is marked only for objects below it:
            // "applicationTemplates/A/environmentTemplates/E/x" splits into 5 parts with E at
            // index 3, while a path ending at E gives 4 parts and is skipped.
            if (pathParts[2].equals("environmentTemplates") && pathParts.length > 4) {
                UUID environmentTemplateId = UUID.fromString(pathParts[3]);
                EnvironmentTemplate environmentTemplate =
                    FactoryLookup.getEnvironmentTemplateFactory().getEnvironmentTemplateById(environmentTemplateId, true);

                // Environment Template may not be found
                if (environmentTemplate != null) {
                    environmentTemplate.getPersistenceData().setDirty(true);
                }
            }
        }
    }


    /**
     * The factory is fetched on each call rather than kept in a field.
     */
    private ComponentTemplateFactory getComponentTemplateFactory() {
        return FactoryLookup.getComponentTemplateFactory();
    }


    private ApplicationTemplateFactory getApplicationTemplateFactory() {
        return FactoryLookup.getApplicationTemplateFactory();
    }

}
