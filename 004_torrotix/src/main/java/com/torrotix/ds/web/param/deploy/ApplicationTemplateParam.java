/*
 * Resolves a request parameter to an ApplicationTemplate. A UUID picks one template by id, while
 * other text asks the factory for the latest template under that name. A null from either lookup
 * goes to throwNotFoundException.
 */
package com.torrotix.ds.web.param.deploy;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplateFactory;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

public class ApplicationTemplateParam extends AbstractParam<ApplicationTemplate> {
     
    
    public ApplicationTemplateParam(ApplicationTemplate value) {
        super(value);
    }
    
    
    public ApplicationTemplateParam(String param) throws WebApplicationException {
        super(param);
    }

    @Override
    protected ApplicationTemplate parse(String param) throws Throwable {
        ApplicationTemplate result;
        
        // A null id means the text is not a UUID, which selects the name branch.
        UUID id = attemptUUIDConversion(param);
        if (id != null) {
            result = getApplicationTemplateFactory().getApplicationTemplateById(id);
        }
        else {
            result = getApplicationTemplateFactory().getLatestApplicationTemplateForName(param);
        }
        
        if (result == null) {
            throwNotFoundException("No Application template for " + param);
        }
        return result;
    }
    
    /**
     * The factory is looked up on each call instead of being held in a field, so the constructors
     * need no setup.
     */
    private ApplicationTemplateFactory getApplicationTemplateFactory() {
        return FactoryLookup.getApplicationTemplateFactory();
    }
}
