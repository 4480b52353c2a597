/*
 * Finds security resources of one type whose latest version-controlled record is not deleted and
 * that lack a mapping to a given team, either under a given role or, when no role is given,
 * without a role. getUnmappedResourcesQuery fills the role placeholder of BASE_QUERY and may
 * append a name filter, and retrieveUnmappedSecurityResources binds parameters in the same order
 * those pieces add their ? markers.
 */
package com.torrotix.ds.web.rest.security;

import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.rest.resourcerole.ResourceRoleParam;
import com.torrotix.security.rest.team.TeamParam;

import java.util.List;

import org.hibernate.SQLQuery;

public class VCUnmappedSecurityResourceRetriever {

    /**
     * Replacements for %ROLE_QUERY% inside the not exists subquery: NULL_ROLE excludes resources
     * with a roleless mapping to the team, NON_NULL_ROLE excludes those mapped under the bound
     * role id.
     */
    public static final String NULL_ROLE = "and rft.sec_resource_role_id is null";
    public static final String NON_NULL_ROLE = "and rft.sec_resource_role_id = ?";
    /**
     * Appended after the not exists parenthesis closes, so it restricts the outer resource rows;
     * LIKE uses the bound value as given, so callers supply any % wildcards.
     */
    public static final String NAME_FILTER = " and secres.name like ?";

    /**
     * The ? markers come in this order: type name in the exists subquery, team id in the not
     * exists subquery, then the role id when %ROLE_QUERY% becomes NON_NULL_ROLE.
     */
    public final String BASE_QUERY = new StringBuilder()
        .append("select ") 
        .append(" {secres.*} ") 
        .append("from ") 
        .append(" {h-schema}vc_latest_version_entry lve ") 
            .append("join  {h-schema}vc_persistent_record_metadata md on lve.persistent_record_id = md.persistent_record_id ") 
            .append("join  {h-schema}sec_resource secres on md.metadata_value = secres.id ") 
        .append("where ") 
        .append(" lve.deleted = 'N' ") 
        .append(" and md.metadata_key = 'securityResourceId' ") 
        .append(" and md.metadata_generator = 'com.torrotix.ds.persistence.versioned.metadata.SecurityMetadataGenerator' ") 
        .append(" and exists ( ") 
            .append("   select ")
            .append("     1 ")
            .append("   from ")
            .append("     {h-schema}vc_persistent_record_metadata submeta ")
            .append("   where ")
            .append("     submeta.persistent_record_id = md.persistent_record_id ")
            .append("     and submeta.metadata_key = 'securityResourceTypeName' ")
            .append("     and submeta.metadata_generator = md.metadata_generator ")
            .append("     and submeta.metadata_value = ? ")
        .append("   ) ")
        .append(" and not exists ( ") 
            .append("   select ") 
            .append("     1 ") 
            .append("   from ") 
            .append("     {h-schema}sec_resource_for_team rft ") 
            .append("   where ") 
            .append("     rft.sec_resource_id = secres.id ") 
            .append("     and rft.sec_team_space_id = ? ") 
            .append("     %ROLE_QUERY% ") 
        .append("   )")
        .toString();
        
    private final String resourceTypeName;
    
    public VCUnmappedSecurityResourceRetriever(String resourceTypeName){
        // getClass() throws NullPointerException on a null type name, so construction fails at
        // once without one.
        resourceTypeName.getClass();
        this.resourceTypeName = resourceTypeName;
    }
        
    @SuppressWarnings({ "unchecked", "deprecation" })
    public List<SecurityResource> retrieveUnmappedSecurityResources(TeamParam teamParam, ResourceRoleParam roleParam, String nameSearchFilter) {   
        
        // A null roleParam selects NULL_ROLE, so a resource mapped to the team only under some
        // role is still returned.
        boolean useRoleSelector = roleParam != null; 
        SQLQuery sqlQuery = UDTxManagerLookup.get().getSession().
            createSQLQuery(
                getUnmappedResourcesQuery(useRoleSelector, nameSearchFilter));
        
        sqlQuery.addEntity("secres", SecurityResource.class);
        
        // i follows the marker order of the built query. With no role and filter "rep%", type name
        // binds at 0, team id at 1 and the filter at 2; with a role, the role id takes 2 and the
        // filter moves to 3.
        int i = 0;
        sqlQuery.setString(i++, resourceTypeName);
        sqlQuery.setString(i++, teamParam.getValue().getId());
        
        if (useRoleSelector) {
            sqlQuery.setString(i++, roleParam.getValue().getId());
        }
        
        // Uses the same null-or-empty test as getUnmappedResourcesQuery, so a value is bound
        // exactly when NAME_FILTER was appended.
        if (nameSearchFilter != null && !nameSearchFilter.isEmpty())  {
            sqlQuery.setString(i++, nameSearchFilter);
        }
        
        return sqlQuery.list();
    }
    
    /**
     * Returns a new string and leaves BASE_QUERY unchanged, because replace and += build new
     * strings. An override must keep the marker order that retrieveUnmappedSecurityResources
     * binds.
     */
    protected String getUnmappedResourcesQuery(boolean roleNotNull, String nameSearchFilter){        
        String query = BASE_QUERY;      
        if (roleNotNull) {
            query = query.replace("%ROLE_QUERY%", NON_NULL_ROLE);
        }
        else {
            query = query.replace("%ROLE_QUERY%", NULL_ROLE);
        }        
        if (nameSearchFilter != null && !nameSearchFilter.isEmpty()) {
            query += NAME_FILTER;
        }
        
        return query;
    }
}
