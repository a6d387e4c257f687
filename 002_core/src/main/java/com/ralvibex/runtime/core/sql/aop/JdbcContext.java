/*
 * Read access to the SQL text and JDBC objects involved in one intercepted call. Levels not yet
 * reached can be null.
 */
package com.ralvibex.runtime.core.sql.aop;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public interface JdbcContext {
    public JdbcState<Connection> getConnectionState();

    public JdbcState<Statement> getStatementState();

    public JdbcState<ResultSet> getResultSetState();

    public String getSql();
}
