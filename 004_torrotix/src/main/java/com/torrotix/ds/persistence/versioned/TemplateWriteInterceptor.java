/*
 * Carries template changes over after a write. When the written object's path matches the
 * application-template or environment-template pattern, the matching factory updates every
 * application or environment using the latest version of that template. Objects with no path, or
 * with other paths, are ignored.
 */
package com.torrotix.ds.persistence.versioned;

import com.torrotix.air.vc.PersistenceData;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.interceptors.WriteInterceptor;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplateFactory;

import java.util.regex.Matcher;

/**
 * Interceptor for updating applications and environments when their templates are changed.
 */
public class TemplateWriteInterceptor implements WriteInterceptor {
    
    @Override
    public void interceptWrite(Persistent persistentObject) {
        PersistenceData pdata = persistentObject.getPersistenceData();
        String path = pdata.getPath();
        if (path != null) {
            Matcher matcher = VCPathHelper.APPLICATION_TEMPLATE.matcher(path);
            if (matcher.matches()) {
                ApplicationTemplateFactory appTempFact = getApplicationTemplateFactory();
                // An object at an application-template path is assumed to be the template itself.
                ApplicationTemplate appTemplate = (ApplicationTemplate)persistentObject;
                appTempFact.updateAllApplicationsUsingLatestTemplate(appTemplate);
            }
            
            // The environment pattern is tested independently of the application pattern.
            matcher = VCPathHelper.ENVIRONMENT_TEMPLATE.matcher(path);
            if (matcher.matches()) {
                EnvironmentTemplateFactory envTempFact = FactoryLookup.getEnvironmentTemplateFactory();
                EnvironmentTemplate envTemplate = (EnvironmentTemplate)persistentObject;
                envTempFact.updateAllEnvironmentsUsingLatestTemplate(envTemplate);
            }
        }
    }
    
    private ApplicationTemplateFactory getApplicationTemplateFactory() {
        return FactoryLookup.getApplicationTemplateFactory();
    }
}
