package com.torrotix.commons.util.sql;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Builds one object from the current row of a result set.
 */
public interface ResultSetReader<T> {

    /**
     * Reads the current row only; the caller moves the cursor.
     */
    T restore(ResultSet rs) throws SQLException;
}
