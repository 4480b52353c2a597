/*
 * Narrows the mapped-resource query to rows of the configured table whose ghosted-date column
 * equals 0, by appending that condition to the query the parent builds. Parameter binding and
 * result grouping stay with the parent.
 */
package com.torrotix.ds.web.rest.security;

import java.util.Objects;

public class GhostableDBMappedSecurityResourceRetriever extends
        DBMappedSecurityResourceRetriever {
    
    /**
     * Appended after the parent's where clause, it adds an and condition that has no parameter, so
     * the team id stays at index 0.
     */
    private final static String GHOST_ID_WHERE_CLAUSE = " and obj.%GHOSTED_DATE_COL_NAME% = 0";
    
    private String ghostedDateColumnName = "ghosted_date";

    public GhostableDBMappedSecurityResourceRetriever(String tableName) {
        super(tableName);
    }
    
    public GhostableDBMappedSecurityResourceRetriever(String tableName, String ghostedDateColumnName, String secResourceIdColumn) {
        super(tableName, secResourceIdColumn);
        Objects.requireNonNull(ghostedDateColumnName);
        this.ghostedDateColumnName = ghostedDateColumnName;
    }

    /**
     * Get the mapped resources query as string
     * @return the query as string
     */
    @Override
    protected String getMappedResourcesQuery() {
        String baseQuery = super.getMappedResourcesQuery();
        return baseQuery + GHOST_ID_WHERE_CLAUSE.replace("%GHOSTED_DATE_COL_NAME%", ghostedDateColumnName);
    }
}
