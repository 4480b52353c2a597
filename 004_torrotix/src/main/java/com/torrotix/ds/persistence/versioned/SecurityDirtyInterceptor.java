/*
 * Checks the current user's permissions before an object is modified, picking the required action
 * by matching the object's persistence path against a series of patterns. UDSecured objects are
 * skipped. System property sheets need "Manage System Properties". The path is then resolved to
 * its owning secured object, and with no owner nothing more is checked. Each matching pattern
 * asserts its own action on that owner. When none applied, "Manage Properties" is the fallback.
 * Objects without a path get no checks at all.
 */
package com.torrotix.ds.persistence.versioned;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.vc.PersistenceData;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.interceptors.DirtyInterceptor;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;

import java.util.regex.Matcher;

/**
 * Does permission checking based on the path of the saved object.
 */
public class SecurityDirtyInterceptor implements DirtyInterceptor {
    
    public void interceptDirty(Persistent persistent) {
        if (persistent instanceof UDSecured) {
            // security should be checked by the object itself
            return;
        }

        Matcher matcher;

        PersistenceData pd = persistent.getPersistenceData();
        String path = pd.getPath();
        if (path != null) {
            
            /*
             *  If the persistent being dirtied is a System Property Sheet,
             *  check that the user has the permission to do so.
             */
            
            matcher = VCPathHelper.SYSTEM_PROP_SHEET_PATTERN.matcher(path);
            // This check comes before the owner lookup, so it applies even to sheets with no
            // secured owner.
            if (matcher.matches()) {
                SecuritySchemaHelper.getInstance().
                    assertAction("Manage System Properties");
            }
            
            /*
             *  Attempt to get a UDSecured object from the persistent path.
             *  If no securable object is found, assume no permission is needed.
             */
            UDSecured secured = VCPathHelper.getInstance().getSecuredFromPersistentPath(persistent);
            // A system property sheet with no owner therefore needs only the system permission.
            if (secured == null) {
                return;
            }

            // The patterns are not exclusive; every one is tested, so a path matching several
            // asserts each action, and this flag only records whether any specific rule fired.
            boolean securityChecked = false;

            // component general settings
            matcher = VCPathHelper.COMPONENT_PROP_SHEET.matcher(path);
            if (matcher.matches()) {
                // Each cast assumes the matched pattern fixes the owner's type; a mismatch throws
                // ClassCastException.
                Component component = (Component) secured;
                PropSheet pSheet = (PropSheet) persistent;
                PropSheet sourceConfigPropSheet = component.getSourceConfigPropSheet();
                PropSheet templatePropSheet = component.getTemplatePropSheet();
                // Only the component's source-config or template sheet counts as basic settings;
                // any other sheet under the component falls through to later patterns or to the
                // "Manage Properties" fallback.
                if (pSheet.equals(sourceConfigPropSheet) || pSheet.equals(templatePropSheet)) {
                    secured.assertAction("Edit Basic Settings");
                    securityChecked = true;
                }
            }

            // application process
            matcher = VCPathHelper.APPLICATION_PROCESS.matcher(path);
            if (matcher.matches()) {
                Application application = (Application) secured;
                application.assertAction("Manage Processes");
                securityChecked = true;
            }

            // application props
            matcher = VCPathHelper.APPLICATION_PROP_SHEET.matcher(path);
            if (matcher.matches()) {
                Application application = (Application) secured;
                PropSheet templatePropSheet = application.getTemplatePropSheet();
                // equals is called on the template sheet, so the application must have one.
                if (templatePropSheet.equals(persistent)) {
                    application.assertAction("Edit Basic Settings");
                    securityChecked = true;
                }
            }
            
            // application template process
            matcher = VCPathHelper.APPLICATION_TEMPLATE_PROCESS.matcher(path);
            if (matcher.matches()) {
                ApplicationTemplate applicationTemplate = (ApplicationTemplate) secured;
                applicationTemplate.assertAction("Manage Processes");
                securityChecked = true;
            }

            // component process
            matcher = VCPathHelper.COMPONENT_PROCESS.matcher(path);
            if (matcher.matches()) {
                Component component = (Component) secured;
                component.assertAction("Manage Processes");
                securityChecked = true;
            }
            
            // component template environment property sheet definition
            matcher = VCPathHelper.COMPONENT_TEMPLATE_ENV_PROP_SHEET_DEF_PATTERN.matcher(path);
            if (matcher.matches()) {
                // All three component-template definition patterns share this helper and require
                // read plus "Manage Properties".
                assertComponentTemplateManageProperties(secured);
                securityChecked = true;
            }
            
            // component template resource property sheet definition
            matcher = VCPathHelper.COMPONENT_TEMPLATE_RES_PROP_SHEET_DEF_PATTERN.matcher(path);
            if (matcher.matches()) {
                assertComponentTemplateManageProperties(secured);
                securityChecked = true;
            }
            
            // component template property sheet definition
            matcher = VCPathHelper.COMPONENT_TEMPLATE_PROP_SHEET_DEF_PATTERN.matcher(path);
            if (matcher.matches()) {
                assertComponentTemplateManageProperties(secured);
                securityChecked = true;
            }
            
            // component template process
            matcher = VCPathHelper.COMPONENT_TEMPLATE_PROCESS.matcher(path);
            if (matcher.matches()) {
                ComponentTemplate componentTemplate = (ComponentTemplate) secured;
                componentTemplate.assertAction("Manage Processes");
                securityChecked = true;
            }
            
            // configuration template
            matcher = VCPathHelper.CONFIG_TEMPLATE.matcher(path);
            if (matcher.matches()) {
                Component component = (Component) secured;
                component.assertAction("Manage Configuration Templates");
                securityChecked = true;
            }
            
            // environment approval process
            matcher = VCPathHelper.ENVIRONMENT_APPROVAL_PROCESS.matcher(path);
            if (matcher.matches()) {
                Environment environment = (Environment) secured;
                environment.assertAction("Manage Approval Processes");
                securityChecked = true;
            }
            
            // environment template approval process
            matcher = VCPathHelper.ENVIRONMENT_TEMPLATE_APPROVAL_PROCESS.matcher(path);
            if (matcher.matches()) {
                EnvironmentTemplate environmentTemplate = (EnvironmentTemplate) secured;
                environmentTemplate.assertAction("Manage Approval Processes");
                securityChecked = true;
            }
            
            // version props
            matcher = VCPathHelper.COMPONENT_VERSION_PROPERTY_SHEET.matcher(path);
            if (matcher.matches()) {
                Component component = (Component) secured;
                // Version property sheets need read access on the component as well as "Manage
                // Versions".
                component.assertRead();
                component.assertAction("Manage Versions");
                securityChecked = true;
            }
            
            /* If no specific permission check applied to this path,
             * fall back to requiring the Manage Properties permission.
             */

            if (!securityChecked) {
                // manage properties
                secured.assertAction("Manage Properties");
            }
        }
    }
    
    
    /**
     * Asserts read first, then "Manage Properties"; the owner must be a ComponentTemplate or the
     * cast fails.
     */
    private void assertComponentTemplateManageProperties(UDSecured secured) {
        ComponentTemplate componentTemplate = (ComponentTemplate) secured;
        componentTemplate.assertRead();
        componentTemplate.assertAction("Manage Properties");
    }
}
