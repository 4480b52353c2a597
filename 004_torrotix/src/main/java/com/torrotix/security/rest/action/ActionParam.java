/*
 * Turns a REST parameter value into an Action, trying it first as an id and then as a name. The
 * name lookup is global unless an extra resource type string was given. In that case the type is
 * resolved through ResourceTypeParam and the name is matched within it. Any miss ends in a not
 * found error.
 */
package com.torrotix.security.rest.action;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.security.Action;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.persistence.hibernate.HibernateActionFactory;
import com.torrotix.security.rest.resourcetype.ResourceTypeParam;

import javax.ws.rs.WebApplicationException;

import org.apache.commons.lang.StringUtils;

/**
 * AbstractParam class for dealing with actions.
 */
public class ActionParam extends AbstractParam<Action> {
    
    /** additional string parameter for resource type */
    private String resourceTypeString;

    /**
     * Constructor.
     */
    public ActionParam(Action value) {
        super(value);
        // A null resource type means a name is looked up across all actions.
        this.resourceTypeString = null;
    }

    /**
     * Constructor.
     */
    public ActionParam(String param) throws WebApplicationException {
        super(param);
        this.resourceTypeString = null;
    }

    /**
     * Constructor with a resource type used to look up the action by name.
     */
    public ActionParam(String param, String resourceTypeString) throws WebApplicationException {
        super(param);
        this.resourceTypeString = resourceTypeString;
    }

    /**
     * @see com.torrotix.commons.webext.util.AbstractParam#parse(java.lang.String)
     */
    @Override
    protected Action parse(String param) throws Throwable {
        Action result = null;
        if (!StringUtils.isEmpty(param)) {
            // Ids win over names, so a value that matches an id is never tried as a name.
            result = SecurityConfiguration.getActionFactory().getActionById(param);
            if (result == null) {
                if (StringUtils.isEmpty(this.resourceTypeString)) {
                    result = SecurityConfiguration.getActionFactory().getActionByName(param);
                }
                else {
                    SecurityResourceType type = new ResourceTypeParam(this.resourceTypeString).getValue();
                    // This scoped lookup goes to a new HibernateActionFactory instead of the
                    // configured action factory.
                    result = new HibernateActionFactory()
                    .getActionByNameAndResourceType(param, type);
                }
            }
        }
        // A null or empty param skips both lookups and lands here too.
        if (result == null) {
            String message = "No action for '" + param + "'";
            throwNotFoundException(message);
        }
        return result;
    }
}
