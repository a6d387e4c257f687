/*
 * Callbacks in before-and-after pairs for opening a connection, closing it, and executing a
 * statement.
 */
package com.ralvibex.runtime.core.sql.filter;

public interface JdbcListener {
	
public void beforeConnectionOpen(JdbcListenerEvent event);
	
	public void connectionOpen(JdbcListenerEvent event);
	
public void beforeConnectionClose(JdbcListenerEvent event);
	
public void connectionClose(JdbcListenerEvent event);
	
	public void beforeExecute(JdbcListenerEvent event);
	
	public void execute(JdbcListenerEvent event);
}
