/*
 * Pages a caller's SQL query by appending the database's own offset/limit syntax, or by wrapping
 * it in a ROW_NUMBER() query for older SQL Server and Oracle, then reads one page of rows into a
 * QueryResult. The database type is read once from connection metadata and cached. Callers set
 * startRecord, maxRecords and forceTotalCount before calling restoreQueryResult, and subclasses
 * supply parameter binding. One extra row is requested to tell whether more rows exist; the total
 * is known directly when the page ends early, or is computed by a COUNT query when forced.
 */
package com.torrotix.commons.util.sql;

import com.torrotix.commons.util.query.QueryResult;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.Validate;
import org.apache.log4j.Logger;

public abstract class AbstractSqlPaginator {
    private static final Logger log = Logger.getLogger(AbstractSqlPaginator.class);


    /**
     * Caps the JDBC fetch-size hint so a large page does not ask the driver to buffer that many
     * rows at once.
     */
    protected static final int MAX_FETCH_SIZE =1000;

    private final Connection connection;

    /**
     * Entries with a null product name are never matched by name and are reached only through the
     * version checks below.
     */
    public enum DBTYPE {
    DERBY("Apache Derby"),
    MYSQL("MySQL"),
    ORACLE("Oracle"),
    ORACLE_11G(null),
    POSTGRES("PostgreSQL"),
    SQLSERVER("Microsoft SQL Server"),
    SQLSERVER_2008(null);
        String productName;

        public static DBTYPE getType(String name) {
            // Locale.US keeps upper-casing independent of the default locale; unknown names make
            // valueOf throw IllegalArgumentException.
            return valueOf(name.toUpperCase(Locale.US));
        }


        static public DBTYPE getByProductName(String productName, int majorVersion) {
            DBTYPE result = null;
            for (DBTYPE type : DBTYPE.values()) {
                if (productName.equalsIgnoreCase(type.productName)) {
                    result = type;
                }
            }

            if (result == null) {
                throw new IllegalArgumentException("Unknown product name " + productName);
            }

            // Version picks the paging style, e.g. SQL Server major 10 becomes SQLSERVER_2008
            // while 11 stays SQLSERVER; Oracle below 12 becomes ORACLE_11G.
            if (result == SQLSERVER) {
                boolean is2008 = majorVersion < 11;
                if (is2008) {
                    result = SQLSERVER_2008;
                }
            }
            else if (result == ORACLE) {
                boolean isBefore12 = majorVersion < 12;
                if (isBefore12) {
                    result = ORACLE_11G;
                }
            }

         return result;
        }

        DBTYPE(String productName) {

            this.productName = productName;

        }
    }


    private long startRecord = 0;
    private int maxRecords = 100;
    private boolean forceTotalCount = false;

    /**
     * Filled lazily by getCurrentDBType; if detection throws, it stays null and the next call
     * tries again.
     */
    private DBTYPE dbType = null;

