package com.torrotix.ds.subsys.deploy.config.ext_environment;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProvider;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.security.AuthToken;
import com.torrotix.security.SecurityConfiguration;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Factory for environment information.
 */
public class ExternalEnvironmentFactory extends DatabaseFactory {
    public static ExternalEnvironmentFactory getInstance() {
        return FactoryLookup.getExternalEnvironmentFactory();
    }
    
    /**
     * Create an external environment and store the given parameters in its property sheet.
     * The "ucd_password" parameter is only stored when "ucd_user" is PasswordIsAuthToken.
     * 
     * @return The new external environment.
     */
    public ExternalEnvironment createExternalEnvironment(String id, String name, PatternIntegrationProvider integrationProvider, Environment environment, String extBlueprintId, String extBlueprintVersion, String extBlueprintName, 
            String extBlueprintUrl, String extConfigId, String extConfigVersion, String extConfigName, JSONObject parameters) {
        ExternalEnvironment result = new ExternalEnvironment(id, name, integrationProvider, environment, extBlueprintId, extBlueprintVersion, extBlueprintName, extBlueprintUrl, 
                extConfigId, extConfigVersion, extConfigName);
        
        // The entity is saved before the loop, so the property values are set on an object the
        // session already holds.
        getSession().save(result);
        
        if (parameters != null) {
            Iterator<String> iterator = parameters.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = JSONUtilities.getStringFromJsonObject(parameters, key);
                // Parameters with empty values are not stored.
                if (!StringUtil.isEmpty(value)) {
                    // Key order does not matter, because ucd_user is read straight from parameters
                    // rather than from the loop. The password is dropped unless ucd_user is
                    // PasswordIsAuthToken. ucd_user itself is stored like any other non-empty key.
                    if ("ucd_password".equals(key)) {
                        String ucdUser = JSONUtilities.getStringFromJsonObject(parameters, "ucd_user");
                        if ("PasswordIsAuthToken".equals(ucdUser)) {
                            result.getPropSheet().setPropValue(key, value);
                        }
                    } else {
                        result.getPropSheet().setPropValue(key, value);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Get an external environment by its id. 
     * 
     * @param id
     * @return The external environment or null if not found.
     */
    public ExternalEnvironment getExternalEnvironmentForId(UUID id) {
        return (ExternalEnvironment) getEntityForId(ExternalEnvironment.class, id, "externalEnvironment");
    }
    
    @SuppressWarnings("unchecked")
    public List<ExternalEnvironment> getExternalEnvironmentsForExternalId(String externalId) {
        Criteria criteria = getSession().createCriteria(ExternalEnvironment.class);
        criteria.add(Restrictions.eq("externalId", externalId));
        // Newest first, so index 0 is the most recently created entry. Several entries can share
        // one external id.
        criteria.addOrder(Order.desc("dateCreated"));
        
        return criteria.list();
    }

    /**
     * If the newest external environment for the external id stores an auth token as
     * its password, then return that authentication token.
     * 
     * @param externalId
     * @return auth token or null if criteria not met.
     */
    public AuthToken getAuthenticationTokenUsed(String externalId) {
        // Returns null unless the newest entry has ucd_user equal to PasswordIsAuthToken and a
        // ucd_password holding a JSON object with a non-empty "token" field. Older entries for the
        // same external id are never consulted.
        AuthToken token = null;
        
        // see if there exists an external environment
        List<ExternalEnvironment> externalEnvironments = getExternalEnvironmentsForExternalId(externalId);
        if ((externalEnvironments != null) && (externalEnvironments.size() > 0)) {
            // grab the first environment
            ExternalEnvironment externalEnvironment = externalEnvironments.get(0);
            PropSheet propSheet = externalEnvironment.getPropSheet();
            if (propSheet != null) {
                // look for a "ucd_user" == PasswordIsAuthToken property value
                PropValue ucdUserPropValue = propSheet.getPropValueObject("ucd_user");
                if ((ucdUserPropValue != null) && ("PasswordIsAuthToken".equals(ucdUserPropValue.getValue()))) {
                    // if there is a password property value, then get the auth token       
                    PropValue ucdTokenPropValue = propSheet.getPropValueObject("ucd_password");
                    if (ucdTokenPropValue != null) {
                        String jsonString = ucdTokenPropValue.getValue();
                        // Any failure to parse the stored JSON or to look up the token is
                        // swallowed and leaves the result null.
                        try {    
                            JSONObject jsonObject = new JSONObject(jsonString);
                            String tokenString = jsonObject.optString("token");
                            if (!StringUtil.isEmpty(tokenString)) {
                                token = SecurityConfiguration.getAuthTokenFactory().
                                        getAuthTokenByToken(tokenString);
                            }
                        }
                        catch (Exception ignore) {
                            // no token to be found
                        }
                    }
                }
            }
        }
        
        return token;
    }
    
    /**
     * @param name 
     * @return The external environment or null if not found.
     */
    public ExternalEnvironment getExternalEnvironmentForName(String name) {
        return (ExternalEnvironment) super.getEntityForName(ExternalEnvironment.class, name);
    }

    /**
     * @return The list of all external environments.
     */
    @SuppressWarnings("unchecked")
    public List<ExternalEnvironment> getAllExternalEnvironments() {
        // There is no filter on the ghosted date, so deleted entries are included.
        Criteria criteria = getSession().createCriteria(ExternalEnvironment.class);
        
        return criteria.list();
    }
}
