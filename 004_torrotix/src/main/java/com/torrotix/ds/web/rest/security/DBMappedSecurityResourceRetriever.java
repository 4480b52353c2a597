/*
 * Loads, for one team, every security resource referenced by rows of a configurable table,
 * together with the roles under which that team holds it. The constructor fixes the table and the
 * column that joins it to sec_resource. getMappedResourcesQuery fills those names into the SQL
 * template, and setParameters binds the team id; both are protected so subclasses can extend the
 * query or the bindings. retrieveMappedSecurityResources runs the query in the current Hibernate
 * session from UDTxManagerLookup and folds the rows into a map from resource to role set.
 */
package com.torrotix.ds.web.rest.security;

import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.rest.team.TeamParam;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.SQLQuery;

/**
 * Retrieves SecurityResources that are mapped to a specified team.
 */
public class DBMappedSecurityResourceRetriever {

    /**
     * Native SQL template. %TABLE% and %SEC_RESOURCE_COL_NAME% are replaced by plain text
     * substitution, {h-schema} is Hibernate's default-schema placeholder, and the {alias.*} forms
     * let addEntity map the columns. The left outer join keeps a team mapping whose role id finds
     * no role row, so its role columns come back empty.
     */
    private final static String mappedresourcesquery = 
    			"select "
                    + " {secres.*}, "
                    + " {resrole.*} "
                    + "from "
                    + " {h-schema}%TABLE% obj "
                    + StringUtils.SPACE 
                    + "join {h-schema}sec_resource secres on obj.%SEC_RESOURCE_COL_NAME% = secres.id "
                    + StringUtils.SPACE
                    + "join {h-schema}sec_resource_for_team rft on rft.sec_resource_id = secres.id "
                    + " left outer join {h-schema}sec_resource_role resrole on resrole.id = rft.sec_resource_role_id"
                    + " where "
                    + " rft.sec_team_space_id = ?"; 
    
    private String tableName;
    /**
     * Default join column; only the package-private constructor replaces it.
     */
    private String secResourceIdColumnName = "sec_resource_id";

    public DBMappedSecurityResourceRetriever(String tableName) {
        Objects.requireNonNull(tableName);
        this.tableName = tableName;
    }
    
    DBMappedSecurityResourceRetriever(String tableName, String secResourceIdColumnName) {
        this(tableName);
        Objects.requireNonNull(secResourceIdColumnName);
        this.secResourceIdColumnName = secResourceIdColumnName;
    }

    public Map<com.torrotix.security.SecurityResource, Set<SecurityResourceRole>> retrieveMappedSecurityResources(TeamParam teamParam) {
        
        Map<com.torrotix.security.SecurityResource, Set<SecurityResourceRole>> result = new HashMap<com.torrotix.security.SecurityResource, Set<SecurityResourceRole>>();
        
        // The query string comes from the overridable getter, so subclass additions are in place
        // before the team id is bound.
        SQLQuery sqlQuery = UDTxManagerLookup.get().getSession().createSQLQuery(getMappedResourcesQuery());

        setParameters(sqlQuery, teamParam);
        
        sqlQuery.addEntity("secres", com.torrotix.security.SecurityResource.class); 
        sqlQuery.addEntity("resrole", SecurityResourceRole.class);
        
        List<Object[]> resultList = sqlQuery.list();
        for (Object[] row : resultList) {
            com.torrotix.security.SecurityResource secRes = (com.torrotix.security.SecurityResource) row[0];
            SecurityResourceRole role = (SecurityResourceRole) row[1];
 
            // A resource mapped to the team several times arrives in several rows, and grouping
            // them relies on SecurityResource equals and hashCode. Because of the outer join the
            // role may be null, and HashSet stores that null, so a resource mapped with no role
            // maps to a set such as {null}.
            Set<SecurityResourceRole> roleSet = result.get(secRes);
            if (roleSet == null) {
                roleSet = new HashSet<SecurityResourceRole>();
                result.put(secRes, roleSet);
            }
            
            roleSet.add(role);
        }
        
        return result;
    }

    /**
     * Set parameters for the query
     * 
     * @param query the query to set the parameters on
     * @param teamParam the team whose id is bound
     */
    protected void setParameters(SQLQuery query, TeamParam teamParam) {
        // Binds the team id as the only positional parameter, the ? in the where clause; any
        // subclass that adds parameters must keep index 0 for the team.
        query.setString(0, teamParam.getValue().getId());
    }

    /**
     * Get the mapped resources query as string
     * @return the query as string
     */
    protected String getMappedResourcesQuery() {
        return mappedresourcesquery.replace("%TABLE%", tableName).replace("%SEC_RESOURCE_COL_NAME%", secResourceIdColumnName);
    }
}
