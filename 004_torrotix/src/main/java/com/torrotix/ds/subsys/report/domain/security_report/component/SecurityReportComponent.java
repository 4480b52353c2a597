/*
 * Builds the component version of the security report. It gives AbstractSecurityReport<Component>
 * the Component class, the column name "component", and the active components from the component
 * factory as the objects to report on. Each component's name is its display text. A table filter
 * is typed to Component, and the security resource type is resolved for Component by the schema
 * helper. Components get no parent column or parent name, so both parent hooks return null.
 */
package com.torrotix.ds.subsys.report.domain.security_report.component;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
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

public class SecurityReportComponent extends AbstractSecurityReport<Component> {

    private static final long serialVersionUID = -8691328200237809168L;

    /**
     * Type key for the component report; it must stay different from the keys of the sibling
     * security reports.
     */
    public static final String SECURITY_REPORT_COMPONENT_TYPE = "securityReportComponent";

    /**
     * Constructor for a new, unsaved report definition; every argument is passed straight to the
     * base class.
     */
    public SecurityReportComponent(String name, String description, String owner,
            boolean shared, Map<String, String> props, List<String> hiddenColumns) {
        super(name, description, owner, shared, props, hiddenColumns);
    }

    /**
     * Constructor for a report rebuilt with its existing id, creation date and system flag;
     * isRestore is passed through untouched.
     */
    public SecurityReportComponent(UUID id, String name, String description, String owner,
            Date createdDate, boolean shared, boolean system, Map<String, String> props,
            List<String> hiddenColumns, boolean isRestore) {
        super(id, name, description, owner, createdDate, shared, system, props, hiddenColumns,
                isRestore);
    }

    protected Class<Component> getSecuredClass() {
        return Component.class;
    }

    @Override
    protected String getObjectColumnName() {
        return "component";
    }

    @Override
    protected Collection<Component> getClassObjectsToGetSecurityFor() {
        // Only active components are returned, so inactive ones are not among the objects reported
        // on.
        return getComponentFactory().getAllActiveComponents();
    }

    @Override
    protected String getParentObjectColumnName() {
        // Null, together with the null from getParentObjectName, marks components as having no
        // parent entity in this report.
        return null;
    }

    @Override
    protected String getParentObjectName(Component entity) {
        return null;
    }

    @Override
    protected String getEntityDisplayName(Component entity) {
        return entity.getName();
    }

    @Override
    protected DeployTableFilter<Component> getTableFilter(HttpServletRequest request,
            UriInfo uriInfo) {
        // The filter is built from the current request and URI info and is bound to the Component
        // class.
        return new DeployTableFilter<Component>(uriInfo, request, Component.class);
    }

    @Override
    protected SecurityResourceType getSecurityResourceType() {
        // Asks the schema helper singleton which security resource type belongs to Component,
        // instead of hard-coding one.
        return SecuritySchemaHelper.getInstance().getResourceTypeForSecuredClass(
                Component.class);
    }

    private ComponentFactory getComponentFactory() {
        // The factory is fetched through FactoryLookup each time it is needed rather than held in
        // a field.
        return FactoryLookup.getComponentFactory();
    }

}
