/*
 * Builds the application version of the security report. It supplies
 * AbstractSecurityReport<Application> with the Application class and the column name
 * "application". It also supplies every active application from the application factory, each
 * application's name as its display text, a table filter bound to Application, and the security
 * resource type that the schema helper maps to Application. Both parent hooks return null, whereas
 * the environment report names an owning application.
 */
package com.torrotix.ds.subsys.report.domain.security_report.application;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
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

/**
 * This report is the same as the other security reports but uses applications instead of components.
 */
public class SecurityReportApplication extends AbstractSecurityReport<Application> {

    private static final long serialVersionUID = -8691328200237809168L;

    /**
     * Type key for this report, separate from the component, environment, resource and user report
     * keys.
     */
    public static final String SECURITY_REPORT_APPLICATION_TYPE = "securityReportApplication";

    /**
     * Constructor for a new report definition: no id, creation date or system flag is passed, and
     * the rest goes to the base class unchanged.
     */
    public SecurityReportApplication(String name, String description, String owner,
            boolean shared, Map<String, String> props, List<String> hiddenColumns) {
        super(name, description, owner, shared, props, hiddenColumns);
    }

    /**
     * Constructor for a report that already has a stored id, creation date and system flag;
     * isRestore is forwarded exactly as given.
     */
    public SecurityReportApplication(UUID id, String name, String description, String owner,
            Date createdDate, boolean shared, boolean system, Map<String, String> props, List<String> hiddenColumns, 
            boolean isRestore) {
        super(id, name, description, owner, createdDate, shared, system, props, hiddenColumns,
                isRestore);
    }

    protected Class<Application> getSecuredClass() {
        return Application.class;
    }

    @Override
    protected String getObjectColumnName() {
        return "application";
    }

    @Override
    protected Collection<Application> getClassObjectsToGetSecurityFor() {
        // Only active applications are requested, as in the component report; the environment and
        // resource reports ask for all of their entities.
        return getApplicationFactory().getAllActiveApplications();
    }

    @Override
    protected String getParentObjectColumnName() {
        // Applications are top level here: there is no parent column name, and getParentObjectName
        // returns null for every entity to match.
        return null;
    }

    @Override
    protected String getParentObjectName(Application entity) {
        return null;
    }

    @Override
    protected String getEntityDisplayName(Application entity) {
        return entity.getName();
    }

    @Override
    protected DeployTableFilter<Application> getTableFilter(HttpServletRequest request,
            UriInfo uriInfo) {
        return new DeployTableFilter<Application>(uriInfo, request, Application.class);
    }

    @Override
    protected SecurityResourceType getSecurityResourceType() {
        // The resource type comes from the schema helper singleton, not a constant, so it follows
        // whatever mapping the schema holds for Application.
        return SecuritySchemaHelper.getInstance().getResourceTypeForSecuredClass(
                Application.class);
    }

    private ApplicationFactory getApplicationFactory() {
        // Looked up through FactoryLookup on each call, so no factory is stored in a field of this
        // serializable report.
        return FactoryLookup.getApplicationFactory();
    }

}
