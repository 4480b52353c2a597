package com.torrotix.ds.subsys.system;

import org.codehaus.jettison.json.JSONArray;

/**
 * Interface for generating diagnostic system information.
 */
public interface DiagnosticFactory {
    /**
     * Get the number of records in various tables of the database.
     * @return represents the number of records in the tables
     */
    public JSONArray getRecordCounts();
}
