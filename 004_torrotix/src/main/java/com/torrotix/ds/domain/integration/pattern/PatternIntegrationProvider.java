/*
 * A JPA entity for a Landscaper connection, kept in the integration provider table under the
 * discriminator "PatternIntegrationProvider", whose URL, user, password and admin-credentials flag
 * live in the inherited property sheet under the keys declared below. The getters read those keys
 * on each call. checkConnection hands this provider to a new ULandscaperFactory, and any exception
 * it throws goes back to the caller. The caller can pass that exception to
 * getHelpOnConnectionException to get user hints. getProviderFactory ties the entity to the
 * factory registered with FactoryLookup.
 */
package com.torrotix.ds.domain.integration.pattern;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.ds.domain.integration.IntegrationProvider;
import com.torrotix.ds.domain.integration.IntegrationProviderFactory;
import com.torrotix.ds.domain.integration.pattern.model.ULandscaperFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * PatternIntegrationProvider specifies properties to connect to Landscaper.
 */
@Entity
@DiscriminatorValue(value = "PatternIntegrationProvider")
public class PatternIntegrationProvider
        extends IntegrationProvider<PatternIntegrationProvider> {

    private static final long serialVersionUID = 3034423360233955484L;
    
    /**
     * Property sheet keys; renaming one stops existing stored values from being found by the
     * getters below.
     */
    protected static final String LANDSCAPER_URL    = "landscaperUrl";
    protected static final String LANDSCAPER_USER   = "landscaperUser";
    protected static final String LANDSCAPER_PASSWORD   = "landscaperPassword";
    protected static final String LANDSCAPER_USE_ADMIN_CREDENTIALS   = "useAdminCredentials";
    
    
    public PatternIntegrationProvider() {
        super();
    }
    
    @Override
    public void checkConnection() throws Exception {
        ULandscaperFactory landscaperFactory = new ULandscaperFactory(this);
        landscaperFactory.checkConnection();
    }
    
    @Override
    public List<String> getHelpOnConnectionException(Exception ex) {
        List<String> result = new ArrayList<String>();

        // Only the cause is inspected, so an exception without a cause, or whose cause text lacks
        // the case-sensitive word "Unauthorized", yields an empty list.
        if (ex.getCause() != null) {
            String msg = ex.getCause().toString();
            if (msg.contains("Unauthorized")) {
                result.add(TranslateUtil.getInstance().
                    getValue("The username or password is not correct"));
            }
        }

        return result;
    }
    
    public String getUrl() {
        return this.getPropSheet().getPropValue(LANDSCAPER_URL);
    }

    public String getUsername() {
        return this.getPropSheet().getPropValue(LANDSCAPER_USER);
    }
    
    public String getPassword() {
        return this.getPropSheet().getPropValue(LANDSCAPER_PASSWORD);
    }
    public Boolean useAdminCredentials() {
        // Defaults to true when the property is absent or reading it throws; otherwise
        // Boolean.valueOf gives true only for "true" in any case, so "yes" or "1" give false.
        boolean adminCredentials = true;
        try {
            adminCredentials = (this.getPropSheet().getPropValue(LANDSCAPER_USE_ADMIN_CREDENTIALS) != null) ? Boolean.valueOf(this.getPropSheet().getPropValue(LANDSCAPER_USE_ADMIN_CREDENTIALS)) :
                true; } catch(Exception e) {};
        return adminCredentials;
    }



    @Override
    public IntegrationProviderFactory<PatternIntegrationProvider> getProviderFactory() {
        return FactoryLookup.getPatternIntegrationProviderFactory();
    }

}
