/*
 * Builds the resource version of the security report. It gives AbstractSecurityReport<Resource>
 * the Resource class, the column "resource", every resource from the resource factory, and a
 * Resource-typed table filter. Unlike the other three entity reports, which display names, it uses
 * each resource's path as its display text. Resources have no parent column, so both parent hooks
 * return null. The security resource type is whatever the schema helper maps to Resource.
 */
package com.torrotix.ds.subsys.report.domain.security_report.resource;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.report.domain.security_report.AbstractSecurityReport;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.security.SecurityResourceType;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.UriInfo;

public class SecurityReportResource extends AbstractSecurityReport<Resource> {

    private static final long serialVersionUID = -8691328200237809168L;
    /**
     * Type key for the resource report, separate from the other security report keys.
     */
    public static final String SECURITY_REPORT_RESOURCE_TYPE = "securityReportResource";

    /**
     * Constructor for a new report definition; arguments go unchanged to the base class.
     */
    public SecurityReportResource(String name, String description, String owner,
            boolean shared, Map<String, String> props, List<String> hiddenColumns) {
        super(name, description, owner, shared, props, hiddenColumns);
    }

    /**
     * Constructor for a stored report, keeping its id, creation date, system flag and isRestore
     * value.
     */
    public SecurityReportResource(UUID id, String name, String description, String owner,
            Date createdDate, boolean shared, boolean system, Map<String, String> props, List<String> hiddenColumns, 
            boolean isRestore) {
        super(id, name, description, owner, createdDate, shared, system, props, hiddenColumns,
                isRestore);
    }

    protected Class<Resource> getSecuredClass() {
        return Resource.class;
    }

    @Override
    protected String getObjectColumnName() {
        return "resource";
    }

    @Override
    protected String getParentObjectColumnName() {
        // No parent column for resources; getParentObjectName returns null to match.
        return null;
    }

    @Override
    protected String getParentObjectName(Resource entity) {
        return null;
    }

    @Override
    protected String getEntityDisplayName(Resource entity) {
        // The path rather than a name is shown for each resource.
        return entity.getPath();
    }

    @Override
    protected Collection<Resource> getClassObjectsToGetSecurityFor() {
        // All resources are requested, with no active-only filter.
        return getResourceFactory().getAllResources();
    }

    @Override
    protected DeployTableFilter<Resource> getTableFilter(HttpServletRequest request,
            UriInfo uriInfo) {
        return new DeployTableFilter<Resource>(uriInfo, request, Resource.class);
    }

    @Override
    protected SecurityResourceType getSecurityResourceType() {
        // The schema helper singleton supplies the security resource type mapped to Resource.
        return SecuritySchemaHelper.getInstance().getResourceTypeForSecuredClass(
                Resource.class);
    }

    private ResourceFactory getResourceFactory() {
        // Looked up through FactoryLookup on each call and never stored.
        return FactoryLookup.getResourceFactory();
    }
}
