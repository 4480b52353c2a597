/*
 * Reports which database the running server is configured for, from its database.type property,
 * and escapes user text for use in SQL LIKE patterns.
 */
package com.torrotix.ds.persistence.database;

import com.torrotix.commons.util.SortedProperties;
import com.torrotix.ds.UDeployServer;

public class DatabaseUtil {

    public enum DatabaseType {

        DB2,
        DB2ZOS,
        DERBY,
        MYSQL,
        ORACLE,
        SQLSERVER,
        UNINITIALIZED
    }

    /**
     * The escape character used by escapeLikeExpression. Queries using the escaped text must
     * declare this same character as their ESCAPE.
     */
    public final char ESCAPECHAR = '!';

    /**
     * Returns UNINITIALIZED if there is no server instance or it has no properties. If the
     * property itself is absent, it returns null.
     */
    public String getDatabaseType() {
        String returnType = DatabaseType.UNINITIALIZED.name();
        if (UDeployServer.getInstance() != null) {
            UDeployServer server = UDeployServer.getInstance();
            SortedProperties props = server.getProps();
            if (props != null) {
                returnType = props.getProperty("database.type");
            }
        }
        return returnType;
    }

    public String escapeLikeExpression(String likeValue) {
        String escapeCharString = getLikeEscapeChar() + "";
        // The escape character is doubled first so escapes added in later steps are not doubled
        // again. For example, "a_b!" becomes "a!_b!!".
        likeValue = likeValue.replace(escapeCharString, escapeCharString + escapeCharString);
        likeValue = likeValue.replace("%", escapeCharString + "%");
        likeValue = likeValue.replace("_", escapeCharString + "_");

        // On SQL Server, brackets and parentheses are escaped as well.
        if (isUsingSqlServer()) {
            likeValue = likeValue.replace("[", escapeCharString + "[");
            likeValue = likeValue.replace("]", escapeCharString + "]");
            likeValue = likeValue.replace("(", escapeCharString + "(");
            likeValue = likeValue.replace(")", escapeCharString + ")");
        }

        return likeValue;
    }

    public boolean isUsingDatabaseType(String databaseType) {
        String usedDatabaseType = getDatabaseType();

        // The match ignores case, and a null configured type matches nothing.
        return usedDatabaseType != null && usedDatabaseType.equalsIgnoreCase(databaseType);
    }

    public boolean isUsingDatabaseType(DatabaseType type) {
        return isUsingDatabaseType(type.name());
    }

    public boolean isUsingDerby() {
        return isUsingDatabaseType(DatabaseType.DERBY);
    }

    public boolean isUsingDB2() {
        return isUsingDatabaseType(DatabaseType.DB2) || isUsingDatabaseType(DatabaseType.DB2ZOS);
    }

    /**
     * MariaDB is configured under the MYSQL type, so this returns the same answer as isUsingMySQL.
     */
    public boolean isUsingMariaDB() {
        return isUsingDatabaseType(DatabaseType.MYSQL);
    }

    public boolean isUsingMySQL() {
        return isUsingDatabaseType(DatabaseType.MYSQL);
    }

    public boolean isUsingSqlServer() {
        return isUsingDatabaseType(DatabaseType.SQLSERVER);
    }

    public boolean isUsingOracle() {
        return isUsingDatabaseType(DatabaseType.ORACLE);
    }

    public char getLikeEscapeChar() {
        return ESCAPECHAR;
    }

}
