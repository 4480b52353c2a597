/*
 * Resolves a request parameter to a ComponentTemplate, by id when the text converts to a UUID and
 * by name otherwise. The value and string constructors take the factory from FactoryLookup. The
 * UUID constructor turns its argument into text and delegates, so all three forms share parse. A
 * null from either lookup is passed to throwNotFoundException with the original text.
 */
package com.torrotix.ds.web.param.deploy;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateFactory;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

public class ComponentTemplateParam extends AbstractParam<ComponentTemplate> {
     
    private final ComponentTemplateFactory componentTemplateFactory;
    
    public ComponentTemplateParam(ComponentTemplate value) {
        super(value);
        componentTemplateFactory = FactoryLookup.getComponentTemplateFactory();
    }
    
    
    public ComponentTemplateParam(String param) throws WebApplicationException {
        super(param);
        componentTemplateFactory = FactoryLookup.getComponentTemplateFactory();        
    }
    
    
    public ComponentTemplateParam(UUID uuid) throws WebApplicationException {
        this(uuid.toString());
    }


    @Override
    protected ComponentTemplate parse(String param) throws Throwable {
        ComponentTemplate result;
        
        // A null id signals non-UUID text and sends it to the name lookup.
        UUID id = attemptUUIDConversion(param);
        if (id != null) {
            result = componentTemplateFactory.getComponentTemplateForId(id);
        }
        else {
            result = componentTemplateFactory.getComponentTemplateForName(param);
        }
        
        if (result == null) {
            throwNotFoundException("No component template for " + param);
        }
        return result;
    }
}
