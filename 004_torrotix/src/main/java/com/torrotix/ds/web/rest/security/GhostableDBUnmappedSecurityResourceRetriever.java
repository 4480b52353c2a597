/*
 * Applies the same narrowing to the unmapped-resource query: it appends a condition requiring the
 * configured table's ghosted-date column to equal 0 to whatever the parent assembled, including
 * any name filter.
 */
package com.torrotix.ds.web.rest.security;

import java.util.Objects;

public class GhostableDBUnmappedSecurityResourceRetriever extends DBUnmappedSecurityResourceRetriever {
    
    /**
     * Carries no placeholder, so the parent's bind order (team, role, name) still matches. It
     * follows the closed subquery and any name filter, so it restricts the outer rows, not the
     * subquery.
     */
    private final static String GHOST_ID_WHERE_CLAUSE = "  and obj.%GHOSTED_DATE_COL_NAME% = 0";
    
    private String ghostedDateColumnName = "ghosted_date";

    public GhostableDBUnmappedSecurityResourceRetriever(String tableName) {
        super(tableName);
    }
    
    public GhostableDBUnmappedSecurityResourceRetriever(String tableName, String ghostedDateColumnName, String secResourceIdColumn) {
        super(tableName, secResourceIdColumn);
        Objects.requireNonNull(ghostedDateColumnName);
        this.ghostedDateColumnName = ghostedDateColumnName;
    }
    
    /**
     * Get the unmapped resources query as string
     * @return the query as string
     */
    @Override
    protected String getUnmappedResourcesQuery(boolean roleNotNull, String nameSearchFilter) {
        String baseQuery = super.getUnmappedResourcesQuery(roleNotNull, nameSearchFilter);
        
        return baseQuery + GHOST_ID_WHERE_CLAUSE.replace("%GHOSTED_DATE_COL_NAME%", ghostedDateColumnName);
    }
}