    public AbstractSqlPaginator(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    public long getStartRecord() {
        return startRecord;
    }

    public void setStartRecord(long startRecord) {
        this.startRecord = startRecord;
    }

    public int getMaxRecords() {
        return maxRecords;
    }

    public void setMaxRecords(int maxRecords) {
        this.maxRecords = maxRecords;
    }

    public boolean isForceTotalCount() {
        return forceTotalCount;
    }

    public void setForceTotalCount(boolean forceTotalCount) {
        this.forceTotalCount = forceTotalCount;
    }


    private DBTYPE getCurrentDBType() throws SQLException {
        if (dbType == null) {
            dbType = getDBType(connection);
        }
        return dbType;
    }

    protected DBTYPE getDBType(Connection connection) throws SQLException {
        DatabaseMetaData md = connection.getMetaData();
        String dbProductName = md.getDatabaseProductName();

        int major = md.getDatabaseMajorVersion();

        return DBTYPE.getByProductName(dbProductName, major);
    }


    protected String addOffsetLimit(DBTYPE type, String sql, long startRecord, int maxRows) {
        // Requests for more than 100000 rows from the first row return the SQL unchanged, skipping
        // validation and the ORDER BY requirement.
        if (maxRows > 100000 && startRecord == 0) {
            // don't try to paginate large result sets
            return sql;
        }

        Validate.notNull(type);
        Validate.notBlank(sql);
        Validate.isTrue(startRecord >= 0L, "startRecord must be >= 0 (was %d)", startRecord);
        Validate.isTrue(maxRows > 0, "maxrows must be > 0 (was %d)", maxRows);

        // find the ORDER BY clause
        Pattern p = Pattern.compile("(?is)\\bORDER\\s+BY\\b.*");
        Matcher m = p.matcher(sql);

        // an ORDER BY clause is required
        Validate.isTrue(m.find(), "query lacks required order-by clause: %s", sql);
        // Takes everything from the first ORDER BY to the end of the statement.
        String orderBy = m.group();
        // adjust order-by for sub-query we are about to create: replace any table-prefixes
        orderBy = orderBy.replaceAll("[\\w]+\\.", "LIMIT_98843777.");

        // E.g. 100 becomes 101; skipped at Integer.MAX_VALUE, where adding one would overflow.
        if (maxRows < Integer.MAX_VALUE) {
            // pick one extra record to help determine totalRecords
            maxRows++;
        }

        // for DBs that don't support native SQL paging
        // this SQL wraps the user's sql statement and pulls out only the required rows
        String noOffsetSqlFmt = "";
        noOffsetSqlFmt += "SELECT * FROM ( "; // required to filter-out ROWNUM_98843777 in response
        noOffsetSqlFmt += " SELECT LIMIT_98843777.*, ROW_NUMBER() OVER ( ";
        noOffsetSqlFmt += " %s "; // window order-by clause
        noOffsetSqlFmt += " ) ROWNUM_98843777 ";
        noOffsetSqlFmt += " FROM ( %n %s %n ) LIMIT_98843777 "; // original sql statement as sub-select
        noOffsetSqlFmt += " ) OUTER_LIMIT_98843777 ";
        // E.g. startRecord 20 and maxRows 11 give BETWEEN 21 AND 31, because ROW_NUMBER() counts
        // from 1.
        noOffsetSqlFmt += " WHERE ROWNUM_98843777 BETWEEN %d AND %d"; // where clause (rows-in-range)

        String resultSql;
        switch (type) {
            case DERBY:
            case SQLSERVER:
            case ORACLE:
                // E.g. startRecord 20 and 11 rows give " OFFSET 20 ROWS FETCH NEXT 11 ROWS ONLY".
                resultSql = sql + " OFFSET " + startRecord + " ROWS FETCH NEXT " + maxRows + " ROWS ONLY";
                break;
            case MYSQL:
            case POSTGRES:
                // Same example gives " LIMIT 11 OFFSET 20".
                resultSql = sql + " LIMIT " + maxRows + " OFFSET " + startRecord;
                break;
            case SQLSERVER_2008:
                // SQL Server rejects ORDER BY inside a derived table without TOP, so "TOP 100
                // PERCENT" is inserted after the first SELECT or SELECT DISTINCT.
                resultSql = String.format(noOffsetSqlFmt,
                    orderBy,
                    sql.replaceFirst("(?i)SELECT(?:\\s+DISTINCT)?\\b", "$0 TOP 100 PERCENT "),
                    startRecord + 1,
                    startRecord + maxRows);

                break;
            case ORACLE_11G:
                resultSql = String.format(noOffsetSqlFmt, orderBy, sql, startRecord + 1, startRecord + maxRows);
                break;
            default:
                throw new IllegalStateException("Unknown database type " + type);
        }

        return resultSql;
    }


    /**
     * E.g. "SELECT a, b FROM t WHERE x=? ORDER BY a" becomes "SELECT COUNT(1) FROM t WHERE x=?".
     * The asserts run only when assertions are enabled; grouped or already limited queries would
     * not count the same rows as the original.
     */
    protected String getCountSql(DBTYPE type, String sql) throws SQLException {
        Validate.notNull(type);
        Validate.notBlank(sql);

        assert doesNotContainPattern(sql, "\\bHAVING\\b");
        assert doesNotContainPattern(sql, "\\bGROUP\\b");
        assert doesNotContainPattern(sql, "\\bOFFSET\\b");
        assert doesNotContainPattern(sql, "\\bLIMIT\\b");

        // intentionally match across multiple lines to get whole statement (dotall + multiline)
        String resultSql = sql.replaceFirst("(?ims)SELECT\\b.*?\\bFROM\\b", "SELECT COUNT(1) FROM");

        // remove trailing order-by clause, if present
        resultSql = resultSql.replaceFirst("(?ims)\\s*\\bORDER\\s+BY\\b.*", "");

        return resultSql;

    }


    /**
     * Flags match those of the rewrites below, so a keyword is found on any line in any case.
     */
    private static boolean doesNotContainPattern(String value, String pattern) {
        Pattern p = Pattern.compile(pattern, Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(value);
        return ! m.find();
    }

    public <Q> QueryResult<Q> restoreQueryResult(String sql, List<Object> params, ResultSetReader<Q> reader) throws SQLException {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        Validate.isTrue(startRecord >= 0L, "start record must be >=0");
        Validate.isTrue(maxRecords > 0, "max records must be >0");
        // E.g. 100 records give 101 and 5000 give 1001, leaving room for the extra look-ahead row.
        int fetchSize = Math.min(maxRecords, MAX_FETCH_SIZE) + 1;
        QueryResult<Q> result = new QueryResult<Q>(startRecord);
        // -1 marks the total as unknown until one of the steps below sets it.
        result.setTotalRecords(-1L);
        List<Q> resultList = new ArrayList<Q>(fetchSize);
        try {
            String pagedSql = addOffsetLimit(getCurrentDBType(), sql, startRecord, maxRecords);
            stmt = getConnection().prepareStatement(pagedSql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            setParameters(stmt, params);
            stmt.setFetchSize(fetchSize);
            rs = stmt.executeQuery();
            // Only this loop advances rs; each reader call gets the nonMoving wrapper instead.
            ResultSet nonMovingRs = ResultSetProxyGenerator.nonMoving(rs);
            // Stopping at maxRecords leaves the look-ahead row unread, so the next rs.next() shows
            // whether more rows exist.
            while (resultList.size() < maxRecords && rs.next()) {
                resultList.add(reader.restore(nonMovingRs));
            }

            // No row past the page fixes the total, e.g. start 20 with 7 rows gives 27. An empty
            // page at a non-zero start stays unknown, since the offset may lie past the end.
            if (!rs.next() && (!resultList.isEmpty() || startRecord == 0)) {
                result.setTotalRecords(startRecord + resultList.size());
            }
            // Closed before the count query so only one statement is open; closing again in
            // finally has no effect on already closed JDBC objects.
            close(rs, stmt);

            // Counting costs a second query, so it runs only when forced and the total is still
            // unknown.
            if (forceTotalCount && result.getTotalRecords() < 0) {
                String countSql = getCountSql(getCurrentDBType(), sql);
                ResultSet countRs = null;
                PreparedStatement countStmt = getConnection().prepareStatement(countSql,
                        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                try {
                    setParameters(countStmt, params);
                    countRs = countStmt.executeQuery();
                    countRs.next();
                    result.setTotalRecords(countRs.getLong(1));
                } finally {
                    close(countRs, countStmt);
                }
            }

            result.setResults(resultList);
        }
        catch (SQLException e) {
            // Adds context while keeping the cause; exceptions from validation or type detection
            // pass through unwrapped.
            SQLException ex = new SQLException("Error restoring objects : " + e.getMessage());
            ex.initCause(e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }

        return result;
    }

    /**
     * The same list is bound to both the paged and the count statement, which works because the
     * rewrites add literal numbers, not placeholders.
     */
    protected abstract void setParameters(PreparedStatement stmt, List<Object> params) throws SQLException;


    /**
     * Failures are logged rather than thrown, so cleanup in finally cannot replace an exception
     * already being thrown.
     */
    protected void close(ResultSet rs, PreparedStatement stmt) {
        if (rs != null) {
            try {
                rs.close();
            }
            catch (Exception e) {
                log.warn("Unable to close result set: " + e.getMessage(), e);
            }
        }
        if (stmt != null) {
            try {
                stmt.close();
            }
            catch (Exception e) {
                log.warn("Unable to close stmt: " + e.getMessage(), e);
            }
        }
    }
}
