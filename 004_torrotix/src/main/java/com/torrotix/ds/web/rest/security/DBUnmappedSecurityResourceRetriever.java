/*
 * Lists security resources referenced by a configurable table that have no mapping to a given
 * team, optionally narrowed by role and by a name pattern. getUnmappedResourcesQuery assembles the
 * SQL from a template and the optional clauses. retrieveUnmappedSecurityResources binds the
 * positional parameters in the same order in which those clauses appear, then runs the query in
 * the current Hibernate session. Both methods test the name filter the same way (non-null and
 * non-empty); changing one test without the other would put the parameter count out of step with
 * the placeholders.
 */
package com.torrotix.ds.web.rest.security;

import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.security.rest.resourcerole.ResourceRoleParam;
import com.torrotix.security.rest.team.TeamParam;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.SQLQuery;

/**
 * Retrieves SecurityResources that are NOT mapped to a specified team.
 */
public class DBUnmappedSecurityResourceRetriever {

    
    /**
     * Used when no role is given: only role-less team mappings exclude a resource, so a resource
     * mapped to the team solely with some role is still returned.
     */
    public static final String NULL_ROLE = "and rft.sec_resource_role_id is null";
    public static final String NON_NULL_ROLE = "and rft.sec_resource_role_id = ?";
    public static final String NAME_FILTER = " and secres.name like ?";
    
    /**
     * The not exists subquery drops any resource that already has a sec_resource_for_team row for
     * the bound team that also matches the role clause substituted at %ROLE_QUERY%.
     */
    private final static String BASE_QUERY = "select "
                    + "  secres.* "
                    + "from "
                    + " {h-schema}%TABLE% obj "
                    + StringUtils.SPACE 
                    + "join {h-schema}sec_resource secres on obj.%SEC_RESOURCE_COL_NAME% = secres.id "
                    + "where " 
                    + " not exists " 
                        + "   ( " 
                        + "     select " 
                        + "       1 "
                        + "     from " 
                        + "       {h-schema}sec_resource_for_team rft "
                        + "     where " 
                        + "       rft.sec_resource_id = secres.id " 
                        + "       and rft.sec_team_space_id = ? " 
                        + "       %ROLE_QUERY% " 
                        + "   )"; 
    
    private String tableName;
    private String secResourceIdColumnName = "sec_resource_id";
    
    public DBUnmappedSecurityResourceRetriever(String tableName) {
        Objects.requireNonNull(tableName);
        this.tableName = tableName;
    }

    
    DBUnmappedSecurityResourceRetriever(String tableName, String secResourceIdColumnName) {
        this(tableName);
        Objects.requireNonNull(secResourceIdColumnName);
        this.secResourceIdColumnName = secResourceIdColumnName;
    }


    public List<com.torrotix.security.SecurityResource> retrieveUnmappedSecurityResources(TeamParam teamParam, 
                                                                                           ResourceRoleParam roleParam,
                                                                                           String nameSearchFilter) {
        
        boolean useRoleSelector = roleParam != null;
        
        SQLQuery sqlQuery = UDTxManagerLookup.get().getSession().createSQLQuery(getUnmappedResourcesQuery(useRoleSelector, nameSearchFilter));
        sqlQuery.addEntity("secres", com.torrotix.security.SecurityResource.class); 
        
        // The running index keeps bindings aligned with placeholder order: team, then role if
        // given, then name. Example: with a role and filter 'abc%' it binds 0 to the team id, 1 to
        // the role id and 2 to 'abc%'; with no role and an empty filter it binds only index 0.
        int i = 0;
        sqlQuery.setString(i++, teamParam.getValue().getId());
        if (useRoleSelector) {
            sqlQuery.setString(i++, roleParam.getValue().getId());
        }
        
        if (nameSearchFilter != null && !nameSearchFilter.isEmpty()) {
            // The filter reaches like exactly as given, with no wildcards added, so callers who
            // want a partial match must include the wildcards themselves.
            sqlQuery.setString(i++, nameSearchFilter);
        }
        
        return sqlQuery.list();
    }

    /**
     * Get the unmapped resources query as string
     * @return the query as string
     */
    protected String getUnmappedResourcesQuery(boolean roleNotNull, String nameSearchFilter) {
        String query = BASE_QUERY;
        
        // add on where clause
        if (roleNotNull) {
            query = query.replace("%ROLE_QUERY%", NON_NULL_ROLE);
        } else {
            query = query.replace("%ROLE_QUERY%", NULL_ROLE);
        }
        query = query.replace("%TABLE%", tableName).replace("%SEC_RESOURCE_COL_NAME%", secResourceIdColumnName);
        
        if (nameSearchFilter != null && !nameSearchFilter.isEmpty()) {
            // Appended after the subquery closes, so it filters the outer resource rows and its
            // placeholder comes last.
            query += NAME_FILTER;
        }
        return query;
    }
}
