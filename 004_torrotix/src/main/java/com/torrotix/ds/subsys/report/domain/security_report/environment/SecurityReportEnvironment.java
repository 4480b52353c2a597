/*
 * Builds the environment version of the security report, and is the only one of the four entity
 * reports with a parent column. It passes AbstractSecurityReport<Environment> the Environment
 * class, the column "environment", and a parent column "application" whose value is the owning
 * application's name. It also passes every environment from the environment factory, with no
 * active-only filter, and each environment's own name as its display text. The table filter and
 * the security resource type are both keyed on Environment.
 */
package com.torrotix.ds.subsys.report.domain.security_report.environment;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.report.domain.security_report.AbstractSecurityReport;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.security.SecurityResourceType;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.UriInfo;

public class SecurityReportEnvironment extends AbstractSecurityReport<Environment> {

    private static final long serialVersionUID = -8691328200237809168L;
    /**
     * Type key for the environment report, distinct from the other security report keys.
     */
    public static final String SECURITY_REPORT_ENVIRONMENT_TYPE = "securityReportEnvironment";

    /**
     * Constructor for a new report definition with no stored id or creation date.
     */
    public SecurityReportEnvironment(String name, String description, String owner,
            boolean shared, Map<String, String> props, List<String> hiddenColumns) {
        super(name, description, owner, shared, props, hiddenColumns);
    }

    /**
     * Constructor for a stored report, carrying its id, creation date, system flag and isRestore
     * through to the base class.
     */
    public SecurityReportEnvironment(UUID id, String name, String description, String owner,
            Date createdDate, boolean shared, boolean system, Map<String, String> props,
            List<String> hiddenColumns, boolean isRestore) {
        super(id, name, description, owner, createdDate, shared, system, props, hiddenColumns,
                isRestore);
    }

    protected Class<Environment> getSecuredClass() {
        return Environment.class;
    }

    @Override
    protected String getObjectColumnName() {
        return "environment";
    }

    @Override
    protected String getParentObjectColumnName() {
        // Environments are grouped under an application, so this report, unlike the application,
        // component and resource reports, names a parent column.
        return "application";
    }

    @Override
    protected String getParentObjectName(Environment entity) {
        // Follows the environment to its application and uses that name; an environment returned
        // with no application would fail here with a NullPointerException.
        return entity.getApplication().getName();
    }

    @Override
    protected String getEntityDisplayName(Environment entity) {
        return entity.getName();
    }

    @Override
    protected Collection<Environment> getClassObjectsToGetSecurityFor() {
        // Every environment is requested, not only active ones as in the application and component
        // reports.
        return getEnvironmentFactory().getAllEnvironments();
    }

    @Override
    protected DeployTableFilter<Environment> getTableFilter(HttpServletRequest request,
            UriInfo uriInfo) {
        return new DeployTableFilter<Environment>(uriInfo, request, Environment.class);
    }

    @Override
    protected SecurityResourceType getSecurityResourceType() {
        // The security resource type is looked up for Environment through the schema helper
        // singleton.
        return SecuritySchemaHelper.getInstance().getResourceTypeForSecuredClass(
                Environment.class);
    }

    private EnvironmentFactory getEnvironmentFactory() {
        // Fetched via FactoryLookup on each call; no factory reference is kept on the report.
        return FactoryLookup.getEnvironmentFactory();
    }

}
