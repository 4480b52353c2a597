/*
 * A Hibernate SQL Server dialect that also maps JDBC NVARCHAR. Results read as the Hibernate
 * string type, and the generated DDL uses the nvarchar column type.
 */
package com.torrotix.ds.persistence.database;

import java.sql.Types;

import org.hibernate.Hibernate;
import org.hibernate.dialect.SQLServerDialect;

@SuppressWarnings("deprecation")
public class SQLServerUDDialect extends SQLServerDialect  {

    public SQLServerUDDialect() {
        super();
        registerHibernateType(Types.NVARCHAR, Hibernate.STRING.getName());
        registerColumnType(Types.NVARCHAR,"nvarchar");
    }
}
