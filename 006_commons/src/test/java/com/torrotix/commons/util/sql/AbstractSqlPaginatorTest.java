/*
 * Runs AbstractSqlPaginator against an in-memory Derby table of seven rows, which is rebuilt
 * before each test and dropped after it. The tests cover paging, when the total count is known,
 * forcing the count, a reader that moves the cursor, and a query without ORDER BY.
 */
package com.torrotix.commons.util.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.torrotix.commons.util.query.QueryResult;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class AbstractSqlPaginatorTest {

    /**
     * page() binds the parameter to 1, so ids 2 to 7 match: six rows.
     */
    private static final String SQL = "SELECT id, name FROM item WHERE id > ? ORDER BY id";

    /**
     * Derby's log goes here instead of a derby.log file in the working directory.
     */
    public static final OutputStream DERBY_LOG = new OutputStream() {
        @Override
        public void write(int b) {
        }
    };

    private Connection connection;

    /**
     * Reads only the current row and leaves the cursor where the paginator put it.
     */
    private final ResultSetReader<String> nameReader = new ResultSetReader<String>() {
        @Override
        public String restore(ResultSet rs) throws SQLException {
            return rs.getString("name");
        }
    };

    /**
     * A minimal subclass that binds the parameters in list order; JDBC parameter indexes start at
     * 1.
     */
    private static class Paginator extends AbstractSqlPaginator {
        Paginator(Connection connection) {
            super(connection);
        }

        @Override
        protected void setParameters(PreparedStatement stmt, List<Object> params) throws SQLException {
            for (int i = 0; i < params.size(); i++) {
                stmt.setObject(i + 1, params.get(i));
            }
        }
    }

    @BeforeClass
    public static void quietDerby() {
        // This has to be set before Derby starts, which happens at the first connection in
        // createTable.
        System.setProperty("derby.stream.error.field", AbstractSqlPaginatorTest.class.getName() + ".DERBY_LOG");
    }

    @Before
    public void createTable() throws SQLException {
        // The named in-memory database outlives this connection within the JVM, which is why
        // dropTable removes the table so that the next createTable can create it again.
        connection = DriverManager.getConnection("jdbc:derby:memory:paginatortest;create=true");
        Statement stmt = connection.createStatement();
        stmt.executeUpdate("CREATE TABLE item (id INT PRIMARY KEY, name VARCHAR(20))");
        for (int i = 1; i <= 7; i++) {
            stmt.executeUpdate("INSERT INTO item VALUES (" + i + ", 'item" + i + "')");
        }
        stmt.close();
    }

    @After
    public void dropTable() throws SQLException {
        Statement stmt = connection.createStatement();
        stmt.executeUpdate("DROP TABLE item");
        stmt.close();
        connection.close();
    }

    /**
     * start is a zero-based row offset into the matching rows, and max is the page size.
     */
    private QueryResult<String> page(long start, int max, boolean forceCount) throws SQLException {
        Paginator paginator = new Paginator(connection);
        paginator.setStartRecord(start);
        paginator.setMaxRecords(max);
        paginator.setForceTotalCount(forceCount);
        return paginator.restoreQueryResult(SQL, Collections.<Object>singletonList(1), nameReader);
    }

    @Test
    public void pagesThroughQuery() throws SQLException {
        // ids 2..7 match: six rows, pages of four
        QueryResult<String> first = page(0, 4, false);
        assertEquals(Arrays.asList("item2", "item3", "item4", "item5"), first.getResults());
        // The first page is full with four of six rows, so without forcing, the total is reported
        // as -1 (unknown).
        assertEquals(-1L, first.getTotalRecords());

        QueryResult<String> last = page(4, 4, false);
        assertEquals(Arrays.asList("item6", "item7"), last.getResults());
        // A short page reaches the end, so the total is known: offset 4 plus 2 rows gives 6. The
        // range reads first index 4, last 4+2-1=5, total 6.
        assertEquals(6L, last.getTotalRecords());
        assertEquals("items 4-5/6", last.getContentRangeString());
    }

    @Test
    public void forcedTotalCountsWholeQuery() throws SQLException {
        // Offset 2 into item2..item7 gives item4 and item5. The page is full, yet forcing still
        // yields the total of 6.
        QueryResult<String> result = page(2, 2, true);
        assertEquals(Arrays.asList("item4", "item5"), result.getResults());
        assertEquals(6L, result.getTotalRecords());
    }

    @Test
    public void readerCannotMoveCursor() throws SQLException {
        ResultSetReader<String> skipping = new ResultSetReader<String>() {
            @Override
            public String restore(ResultSet rs) throws SQLException {
                // Advancing the cursor inside restore is expected to make the paginator throw
                // UnsupportedOperationException.
                rs.next();
                return rs.getString("name");
            }
        };
        Paginator paginator = new Paginator(connection);
        try {
            paginator.restoreQueryResult(SQL, Collections.<Object>singletonList(1), skipping);
            fail("a reader moved the cursor");
        }
        catch (UnsupportedOperationException expected) {
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void queryWithoutOrderByIsRefused() throws SQLException {
        // SQL without ORDER BY is expected to be rejected with IllegalArgumentException before any
        // rows are read.
        new Paginator(connection).restoreQueryResult("SELECT name FROM item WHERE id > ?",
            Collections.<Object>singletonList(1), nameReader);
    }
}
