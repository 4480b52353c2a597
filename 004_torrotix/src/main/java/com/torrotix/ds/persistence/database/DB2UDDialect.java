/*
 * Overrides Hibernate's DB2 for-update suffix so locking reads keep update locks.
 */
package com.torrotix.ds.persistence.database;

import org.hibernate.dialect.DB2Dialect;

public class DB2UDDialect extends DB2Dialect {

    @Override
    public String getForUpdateString() {
        return " for read only with rs use and keep update locks";
    }

}
