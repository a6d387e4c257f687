/*
 * One wrapped JDBC object, with named attributes and a creation time.
 */
package com.ralvibex.runtime.core.sql.aop;

public interface JdbcState<T> {
	public void setAttribute(String name, Object value);

	public Object getAttribute(String name);

	public T get();

	public long getCreationTime();
}
