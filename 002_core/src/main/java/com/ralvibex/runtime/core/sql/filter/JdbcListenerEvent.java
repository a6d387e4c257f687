/*
 * Data given to a JdbcListener callback: any exception, the connection, the statement and its SQL,
 * plus named attributes.
 */
package com.ralvibex.runtime.core.sql.filter;

import java.sql.Connection;
import java.sql.Statement;

public interface JdbcListenerEvent {
	
	public Throwable getException();
	
	public Connection getConnection();
	
	public Statement getStatement();
	
	public String getSql();
	
	public void setAttribute(String name, Object value);

	public Object getAttribute(String name);
}
