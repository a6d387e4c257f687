/*
 * Read-only view of the SQL, connection, statements and result set around one JDBC call, with
 * named attributes that callers can set and read.
 */
package com.ralvibex.runtime.core.sql.filter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public interface JdbcContext {
	
	public String getSql();

	public Connection getConnection();
	
	public PreparedStatement getPreparedStatement();

	public Statement getStatement();
	
	public ResultSet getResultSet();
	
	public void setAttribute(String name, Object value);

	public Object getAttribute(String name);
}
